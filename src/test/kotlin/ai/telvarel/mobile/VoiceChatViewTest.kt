/*
 * Exercises VoiceChatView on its own, as the content of a bare activity with no SDK or session
 * behind it. JUnit creates a new instance for each test, so every test gets a fresh activity, view
 * and found children. One test maps each ConnectionState to its status text and indicator colour.
 * The other checks that the end button calls onEndChatListener and that dragging the container
 * moves the whole view.
 */
package ai.telvarel.mobile

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.rtc.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceChatViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = VoiceChatView(activity).also { activity.setContentView(it) }
    private val status = view.findViewById<TextView>(R.id.telvarel_voice_status_text)
    private val indicator = view.findViewById<View>(R.id.telvarel_voice_indicator)

    @Test
    fun eachStateShowsItsTextAndColour() {
        // Both show something before any state is set.
        assertTrue(indicator.background != null && view.findViewById<ImageButton>(R.id.telvarel_voice_end_button).drawable != null)
        val expected = mapOf(
            ConnectionState.CONNECTING to ("Connecting..." to 0xFF555555.toInt()),
            ConnectionState.CONNECTED to ("Connected" to 0xFF4ADE80.toInt()),
            ConnectionState.LISTENING to ("Listening..." to 0xFF4ADE80.toInt()),
            ConnectionState.SPEAKING to ("Speaking..." to 0xFFFFFFFF.toInt()),
            ConnectionState.ERROR to ("Connection error" to 0xFFFF3B30.toInt()),
            ConnectionState.DISCONNECTED to ("Disconnected" to 0xFF555555.toInt()),
        )
        for ((state, shown) in expected) {
            view.setState(state)
            assertEquals(shown.first, status.text.toString())
            // The indicator's background must be a GradientDrawable; its colour is read as the
            // ColorStateList's default, and the state name labels a failure.
            assertEquals(state.name, shown.second, (indicator.background as GradientDrawable).color!!.defaultColor)
        }
    }

    @Test
    fun endButtonCallsTheEndListenerAndTheContainerDrags() {
        var ended = 0
        view.onEndChatListener = { ended++ }
        view.findViewById<View>(R.id.telvarel_voice_end_button).performClick()
        assertEquals(1, ended)

        // Runs pending main-looper work before the touches are dispatched.
        shadowOf(Looper.getMainLooper()).idle()
        val container = view.findViewById<View>(R.id.telvarel_voice_chat_container)
        val start = view.x
        // Coordinates are in the container's space, with y fixed at 5.
        fun touch(action: Int, x: Float) = container.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5f, 0)
        )
        // Down at x 5, then moves to 65 and 85, give a drag of 85 − 5 = 80, so the view should end
        // 80 px right of start.
        touch(MotionEvent.ACTION_DOWN, 5f)
        touch(MotionEvent.ACTION_MOVE, 65f)
        touch(MotionEvent.ACTION_MOVE, 85f)
        // Advances the looper 100 ms between the last move and the release.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        touch(MotionEvent.ACTION_UP, 85f)
        // The 0.5 px tolerance absorbs float rounding in the position.
        assertEquals(start + 80f, view.x, 0.5f)
    }
}
