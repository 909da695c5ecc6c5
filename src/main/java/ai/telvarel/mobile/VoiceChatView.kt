package ai.telvarel.mobile

import app.rtc.ConnectionState
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Voice-chat overlay showing a status text, a colored indicator and an end-call
 * button. The container can be dragged around the screen; touches on the end
 * button are not treated as drags.
 */
class VoiceChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val container: ConstraintLayout
    private val statusText: TextView
    private val endButton: ImageButton
    private val voiceIndicator: View

    var onEndChatListener: (() -> Unit)? = null

    // Drag state
    private var dX = 0f
    private var dY = 0f
    private var isDragging = false
    private var initialX = 0f
    private var initialY = 0f
    private val dragThreshold = 10f  // Pixels to move before considering it a drag vs tap

    init {

        // Inflate the voice chat view layout
        LayoutInflater.from(context).inflate(R.layout.telvarel_voice_chat_view, this, true)

        container = findViewById(R.id.telvarel_voice_chat_container)
        statusText = findViewById(R.id.telvarel_voice_status_text)
        endButton = findViewById(R.id.telvarel_voice_end_button)
        voiceIndicator = findViewById(R.id.telvarel_voice_indicator)

        // Setup button click listener
        setupEndButton()

        // Setup dragging on the container (not the button)
        setupDragging()
    }
    
    private fun setupDragging() {
        // Apply drag behavior to the container, but leave touches on the end button alone
        container.setOnTouchListener { _, event ->
            // Check if touch is on the button
            val buttonBounds = IntArray(2)
            // The button's screen position is read on every event because the container itself
            // moves while dragged, so bounds cached earlier would go stale.
            endButton.getLocationOnScreen(buttonBounds)
            val isOnButton = event.rawX >= buttonBounds[0] &&
                            event.rawX <= buttonBounds[0] + endButton.width &&
                            event.rawY >= buttonBounds[1] &&
                            event.rawY <= buttonBounds[1] + endButton.height

            // Returning false leaves the event to the button's own handling, so a press that
            // starts on the end button never begins a drag.
            if (isOnButton) {
                // Don't handle drag on button
                return@setOnTouchListener false
            }

            handleDragTouch(event)
        }
    }
    
    private fun handleDragTouch(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // dX/dY hold the offset between the view's position in its parent and the raw
                // screen touch, so a later raw coordinate plus this offset gives the new x/y
                // without the view jumping under the finger.
                dX = x - event.rawX
                dY = y - event.rawY
                // Raw screen coordinates are used because the view moves during the gesture;
                // coordinates local to the container would shift with it.
                initialX = event.rawX
                initialY = event.rawY
                isDragging = false
                // Without consuming DOWN the container would not receive the following MOVE and UP
                // events for this gesture.
                return true  // Consume DOWN to get MOVE and UP events
            }
            
            MotionEvent.ACTION_MOVE -> {
                // Check if we've moved enough to be considered a drag
                val deltaX = kotlin.math.abs(event.rawX - initialX)
                val deltaY = kotlin.math.abs(event.rawY - initialY)
                
                // A drag starts only once the finger has moved more than dragThreshold on either
                // axis from the DOWN point, e.g. 8px right and 12px down starts it, 8px on both
                // does not.
                if (deltaX > dragThreshold || deltaY > dragThreshold) {
                    if (!isDragging) {
                        // The flag latches for the rest of the gesture, so moving back inside the
                        // threshold keeps dragging.
                        isDragging = true
                        // Slightly scale up when dragging starts
                        animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .setDuration(100)
                            .start()
                    }
                }
                
                // A zero-duration animation positions the view immediately and also replaces any
                // pending x/y animation from the previous MOVE.
                if (isDragging) {
                    // Update position
                    animate()
                        .x(event.rawX + dX)
                        .y(event.rawY + dY)
                        .setDuration(0)
                        .start()
                }
                return true  // Continue consuming MOVE events
            }
            
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    // Scale back when drag ends
                    animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                // UP and CANCEL both reset the flag, so an interrupted gesture does not leave the
                // view scaled up or marked as dragging.
                isDragging = false
                return true  // Consume UP/CANCEL
            }
            
            else -> return false
        }
    }
    
    private fun setupEndButton() {
        // Direct click listener on the button
        endButton.setOnClickListener {
            onEndChatListener?.invoke()
        }
        
        // Make sure button is enabled and clickable
        endButton.isEnabled = true
        endButton.isClickable = true
    }
    
    private fun setIndicatorColor(colorHex: String) {
        // A new oval drawable is built on every state change; Color.parseColor throws on a
        // malformed hex string.
        voiceIndicator.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(colorHex))
        }
    }
    
    fun updateStatus(status: String) {
        statusText.text = status
    }
    
    fun setState(state: ConnectionState) {
        when (state) {
            ConnectionState.CONNECTING -> {
                updateStatus("Connecting...")
                setIndicatorColor("#555555") // Gray for connecting
            }
            ConnectionState.CONNECTED -> {
                updateStatus("Connected")
                setIndicatorColor("#4ADE80") // Green when connected
            }
            ConnectionState.LISTENING -> {
                updateStatus("Listening...")
                setIndicatorColor("#4ADE80") // Green when listening
            }
            ConnectionState.SPEAKING -> {
                updateStatus("Speaking...")
                setIndicatorColor("#FFFFFF") // White when speaking
            }
            ConnectionState.ERROR -> {
                updateStatus("Connection error")
                setIndicatorColor("#FF3B30") // Red for error
                // Make sure end button is still enabled during errors
                endButton.isEnabled = true
                endButton.isClickable = true
            }
            ConnectionState.DISCONNECTED -> {
                updateStatus("Disconnected")
                setIndicatorColor("#555555") // Gray when disconnected
            }
        }
    }
    
    fun setListeningState() = setState(ConnectionState.LISTENING)

    fun setSpeakingState() = setState(ConnectionState.SPEAKING)

    fun setSpeaking(speaking: Boolean) = setState(if (speaking) ConnectionState.SPEAKING else ConnectionState.LISTENING)

    fun show() {
        visibility = VISIBLE
        // The view is reset to transparent and 100px lower before animating, so show() always
        // starts from the same point even when called in the middle of hide().
        alpha = 0f
        translationY = 100f  // Start slightly lower for animation
        
        // Ensure end button is enabled when showing
        endButton.isEnabled = true
        endButton.isClickable = true
        
        animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    fun hide(onComplete: (() -> Unit)? = null) {
        animate()
            .alpha(0f)
            .translationY(100f)  // Slide down slightly as it fades
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // GONE is set and onComplete runs only when the fade-out actually finishes, after
                // 300ms.
                visibility = GONE
                onComplete?.invoke()
            }
            .start()
    }

}
