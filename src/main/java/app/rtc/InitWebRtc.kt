/*
 * Sets up WebRTC on the controller and, on success, starts the voice session in a separate
 * coroutine on IO; setup failures are logged and shown as an overlay error.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import ai.telvarel.mobile.VoiceChatConfig
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitWebRtc(
    private val iceServers: List<*>,
    private val controller: VoiceChatController,
    private val config: VoiceChatConfig
) {
    suspend operator fun invoke() {
        try {
            LOG.v("Initializing WebRTC with ${iceServers.size} ICE servers")
            controller.initWebRtc(config)

            // Not awaited: invoke returns before the session starts, and session failures are
            // reported by StartVoiceSession, not by the catch below.
            controller.scope.launch(Dispatchers.IO) {
                StartVoiceSession(controller)()
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to initialize WebRTC", e)
            controller.updateOverlayStatus(
                "WebRTC initialization failed",
                ConnectionState.ERROR
            )
        }
    }
}
