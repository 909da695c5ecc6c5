/*
 * Starts the controller's connections from the config; an exception is logged, not rethrown, and a
 * connection-error overlay status is launched on the main dispatcher without being awaited.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import ai.telvarel.mobile.VoiceChatConfig
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InitConnections(private val controller: VoiceChatController, private val config: VoiceChatConfig) {
    suspend operator fun invoke() {
        try {
            controller.startConnections(config)
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to initialize connections", e)
            controller.scope.launch(Dispatchers.Main) { SetConnectionError(controller).invoke() }
        }
    }
}
