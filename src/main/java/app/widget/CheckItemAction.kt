/*
 * Callback that marks one cached widget item as checked and done, saves the updated JSON array
 * back to preferences and refreshes the widgets.
 */
package app.widget

import android.content.Context
import android.content.SharedPreferences

import com.example.liste_courses.ShoppingListWidgetProvider

import org.json.JSONArray

class CheckItemAction(
    private val items: JSONArray,
    private val itemId: String,
    private val prefs: SharedPreferences,
    private val provider: ShoppingListWidgetProvider,
    private val widgetContext: Context
) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        // Mise à jour locale immédiate
        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            // Only the first item with a matching id is updated; if none matches, the array is
            // saved unchanged.
            if (obj.optString("id") == itemId) {
                obj.put("checked", true)
                obj.put("done", true)
                break
            }
        }
        prefs.edit().putString("shopping_list_items_json", items.toString()).apply()
        provider.refreshWidgets(widgetContext)
    }
}
