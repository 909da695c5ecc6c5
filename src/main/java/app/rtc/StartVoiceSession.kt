package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StartVoiceSession(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        try {
            controller.startVoiceSession()
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to start voice session", e)
            // Launched in the controller's scope on Main, so the overlay update runs on the main
            // thread even when this runs on IO.
            controller.scope.launch(Dispatchers.Main) {
                ReportSessionFailure(controller)()
            }
        }
    }
}
