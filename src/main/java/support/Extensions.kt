/*
 * Reads a preference, or the given default when the key is absent.
 */
package support

import androidx.datastore.preferences.core.Preferences

object Extensions {
    fun <T> getOrDefault(prefs: Preferences, key: Preferences.Key<T>, default: T): T = prefs[key] ?: default
}
