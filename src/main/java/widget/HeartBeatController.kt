/*
 * Keeps per-day heartbeat records in a preference store whose name ends with the given storage
 * key. shouldRecord compares the calendar day of a stored long timestamp with a new time and
 * writes the new time only when the day differs. collectHeartBeats gathers each string-set entry
 * minus today's date, grouped by key name, and then applies a HeartBeatCleanup edit.
 * removeHeartBeat prunes one date inside a MutablePreferences edit. Dates are compared as
 * yyyy-MM-dd strings from formatDate, and the public methods lock on the instance.
 */
package widget

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import datastorage.PreferenceStorage
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale
import support.Extensions

class HeartBeatController(
    context: Context,
    heartbeatStorageKey: String
) {

    @Synchronized
    fun collectHeartBeats(): ArrayList<HeartBeatEntry> {
        val result = ArrayList<HeartBeatEntry>()
        val nowFormatted = formatDate(System.currentTimeMillis())
        val storedHeartBeats = storage.readAll()

        for ((key, value) in storedHeartBeats) {
            // Only string-set values count; long timestamps and string values such as the
            // last-used date are skipped.
            if (value is Set<*>) {
                @Suppress("UNCHECKED_CAST")
                val dateStrings = HashSet(value as Set<String>)
                // Today's date is left out of the result
                dateStrings.remove(nowFormatted)
                // A set that holds only today's date produces no entry at all.
                if (dateStrings.isNotEmpty()) {
                    result.add(
                        HeartBeatEntry(
                            key.name, // the key name identifies the heartbeat source
                            ArrayList(dateStrings)
                        )
                    )
                }
            }
        }

        // Once the result has been built, apply the cleanup for the current time.
        val now = System.currentTimeMillis()
        synchronized(this) {
            // The cleanup runs after the snapshot is built, so the returned list reflects the data
            // as it was before cleanup. The nested lock is the same re-entrant monitor.
            storage.edit(HeartBeatCleanup(now))
        }

        return result
    }

    @Synchronized
    fun formatDate(timeMs: Long): String {
        val pattern = "yyyy-MM-dd"

        // From API 26, java.time formats in UTC with ISO_LOCAL_DATE, which also gives yyyy-MM-dd.
        // The older branch uses SimpleDateFormat in the default time zone, so a day can start at a
        // different moment in each branch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val date = Date(timeMs)
            val instant = date.toInstant()
            val dateTime = instant.atOffset(ZoneOffset.UTC).toLocalDateTime()
            val formatter = DateTimeFormatter.ISO_LOCAL_DATE
            formatter.format(dateTime)
        } else {
            val formatter = SimpleDateFormat(pattern, Locale.UK)
            formatter.format(Date(timeMs))
        }
    }

    @Synchronized
    fun findDateKey(prefs: MutablePreferences, dateString: String): Preferences.Key<Set<String>>? {
        // Scans entries in map iteration order and returns a key for the first string set that
        // holds dateString, or null when none does.
        for ((keyEntry, value) in prefs.asMap()) {
            if (value is Set<*>) {
                for (date in value) {
                    if (dateString == date) {
                        // The typed key is rebuilt from the entry's name so it can be used for
                        // reads and writes.
                        return stringSetPreferencesKey(keyEntry.name)
                    }
                }
            }
        }
        return null
    }

    @Synchronized
    fun removeHeartBeat(prefs: MutablePreferences, dateString: String) {
        val key = findDateKey(prefs, dateString) ?: return
        // Works on a copy of the stored set and then writes the result back.
        val heartBeatDates = HashSet(Extensions.getOrDefault(prefs, key, HashSet<String>()))
        heartBeatDates.remove(dateString)

        // Removing the last date deletes the key rather than storing an empty set.
        if (heartBeatDates.isEmpty()) {
            prefs.remove(key)
        } else {
            prefs[key] = heartBeatDates
        }
    }

    /**
     * Returns false if a heartbeat for [heartBeatKey] was already stored on the same
     * UTC day as [timeMs]; otherwise stores [timeMs] under that key and returns true.
     */
    @Synchronized
    fun shouldRecord(heartBeatKey: Preferences.Key<Long>, timeMs: Long): Boolean {
        val lastUsedDate: Long = storage.read(heartBeatKey)

        val isSameDate = synchronized(this) {
            // Example on the UTC branch: 0 and 86_399_999 ms both format as 1970-01-01, so no
            // write happens, while 86_400_000 formats as 1970-01-02 and is recorded.
            val lastUsedDateFormatted = formatDate(lastUsedDate)
            val currentDateFormatted = formatDate(timeMs)
            lastUsedDateFormatted == currentDateFormatted
        }

        return if (isSameDate) {
            false
        } else {
            // update the date
            storage.write(heartBeatKey, timeMs)
            true
        }
    }

    companion object {
        @JvmField
        val globalKey: Preferences.Key<Long> = longPreferencesKey("fire-global")

        @JvmField
        val countKey: Preferences.Key<Long> = longPreferencesKey("fire-count")

        @JvmField
        val lastUsedDateKey: Preferences.Key<String> = stringPreferencesKey("last-used-date")
    }

    /**
     * Each heartbeatStorageKey gets its own store because the key is added to the fixed name.
     */
    val storage = PreferenceStorage(context, "FirebaseHeartBeat" + heartbeatStorageKey)
}
