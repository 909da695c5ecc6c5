/*
 * Exposes a single process-wide SDK object whose static entry points look up the instance through
 * getInstance and delegate to its VoiceChatManager and that manager's controller. initialize must
 * run first; every other public entry point throws IllegalStateException until it has.
 * startVoiceChat creates the manager on first use, and endVoiceChat tears down the controller and
 * scanner but keeps the manager for reuse. Intent updates that arrive before the manager exists
 * are parked in pendingContextUpdate and handed out once. Navigation and intent events are
 * forwarded to the one callback registered through setEventCallback.
 */
package ai.telvarel.mobile

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import app.rtc.InitConnectionsAfterGrant
import app.rtc.LoggerFactory
import app.rtc.PublicKeyConfig
import app.rtc.ReportConnecting
import app.rtc.ReportMicDenied
import app.rtc.SendToolResult
import app.screen.ScreenScanConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The constructor is private, so initialize is the only way to create an instance, and the
 * instance keeps the publicKey of the first successful initialize call.
 */
class Telvarel private constructor(
    private val publicKey: String
) {
    
    companion object {
        private val logger = LoggerFactory.create("TelvarelAndroid")
        
        /**
         * Volatile lets the unlocked read in initialize and getInstance see an instance published
         * by another thread.
         */
        @Volatile
        private var instance: Telvarel? = null
        /**
         * Holds only the latest update, so a second updateIntents before the manager exists
         * replaces the first.
         */
        @Volatile
        private var pendingContextUpdate: ContextUpdate? = null
        
        /**
         * Overwritten on every initialize call, even when the instance already exists, so
         * startVoiceChat builds managers with the most recent Application.
         */
        private var application : Application? = null
        private var clientType: ClientType? = null
        
        /**
         * Check if the app is running within a Flutter context
         */
        @JvmStatic
        fun isFlutterApp(): Boolean {
            // clientType is null before initialize, so this returns false until then.
            return clientType == ClientType.Flutter
        }
        
        /**
         * Initialize Telvarel SDK with API key
         */
        @JvmStatic
        @JvmOverloads
        fun initialize(publicKey: String, application: Application, type : ClientType = ClientType.Native): Telvarel {
            // These assignments run before the existing-instance check. For example,
            // initialize("a", app) then initialize("b", app2) returns the instance keyed "a" while
            // application becomes app2.
            this.application = application
            this.clientType = type
            // Fast path that skips the lock once an instance is published.
            if (instance != null) return instance!!
            
            // The second null check inside the lock stops two racing threads from each
            // constructing an instance.
            return synchronized(this) {
                instance ?: Telvarel(publicKey).also { instance = it }
            }
        }
        
        /**
         * Get existing Telvarel instance
         */
        @JvmStatic
        fun getInstance(): Telvarel {
            // error throws IllegalStateException with this message.
            return instance ?: error("Telvarel SDK not initialized. Call Telvarel.initialize(publicKey) first.")
        }
        
        /**
         * Start voice chat session with native screen scanning
         */
        @JvmStatic
        fun startVoiceChat(context: Context, config: VoiceChatConfig = VoiceChatConfig()) {
            logger.info("startVoiceChat")
            val telvarel = getInstance()

            // The manager is created once per instance and reused by later sessions, since
            // endVoiceChat never clears it.
            if (telvarel.voiceChatManager == null) {
                logger.info("create voiceChatManager")
                // getInstance succeeded, so initialize already assigned application and the !!
                // holds.
                telvarel.voiceChatManager = VoiceChatManager(application!!, context, telvarel.publicKey)
            }

            // Screen scanning is forced on whatever the caller passed; copy leaves the caller's
            // config object unchanged.
            val voiceChatConfig = config.copy(enableScreenScanning = true)
            val screenScanConfig = ScreenScanConfig()

            // Both branches start voice chat and then screen scanning in the same order; only the
            // log message differs.
            if (isFlutterApp()) {
                VoiceChatManager.logger.info("Starting voice chat for Flutter app (native screen scanning disabled)")
                telvarel.voiceChatManager!!.startVoiceChat(voiceChatConfig)
                telvarel.voiceChatManager!!.startScreenScanning(screenScanConfig)
            } else {
                // Native mode: Start voice chat with native screen scanning
                VoiceChatManager.logger.info("Starting voice chat with native screen scanning")
                telvarel.voiceChatManager!!.startVoiceChat(voiceChatConfig)
                telvarel.voiceChatManager!!.startScreenScanning(screenScanConfig)
            }
        }
        
        /**
         * Handle permission results from Activity
         * Call this from your Activity's onRequestPermissionsResult method
         */
        @JvmStatic
        fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val telvarel = getInstance()
            // Without a manager or controller the result is ignored silently.
            telvarel.voiceChatManager?.let { manager ->
                manager.controller?.let { controller ->
                    if (requestCode == 1001) { // RECORD_AUDIO permission request
                        // indexOf gives -1 when RECORD_AUDIO is absent. grantResults is read at
                        // the same index, because Android aligns the two arrays.
                        val recordAudioIndex = permissions.indexOf(android.Manifest.permission.RECORD_AUDIO)
                        // Example: permissions [CAMERA, RECORD_AUDIO] with grants [DENIED,
                        // GRANTED] gives index 1, so the grant path runs.
                        if (recordAudioIndex >= 0 && grantResults[recordAudioIndex] == PackageManager.PERMISSION_GRANTED) {
                            VoiceChatController.LOG.info("RECORD_AUDIO permission granted, retrying initialization")
                            
                            // Permission granted, retry initialization with stored configuration
                            controller.pendingConfig?.let { config ->
                                controller.scope.launch(Dispatchers.Main) {
                                    ReportConnecting(controller)()
                                }

                                // Initialize connections on background thread
                                controller.scope.launch(Dispatchers.IO) {
                                    // This and the Main-dispatcher launch above are separate
                                    // coroutines on different dispatchers, so their relative order
                                    // is not fixed.
                                    InitConnectionsAfterGrant(controller, config)()
                                }
                            }
                            // Clearing after the launches is harmless, because the launched lambda
                            // already captured config. The config is also cleared when none was
                            // stored.
                            controller.pendingConfig = null // Clear stored config
                        } else {
                            // This branch also covers RECORD_AUDIO missing from the arrays, such
                            // as the empty arrays Android delivers when the request is cancelled.
                            Log.w(VoiceChatController.LOG.tag, "RECORD_AUDIO permission denied")
                            controller.scope.launch(Dispatchers.Main) {
                                ReportMicDenied(controller)()
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * End current voice chat session
         */
        @JvmStatic
        fun endVoiceChat() {
            val telvarel = getInstance()
            telvarel.voiceChatManager?.let { manager ->
                VoiceChatManager.logger.info("endVoiceChat called")

                // Clean up controller session
                manager.controller?.cleanUpSession()
                
                // Safely clean up resources
                try {
                    // destroy, scanner cleanup and restoreAudioSettings run in order. The first
                    // exception skips the remaining steps and is logged, not rethrown.
                    manager.controller?.destroy()
                    
                    // Clean up other resources

                    manager.screenScanner?.cleanup()
                    manager.restoreAudioSettings()

                } catch (e: Exception) {
                    Log.e(VoiceChatManager.logger.tag, "Error during cleanup", e)
                } finally {
                    // Ensure state is properly reset
                    manager.controller = null
                    // The finally block drops both references even when cleanup threw, so the next
                    // startVoiceChat reuses the manager without the old controller or scanner.
                    manager.screenScanner = null
                }
                
                VoiceChatManager.logger.info("Voice chat ended - hideOverlay called")
            }
        }
        
        /**
         * Check if voice chat is currently active
         */
        @JvmStatic
        fun isVoiceChatActive(): Boolean {
            val telvarel = getInstance()
            // Returns false when no manager has been created yet.
            return telvarel.voiceChatManager?.isVoiceChatActive() ?: false
        }
        
        /**
         * Update the screen context sent from Flutter
         *
         * @param screenContext Screen context data from Flutter
         */
        @JvmStatic
        fun updateFlutterScreenContext(screenContext: Map<String, Any>) {
            val telvarel = getInstance()
            // The context is dropped when no manager exists; unlike intents, it is not stored as
            // pending.
            telvarel.voiceChatManager?.handleFlutterScreenContext(screenContext)
        }
        
        /**
         * Update available intents for voice interface
         */
        @JvmStatic
        fun updateIntents(contextUpdate: ContextUpdate) {
            val telvarel = getInstance()
            if (telvarel.voiceChatManager != null) {
                logger.info("update intents")

                telvarel.voiceChatManager?.handleContextUpdate(contextUpdate)
            } else {
                // VoiceChatManager not initialized yet, store this update as pending
                logger.info("updateIntents called before VoiceChatManager initialized - storing as pending")
                // Overwrites any earlier pending update. consumePendingContextUpdate later returns
                // this value once and then clears it.
                pendingContextUpdate = contextUpdate
            }
        }

        /**
         * Process tool call results for AI responses
         */
        @JvmStatic
        @JvmOverloads
        fun sendToolResult(toolName: String, toolId: String? = null, result: String) {
            val telvarel = getInstance()
            // The result is dropped silently when there is no manager or controller; otherwise it
            // is sent on the IO dispatcher.
            telvarel.voiceChatManager?.let { manager ->
                manager.controller?.let { controller ->
                    controller.scope.launch(Dispatchers.IO) {
                        SendToolResult(controller, toolName, toolId, result)()
                    }
                }
            }
        }
        
        /**
         * Get pending context update that was stored before VoiceChatManager initialization.
         */
        internal fun consumePendingContextUpdate(): ContextUpdate? {
            // The pending update is cleared as it is returned, so it is sent once.
            return pendingContextUpdate.also { pendingContextUpdate = null }
        }
        
        // MARK: - Navigation Callback Management
        
        @Volatile
        private var eventCallback: TelvarelEventCallback? = null
        
        /**
         * Register a callback for navigation events.
         * Pass null to unregister the callback.
         */
        @JvmStatic
        fun setEventCallback(callback: TelvarelEventCallback?) {
            // Only one callback is kept, so registering replaces the previous one.
            eventCallback = callback
            if (callback != null) {
                logger.info("Navigation callback registered")
            } else {
                logger.info("Navigation callback unregistered")
            }
        }
        
        /**
         * Internal method to trigger navigation callback
         */
        internal fun triggerNavigation(url: String) {
            if (eventCallback != null) {
                logger.info("Triggering navigation to: $url")
                // The safe call makes this a no-op if another thread unregisters the callback
                // between the null check and this call.
                eventCallback?.onNavigateRequested(url)
            } else {
                logger.warn("Navigation requested to $url but no callback registered")
            }
        }

        /**
         * Internal method to trigger intent callback
         */
        internal fun triggerOnIntent(id: String, parameters: JSONObject ) {
            if (eventCallback != null) {
                logger.info("Triggering onIntent: $id")
                // As with navigation, the safe call covers an unregister that races the check.
                eventCallback?.onIntent(id, parameters)
            } else {
                logger.warn("Could not trigger intent $id, no callback registered")
            }
        }
    }

    /**
     * Built on the first rooms() call and shared afterwards. Kotlin's default lazy is
     * synchronized, so concurrent first calls build one config.
     */
    private val rooms: PublicKeyConfig by lazy {
        createRooms(this)
    }
    /**
     * Shared by the companion methods and voiceChat, with no lock or volatile guarding it.
     */
    private var voiceChatManager: VoiceChatManager? = null
    
    private fun createRooms(telvarel: Telvarel): PublicKeyConfig {
        return PublicKeyConfig(telvarel.publicKey)
    }
    
    fun rooms(): PublicKeyConfig {
        return rooms
    }
    
    /**
     * Returns the existing manager and ignores both arguments. A new manager is created only when
     * none exists and a context is supplied.
     */
    fun voiceChat(application: Application, context: Context? = null): VoiceChatManager {
        if (voiceChatManager == null) {
            if (context != null) {
                voiceChatManager = VoiceChatManager(application, context, publicKey)
            } else {
                // Throws IllegalStateException when no manager exists and no context is given.
                error("VoiceChatManager not initialized. Provide a context or call startVoiceChat first.")
            }
        }
        return voiceChatManager!!
    }
}
