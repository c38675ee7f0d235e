/*
 * Runs one of three actions picked by kind on the captured target and argument plus the call
 * input. Kind 0 stamps a date into heartbeat preferences and then prunes it. Kind 1 appends a
 * newly created Firestore document to the widget's cached JSON item list, refreshes the widgets
 * and closes the activity. Any other kind removes a scheduled task from a handler.
 */
package widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.datastore.preferences.core.MutablePreferences
import com.example.liste_courses.AddWidgetItemActivity
import com.example.liste_courses.ShoppingListWidgetProvider
import com.google.firebase.firestore.DocumentReference
import dispatch.HandlerDispatcher
import org.json.JSONArray
import org.json.JSONObject
import scheduling.ScheduledTask

/**
 * Callback shared by several call sites; [kind] selects what is done with
 * the captured [target] and [argument].
 */
class ActionCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val controller = target as HeartBeatController
                val dateString = argument as String
                val prefs = input as MutablePreferences
                // The date is saved as the last-used date before removeHeartBeat drops it from the
                // first string set that contains it.
                prefs[HeartBeatController.lastUsedDateKey] = dateString
                controller.removeHeartBeat(prefs, dateString)
                return null
            }
            1 -> {
                val activity = target as AddWidgetItemActivity
                val name = argument as String
                val document = input as DocumentReference
                val id = document.id
                val sharedPreferences = activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A missing or null value falls back to an empty JSON array, so the first item
                // added gives a one-element list.
                val json = sharedPreferences.getString("shopping_list_items_json", "[]") ?: "[]"
                val items = JSONArray(json)
                val item = JSONObject()
                // The Firestore document id becomes the item id, and each new item starts
                // unchecked.
                item.put("id", id)
                item.put("name", name)
                item.put("checked", false)
                items.put(item)
                // apply() writes asynchronously, but the in-memory value is already updated when
                // the broadcast below is sent.
                sharedPreferences.edit().putString("shopping_list_items_json", items.toString()).apply()

                // Ask the widget provider to refresh all of its widgets
                val intent = Intent(activity, ShoppingListWidgetProvider::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // Every widget id of this provider is passed, so all placed instances are asked to
                // refresh.
                intent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(activity)
                        .getAppWidgetIds(ComponentName(activity, ShoppingListWidgetProvider::class.java))
                )
                activity.sendBroadcast(intent)
                Toast.makeText(activity, "Article ajout\u00e9", Toast.LENGTH_SHORT).show()
                // Finishing right after the toast closes the add-item screen once the item is
                // stored.
                activity.finish()
                return Unit
            }
            else -> {
                val dispatcher = target as HandlerDispatcher
                val task = argument as ScheduledTask
                // This drops only pending posts of this task on that handler; it does not stop a
                // task that is already running.
                dispatcher.handler.removeCallbacks(task)
                return Unit
            }
        }
    }
}
