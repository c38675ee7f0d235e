package widget

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Removes every stored heartbeat date but the UTC day of [now], which is what
 * [HeartBeatController.collectHeartBeats] has just returned; a source left with none is removed.
 */
class HeartBeatCleanup(private val now: Long) : (MutablePreferences) -> Unit {

    override fun invoke(prefs: MutablePreferences) {
        val today = DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC))
        for ((key, value) in prefs.asMap().entries.toList()) {
            if (value is Set<*>) {
                val setKey = stringSetPreferencesKey(key.name)
                if (today in value) prefs[setKey] = setOf(today) else prefs.remove(setKey)
            }
        }
    }
}
