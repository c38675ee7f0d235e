/*
 * Reads the insets from the context's WindowManager current window metrics and wraps them as a
 * WindowInsetsCompat that has no view attached.
 */
package insets

import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsProvider {
    fun getInsets(context: Context): WindowInsetsCompat {
        val windowManager = context.getSystemService(WindowManager::class.java)
        val currentWindowMetrics = windowManager.currentWindowMetrics
        val windowInsets = currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null)
    }
}
