/*
 * Draws each home-screen widget instance from a JSON item list and a title kept in the
 * "HomeWidgetPreferences" preferences, and turns taps on item rows into toggle broadcasts back to
 * this same provider. onUpdate sorts the items, shows one row per unchecked item and wires the
 * title, root and action button to activities. onReceive handles the toggle: with stored group and
 * list ids it marks the item done in Firestore and passes the outcome to CheckItemAction or
 * CheckItemFailureListener, otherwise it runs CheckItemAction at once. refreshWidgets repaints
 * every instance through onUpdate.
 */
package com.example.liste_courses

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import app.widget.CheckItemAction
import app.widget.CheckItemFailureListener

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import org.json.JSONArray
import org.json.JSONObject

class ShoppingListWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.shopping_list_widget)

            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val title = prefs.getString("shopping_list_title", "SmartPanier") ?: "SmartPanier"
            val jsonString = prefs.getString("shopping_list_items_json", "[]") ?: "[]"
            // Throws JSONException if the stored text is not a JSON array, and getJSONObject below
            // throws if an element is not an object; nothing here catches either.
            val jsonArray = JSONArray(jsonString)

            val allItemsList = mutableListOf<JSONObject>()
            for (i in 0 until jsonArray.length()) {
                allItemsList.add(jsonArray.getJSONObject(i))
            }

            // Unchecked items come first, then by "order" (falling back to "createdAt", then 0),
            // then by name ignoring case. Example: {checked:false, order:9} sorts before
            // {done:true, order:1}, because the checked state is compared before the order values.
            allItemsList.sortWith { o1, o2 ->
                val isChecked1 = o1.optBoolean("checked", o1.optBoolean("done", false))
                val isChecked2 = o2.optBoolean("checked", o2.optBoolean("done", false))
                val order1 = o1.optLong("order", o1.optLong("createdAt", 0L))
                val order2 = o2.optLong("order", o2.optLong("createdAt", 0L))

                when {
                    !isChecked1 && isChecked2 -> -1
                    isChecked1 && !isChecked2 -> 1
                    order1 != order2 -> order1.compareTo(order2)
                    else -> {
                        val name1 = o1.optString("name", "")
                        val name2 = o2.optString("name", "")
                        name1.compareTo(name2, ignoreCase = true)
                    }
                }
            }

            views.setTextViewText(R.id.widget_title, title)
            // Rows are appended one by one below, so clearing first keeps the rows of an earlier
            // update from piling up.
            views.removeAllViews(R.id.widget_list_container)

            var hasItems = false
            for (item in allItemsList) {
                val itemId = item.optString("id", "")
                val itemName = item.optString("name", "")
                val isChecked = item.optBoolean("checked", false)

                // Checked items and entries without an id or a name get no row; the id is what the
                // toggle broadcast carries.
                if (isChecked) continue
                if (itemId.isBlank() || itemName.isBlank()) continue

                val itemView = RemoteViews(context.packageName, R.layout.widget_item_row)
                itemView.setTextViewText(R.id.widget_item_name, itemName)

                val intent = Intent(context, ShoppingListWidgetProvider::class.java).apply {
                    action = "com.example.liste_courses.ACTION_TOGGLE_ITEM"
                    putExtra("extra_item_id", itemId)
                }
                // The request code comes from the item id because PendingIntents that differ only
                // in extras count as the same one; with a shared code, FLAG_UPDATE_CURRENT would
                // give every row the last item's id. Two ids with equal hash codes still share
                // one.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    itemId.hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                itemView.setOnClickPendingIntent(R.id.widget_item_checkbox_area, pendingIntent)

                views.addView(R.id.widget_list_container, itemView)
                hasItems = true
            }

            if (hasItems) {
                views.setViewVisibility(R.id.widget_empty_text, View.GONE)
            } else {
                views.setViewVisibility(R.id.widget_empty_text, View.VISIBLE)
            }

            val intentOpenApp = Intent(context, MainActivity::class.java)
            val pendingIntentOpenApp = PendingIntent.getActivity(
                context, 0, intentOpenApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_title, pendingIntentOpenApp)
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntentOpenApp)

            // The action button opens AddWidgetItemActivity
            val intentAddItem = Intent(context, AddWidgetItemActivity::class.java)
            val pendingIntentAddItem = PendingIntent.getActivity(
                context,
                1001,
                intentAddItem,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_action_button, pendingIntentAddItem)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Looks up every placed instance of this provider and repaints them all from the current
     * preferences; with none placed the loop in onUpdate does nothing.
     */
    fun refreshWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, ShoppingListWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Lets the base class dispatch the standard widget broadcasts, such as an update to
        // onUpdate, before the custom toggle action is checked.
        super.onReceive(context, intent)

        if (intent.action == "com.example.liste_courses.ACTION_TOGGLE_ITEM") {
            val itemId = intent.getStringExtra("extra_item_id") ?: return
            if (itemId.isEmpty()) return

            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val jsonString = prefs.getString("shopping_list_items_json", "[]") ?: "[]"
            val jsonArray = JSONArray(jsonString)
            val groupId = prefs.getString("shopping_group_id", "") ?: ""
            val listId = prefs.getString("shopping_list_id", "") ?: ""

            // Without both ids no Firestore call is made; CheckItemAction runs at once with a null
            // argument.
            if (groupId.isBlank() || listId.isBlank()) {
                CheckItemAction(jsonArray, itemId, prefs, this, context).invoke(null)
                return
            }

            val firestore = FirebaseFirestore.getInstance()
            val itemRef = firestore.collection("groups").document(groupId)
                .collection("lists").document(listId)
                .collection("items").document(itemId)
            
            // Both "checked" and "done" are set, matching the two keys the sort in onUpdate reads;
            // "updatedAt" takes the server's clock, not the device's.
            val updateMap = mapOf(
                "checked" to true,
                "done" to true,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // Firestore's update fails when the document does not exist, which sends control to
            // the failure listener rather than creating the item.
            val task = itemRef.update(updateMap)
            // The broadcast stays open until the listeners below have run.
            val pendingResult = goAsync()

            // Success and failure each get a handler built from the same array, id, preferences,
            // provider and context; the complete listener runs after either one and finishes the
            // pending result.
            task.addOnSuccessListener(CheckItemAction(jsonArray, itemId, prefs, this, context))
                .addOnFailureListener(CheckItemFailureListener(jsonArray, itemId, prefs, this, context))
                .addOnCompleteListener { pendingResult.finish() }
        }
    }
}
