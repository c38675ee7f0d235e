/*
 * Every call blocks its thread with runBlocking until the DataStore answers: reads take the first
 * emitted snapshot of data, and writes wait for the edit to finish, so a later read sees them.
 */
package datastorage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** A DataStore of Preferences in the file "datastore/[name].preferences_pb"; each call waits for its result. */
class PreferenceStorage(context: Context, name: String) {

    /**
     * Writes run in this DataStore's own IO scope, and the SupervisorJob keeps one failed write
     * from cancelling that scope.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    ) {
        File(context.filesDir, "datastore/$name.preferences_pb")
    }

    fun readAll(): Map<Preferences.Key<*>, Any> = runBlocking { dataStore.data.first().asMap() }

    /** The stored value, or 0 when there is none. */
    fun read(key: Preferences.Key<Long>): Long = runBlocking { dataStore.data.first()[key] ?: 0L }

    fun write(key: Preferences.Key<Long>, value: Long) {
        edit { it[key] = value }
    }

    /**
     * transform runs inside the DataStore edit transaction, and its return value is ignored.
     */
    fun edit(transform: (MutablePreferences) -> Any?) {
        runBlocking { dataStore.edit { transform(it) } }
    }
}
