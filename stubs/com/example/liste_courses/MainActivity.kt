// Stand-in for the app's main screen, which is not part of this code: the real one fills the
// "HomeWidgetPreferences" file that the widget reads. This one only shows the app's name.
package com.example.liste_courses

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.app_name) })
    }
}
