/*
 * Starts the controller's connections with the given config once microphone permission is granted,
 * turning any failure into a logged error and an overlay error status.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import ai.telvarel.mobile.VoiceChatConfig
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitConnectionsAfterGrant(
    private val controller: VoiceChatController,
    private val config: VoiceChatConfig
) {
    suspend operator fun invoke() {
        try {
            controller.startConnections(config)
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to initialize connections after permission grant", e)
            // Reported through a Main-dispatched launch so the overlay update runs on the main
            // thread.
            controller.scope.launch(Dispatchers.Main) {
                ReportConnectionError(controller)()
            }
        }
    }
}
