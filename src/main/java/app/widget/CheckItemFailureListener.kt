/*
 * Handles a failed check request by still marking the matching cached item checked and done,
 * saving the JSON array and redrawing the widgets, so the item shows as ticked while the exception
 * goes unreported.
 */
package app.widget

import android.content.Context
import android.content.SharedPreferences

import com.example.liste_courses.ShoppingListWidgetProvider
import com.google.android.gms.tasks.OnFailureListener

import org.json.JSONArray

class CheckItemFailureListener(
    private val items: JSONArray,
    private val itemId: String,
    private val prefs: SharedPreferences,
    private val provider: ShoppingListWidgetProvider,
    private val widgetContext: Context
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // En cas d'échec, l'article est quand même marqué comme coché localement
        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            if (obj.optString("id") == itemId) {
                obj.put("checked", true)
                obj.put("done", true)
                break
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // refresh below already sees the new JSON.
        prefs.edit().putString("shopping_list_items_json", items.toString()).apply()
        provider.refreshWidgets(widgetContext)
    }
}
