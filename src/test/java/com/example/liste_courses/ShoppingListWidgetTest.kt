/*
 * Robolectric tests of the shopping-list home widget and its add screen. Each test seeds the
 * "HomeWidgetPreferences" shared preferences with a JSON item array and optional ids. It then
 * places a widget through the shadow AppWidgetManager, clicks views and idles the main looper so
 * posted work runs. Results are read back from the widget rows, the stored JSON and the in-memory
 * Firestore document map.
 */
package com.example.liste_courses

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widget.ActionCallback

@RunWith(RobolectricTestRunner::class)
class ShoppingListWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val firestore = FirebaseFirestore.getInstance()

    @After
    fun clearStore() {
        // The Firestore instance is a process-wide singleton, so documents and an injected failure
        // would otherwise carry into the next test.
        firestore.documents.clear()
        firestore.writeFailure = null
    }

    /**
     * Stores the item JSON and extra string keys, committing synchronously before the widget is
     * created so its first render sees them.
     */
    private fun placeWidget(items: String, vararg keys: Pair<String, String>): Int {
        val edit = prefs.edit().putString("shopping_list_items_json", items)
        keys.forEach { (key, value) -> edit.putString(key, value) }
        edit.commit()
        return widgets.createWidget(ShoppingListWidgetProvider::class.java, R.layout.shopping_list_widget)
    }

    /**
     * The widget's rows are the children of widget_list_container, in display order.
     */
    private fun rows(widgetId: Int): List<View> {
        val container = widgets.getViewFor(widgetId).findViewById<ViewGroup>(R.id.widget_list_container)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun names(widgetId: Int) = rows(widgetId).map { it.findViewById<TextView>(R.id.widget_item_name).text.toString() }

    /**
     * Finds the stored item by id in the current JSON; first throws if no item has that id.
     */
    private fun storedItem(id: String) = JSONArray(prefs.getString("shopping_list_items_json", "[]")).let { items ->
        (0 until items.length()).map { items.getJSONObject(it) }.first { it.optString("id") == id }
    }

    /**
     * Runs the tasks queued on the main looper so that work posted by a click finishes before the
     * asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun widgetShowsUncheckedItemsSortedAndEmptyTextWhenNoneIsLeft() {
        prefs.edit().putString("shopping_list_title", "Maison").commit()
        // Oeufs is checked, one item has an empty id and another an empty name; all three are
        // expected hidden, with the rest shown as Lait, beurre, Pain.
        val id = placeWidget(
            """[{"id":"p","name":"Pain","order":9},{"id":"l","name":"Lait","order":5},
               {"id":"o","name":"Oeufs","order":1,"checked":true},{"id":"b","name":"beurre","createdAt":9},
               {"id":"","name":"Sans id"},{"id":"v","name":""}]"""
        )
        val view = widgets.getViewFor(id)
        assertEquals("Maison", view.findViewById<TextView>(R.id.widget_title).text.toString())
        assertEquals(listOf("Lait", "beurre", "Pain"), names(id))
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_empty_text).visibility)

        // After the list is rewritten to a single checked item and refreshed, no row is left and
        // the empty text shows.
        prefs.edit().putString("shopping_list_items_json", """[{"id":"p","name":"Pain","checked":true}]""").commit()
        ShoppingListWidgetProvider().refreshWidgets(context)
        assertEquals(emptyList<String>(), names(id))
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.widget_empty_text).visibility)
    }

    @Test
    fun widgetTitleOpensTheAppAndButtonOpensTheAddScreen() {
        val view = widgets.getViewFor(placeWidget("[]"))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Each click should start one activity, and nextStartedActivity returns them in order.
        view.findViewById<View>(R.id.widget_title).performClick()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.widget_action_button).performClick()
        assertEquals(AddWidgetItemActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun tickingARowWithoutLinkedListMarksItLocally() {
        val id = placeWidget("""[{"id":"l","name":"Lait"},{"id":"p","name":"Pain"}]""")
        // With no group or list id stored, ticking only marks the item checked in the JSON and
        // drops its row, and nothing is written to Firestore.
        rows(id)[0].findViewById<View>(R.id.widget_item_checkbox_area).performClick()
        idle()
        assertTrue(storedItem("l").getBoolean("checked"))
        assertEquals(listOf("Pain"), names(id))
        assertTrue(firestore.documents.isEmpty())
    }

    @Test
    fun tickingARowUpdatesFirestoreAndMarksItEvenWhenTheDocumentIsMissing() {
        val path = "groups/g/lists/l/items/l"
        firestore.documents[path] = mapOf("name" to "Lait", "checked" to false)
        // With both ids set, the item's document path is groups/g/lists/l/items/ followed by the
        // item id.
        val id = placeWidget(
            """[{"id":"l","name":"Lait"},{"id":"x","name":"Xeres"}]""",
            "shopping_group_id" to "g", "shopping_list_id" to "l"
        )
        rows(id)[0].findViewById<View>(R.id.widget_item_checkbox_area).performClick()
        idle()
        assertEquals(true, firestore.documents[path]!!["checked"])
        assertTrue(firestore.documents[path]!!["updatedAt"] is Date)
        assertTrue(storedItem("l").getBoolean("checked"))
        // The broadcast is kept open while the write is pending and finished once it is marked.
        val receiver = shadowOf(RuntimeEnvironment.getApplication())
            .getReceiversForIntent(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)).single()
        assertTrue(shadowOf(receiver).wentAsync())
        assertTrue(shadowOf(shadowOf(receiver).originalPendingResult).future.isDone)

        // The second click hits Xeres, now the only row. No document exists at its path and none
        // is created, yet the item is stored with done true and the list ends empty.
        rows(id)[0].findViewById<View>(R.id.widget_item_checkbox_area).performClick()
        idle()
        assertFalse(firestore.documents.containsKey("groups/g/lists/l/items/x"))
        assertTrue(storedItem("x").getBoolean("done"))
        assertEquals(emptyList<String>(), names(id))
    }

    /**
     * Opens the add screen, types the name, clicks add and idles so the write's result handling
     * runs.
     */
    private fun addItem(name: String): AddWidgetItemActivity {
        val activity = Robolectric.buildActivity(AddWidgetItemActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.add_item_name).setText(name)
        activity.findViewById<Button>(R.id.add_item_button).performClick()
        idle()
        return activity
    }

    @Test
    fun addScreenStoresTheTrimmedItemAndCloses() {
        // The add screen takes its target list from widget_group_id and widget_list_id, not from
        // the shopping_ keys used when ticking.
        prefs.edit().putString("widget_group_id", "g").putString("widget_list_id", "l").commit()
        val activity = addItem("  Tomates ")
        val (path, item) = firestore.documents.entries.single()
        // The new document sits under the chosen list with a 20-character alphanumeric id.
        assertTrue(path.matches(Regex("groups/g/lists/l/items/[A-Za-z0-9]{20}")))
        assertEquals("Tomates", item["name"])
        assertEquals(false, item["checked"])
        assertTrue(item["createdAt"] is Date)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addScreenRejectsABlankNameClosesWithoutListAndStaysOpenOnFailure() {
        val blank = addItem("   ")
        assertEquals("Entrez un article", blank.findViewById<EditText>(R.id.add_item_name).error.toString())
        assertFalse(blank.isFinishing)

        // With no list ids stored, the screen still closes and nothing is written.
        assertTrue(addItem("Tomates").isFinishing)

        prefs.edit().putString("widget_group_id", "g").putString("widget_list_id", "l").commit()
        // Every write now fails, so the screen must stay open and keep the typed text.
        firestore.writeFailure = IllegalStateException("hors ligne")
        val failed = addItem("Tomates")
        assertFalse(failed.isFinishing)
        assertEquals("Tomates", failed.findViewById<EditText>(R.id.add_item_name).text.toString())
        assertTrue(firestore.documents.isEmpty())
    }

    @Test
    fun newItemDocumentIsAddedToTheWidgetList() {
        val id = placeWidget("""[{"id":"l","name":"Lait"}]""")
        val activity = Robolectric.buildActivity(AddWidgetItemActivity::class.java).setup().get()
        val document = firestore.collection("groups").document("g").collection("lists").document("l")
            .collection("items").document("n1")
        // Calls kind 1 directly with a document reference. The item is then appended under that
        // document's id, and the screen closes.
        ActionCallback(1, activity, "Tomates")(document)
        idle()
        assertEquals("Tomates", storedItem("n1").getString("name"))
        assertEquals(listOf("Lait", "Tomates"), names(id))
        assertTrue(activity.isFinishing)
    }
}
