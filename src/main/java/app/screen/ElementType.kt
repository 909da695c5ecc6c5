package app.screen

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

/**
 * Kind of a scanned element, decided by the class of its view.
 */
enum class ElementType {
    TEXT_INPUT,
    BUTTON,
    TEXT,
    IMAGE,
    /**
     * The default ScreenScanConfig leaves UNKNOWN views such as layouts out, as ScreenScanTest
     * shows.
     */
    UNKNOWN;

    companion object {
        // Subclasses come before their parents: EditText and Button are TextViews, ImageButton
        // is an ImageView.
        fun of(view: View): ElementType = when (view) {
            is EditText -> TEXT_INPUT
            is Button, is ImageButton -> BUTTON
            is TextView -> TEXT
            is ImageView -> IMAGE
            else -> UNKNOWN
        }
    }
}
