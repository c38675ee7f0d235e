package support

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

object Extensions {
    fun longKey(name: String): Preferences.Key<Long> = longPreferencesKey(name)

    fun stringKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)

    fun stringSetKey(name: String): Preferences.Key<Set<String>> = stringSetPreferencesKey(name)

    fun <T> getOrDefault(prefs: Preferences, key: Preferences.Key<T>, default: T): T = prefs[key] ?: default
}
