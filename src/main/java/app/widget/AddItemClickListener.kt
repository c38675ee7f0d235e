/*
 * Handles the tap that adds a typed item to the list linked to the widget. It trims the text,
 * reads the group and list ids from shared preferences, and writes a new item document under
 * groups/{groupId}/lists/{listId}/items with an id built on the device. The activity closes when
 * no list is linked or when the write succeeds. On failure it stays open and shows the error
 * message.
 */
package app.widget

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.example.liste_courses.AddWidgetItemActivity
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import java.security.SecureRandom

/**
 * Listener du clic qui ajoute l'article saisi à la liste liée au widget.
 */
class AddItemClickListener(private val editText: EditText, private val activity: AddWidgetItemActivity) : View.OnClickListener {
    
    override fun onClick(v: View?) {
        val itemName = editText.text.toString().trim()
        // Whitespace-only input trims to empty, so "  " is rejected here with a field error and
        // nothing is written.
        if (itemName.isEmpty()) {
             editText.error = "Entrez un article"
             return
        }

        val prefs = activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Missing keys fall back to empty strings, so the blank check below catches both an absent
        // id and an empty one.
        val groupId = prefs.getString("widget_group_id", "") ?: ""
        val listId = prefs.getString("widget_list_id", "") ?: ""

        if (groupId.isBlank() || listId.isBlank()) {
            Toast.makeText(activity, "Aucune liste liée au widget", Toast.LENGTH_SHORT).show()
            activity.finish()
            return
        }

        // Both flags start false, and createdAt and updatedAt are filled by the server at write
        // time rather than from the device clock.
        val itemData = hashMapOf(
            "name" to itemName,
            "checked" to false,
            "done" to false,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        val firestore = FirebaseFirestore.getInstance()
        val itemsRef = firestore.collection("groups").document(groupId)
            .collection("lists").document(listId)
            .collection("items")
        
        // ID aléatoire Firestore (style Web)
        val allowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // Builds a 20-character id with each character drawn from the 62 allowed letters and
        // digits, using a new SecureRandom for each character.
        val docId = (1..20).map { allowed[SecureRandom().nextInt(allowed.length)] }.joinToString("")

        // set() with a chosen id creates the document, or replaces it if a document with that id
        // already exists.
        itemsRef.document(docId).set(itemData)
            .addOnSuccessListener {
                Toast.makeText(activity, "Ajouté : $itemName", Toast.LENGTH_SHORT).show()
                 // Retour à l'écran précédent après succès
                 activity.finish()
            }
            .addOnFailureListener { e ->
                Toast.makeText(activity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
