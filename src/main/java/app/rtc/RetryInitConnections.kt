/*
 * Starts the controller's connections from the config; on any exception it logs and launches,
 * without awaiting, a main-dispatcher update that puts the overlay into the connection-error
 * state.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import ai.telvarel.mobile.VoiceChatConfig
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RetryInitConnections(private val controller: VoiceChatController, private val config: VoiceChatConfig) {
    suspend operator fun invoke() {
        try {
            controller.startConnections(config)
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to initialize connections", e)
            controller.scope.launch(Dispatchers.Main) { SetConnectionErrorStatus(controller).invoke() }
        }
    }
}
