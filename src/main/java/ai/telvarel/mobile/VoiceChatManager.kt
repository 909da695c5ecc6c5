package ai.telvarel.mobile

import app.rtc.ConnectionState
import app.rtc.LoggerFactory
import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import app.screen.ScreenScanConfig
import app.screen.ScreenScannerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * Starts voice chat sessions through a [VoiceChatController], configures and
 * restores audio settings around them, and forwards screen context to the
 * active controller.
 */
class VoiceChatManager(application: Application, private val context: Context, private val publicKey: String) {

    companion object {
        val logger = LoggerFactory.create("VoiceChatManager")
    }

    /**
     * Coroutines started here run on the main thread, as the UI calls they make require.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    var screenScanner: ScreenScannerManager? = null
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Saved audio settings for restoration
    private var savedAudioMode: Int = AudioManager.MODE_INVALID
    private var savedSpeakerphoneOn: Boolean = false

    // The currently active controller
    var controller: VoiceChatController? = null
    
    /**
     * Check if voice chat is currently active/overlay is shown
     */
    fun isVoiceChatActive(): Boolean {
        // A missing controller counts as inactive.
        val active = controller?.overlayActive ?: false
        logger.debug("isVoiceChatActive: $active")
        return active
    }
    
    /**
     * Start voice chat with the given configuration
     */
    fun startVoiceChat(config: VoiceChatConfig) {
        logger.info("startVoiceChat called with config: $config")

        // Guard against double-start
        if (isVoiceChatActive()) {
            // A second start while the overlay is active is ignored, so the audio settings saved
            // by the first start are not overwritten.
            Log.w(logger.tag, "Voice chat is already active")
            return
        }

        try {
            // Configure audio for voice chat
            configureAudioForVoiceChat()

            // Reuse the existing controller, or create one if there is none
            if (controller == null) {
                Log.i(logger.tag, "Creating new VoiceChatController with context: ${context.javaClass.simpleName}")
                controller = VoiceChatController(context, publicKey)
                Log.i(logger.tag, "VoiceChatController created successfully")
            } else {
                Log.i(logger.tag, "Using existing VoiceChatController")
            }
            
            // Show the overlay (the controller handles all the UI and connection)
            Log.i(logger.tag, "Calling showOverlay on controller")
            
            // Check if the context is an Activity
            // With an Activity context the overlay is attached to that Activity; any other context
            // takes the general path.
            if (context is Activity) {
                Log.i(logger.tag, "Context is Activity, using activity-specific showOverlay")
                controller?.showOverlayOn(context, config)
            } else {
                Log.i(logger.tag, "Context is not Activity (${context.javaClass.simpleName}), using general showOverlay")
                controller?.startOverlay(config)
            }
            
            Log.i(logger.tag, "Voice chat started - showOverlay called")
        } catch (e: Exception) {
            logger.error("Error starting voice chat", e)
        }
    }

    /**
     * Configure audio for voice chat - set mode to MODE_IN_COMMUNICATION
     */
    private fun configureAudioForVoiceChat() {
        try {
            // Save current audio settings
            savedAudioMode = audioManager.mode
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
            
            // Set audio mode for communication
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            
            // Only the mode is changed here; the speakerphone setting is saved but left as it was.
            logger.info("Audio configured for voice chat: mode=COMMUNICATION, speakerphone=false")
        } catch (e: Exception) {
            logger.error("Error configuring audio for voice chat", e)
        }
    }
    
    /**
     * Restore audio settings to what they were before voice chat started
     */
    fun restoreAudioSettings() {
        try {
            // Restore audio mode only if a valid one was saved
            if (savedAudioMode in AudioManager.MODE_NORMAL..AudioManager.MODE_COMMUNICATION_REDIRECT) {
                audioManager.mode = savedAudioMode
                // The speakerphone state is restored only along with a valid mode.
                audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
                logger.info("Audio settings restored: mode=$savedAudioMode, speakerphone=$savedSpeakerphoneOn")
            } else {
                logger.debug("Skipping audio restoration - no valid saved mode")
            }
        } catch (e: Exception) {
            logger.error("Error restoring audio settings", e)
        }
    }
    
    /**
     * Start screen scanning for the given activity
     */
    fun startScreenScanning(config: ScreenScanConfig) {
        // Check if this is a Flutter app - if so, skip native scanning as Flutter handles it
        if (Telvarel.isFlutterApp()) {
            logger.info("Skipping native screen scanning - Flutter app detected (Flutter handles its own scanning)")
            return
        }
        
        logger.info("Starting screen scanning for activity")
        
        try {
            // Create screen scanner manager
            if (screenScanner == null) {
                screenScanner = ScreenScannerManager(context, this).apply {
                    // Set up callbacks
                    onScreenScanned { screenState ->
                        // Initial scan results are only inspected here
                        screenState.describe()
                    }
                    
                    onScreenChanged { newState, oldState ->
                        logger.info("Screen changed detected")
                        
                        // Send the new screen state to the voice service
                        controller?.updateScreenState(newState)
                        
                        // Update the controller status
                        controller?.updateOverlayStatus("Screen updated: ${newState.describe()}", ConnectionState.CONNECTED)
                    }
                }
            }
            
            // Start scanning with config
            screenScanner?.startAutoScan(config)
            
            Log.i(logger.tag, "Screen scanning started successfully")
        } catch (e: Exception) {
            logger.error("Error starting screen scanning", e)
        }
    }
    

    
    /**
     * Handle Flutter screen context with element map
     */
    fun handleFlutterScreenContext(screenContext: Map<String, Any>) {
        try {
            logger.info("Received Flutter screen context with ${screenContext["elementCount"]} elements")
            
            // Convert to JSON for sending to the controller
            val json = JSONObject(screenContext)
            
            // Send the screen context to the active controller
            controller?.sendFlutterContext(json.toString(2))
            
            // Extract relevant info for logging
            val screenInfo = screenContext["screen"] as? Map<String, Any>
            val logMessage = buildString {
                append("Flutter Screen: ")
                screenInfo?.get("route")?.let { append("$it, ") }
                append("${screenContext["elementCount"]} elements")
            }
            
            Log.d(logger.tag, logMessage)
            
        } catch (e: Exception) {
            logger.error("Error processing Flutter screen context", e)
        }
    }
    
    /**
     * Handle context updates from Flutter
     * Forwards the context to any active voice chat controller
     */
    fun handleContextUpdate(contextUpdate: ContextUpdate) {
        try {
            logger.info("Received context update: ${contextUpdate.routes.size} routes, ${contextUpdate.intents.size} intents, ${contextUpdate.intentStates.size} intent states, ${contextUpdate.intentPrompts.size} intent prompts")
            
            // Get the current active controller
            val activeController = controller ?: return
            
            // Send the context update
            activeController.sendContextUpdate(contextUpdate)
            
        } catch (e: Exception) {
            logger.error("Error processing context update", e)
        }
    }
    
}
