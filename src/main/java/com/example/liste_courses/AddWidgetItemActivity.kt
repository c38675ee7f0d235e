package com.example.liste_courses

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import app.widget.AddItemClickListener

/**
 * Écran ouvert par le bouton du widget : un champ pour le nom de l'article et un bouton d'ajout.
 */
class AddWidgetItemActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_widget_item)
        val editText = findViewById<EditText>(R.id.add_item_name)
        findViewById<Button>(R.id.add_item_button).setOnClickListener(AddItemClickListener(editText, this))
    }
}
