package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import ai.telvarel.mobile.VoiceChatConfig
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InitConnections(private val manager: VoiceChatController, private val config: VoiceChatConfig) {
    suspend operator fun invoke() {
        try {
            manager.startConnections(config)
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to initialize connections", e)
            // The error status is posted on the main dispatcher; the exception is not rethrown.
            manager.scope.launch(Dispatchers.Main) { SetConnectionError(manager).invoke() }
        }
    }
}
