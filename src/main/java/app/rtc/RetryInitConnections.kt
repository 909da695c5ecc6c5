package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import ai.telvarel.mobile.VoiceChatConfig
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RetryInitConnections(private val manager: VoiceChatController, private val config: VoiceChatConfig) {
    suspend operator fun invoke() {
        try {
            manager.startConnections(config)
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to initialize connections", e)
            // Same handling as the first attempt: log, show the error status on main, and do not
            // rethrow.
            manager.scope.launch(Dispatchers.Main) { SetConnectionErrorStatus(manager).invoke() }
        }
    }
}
