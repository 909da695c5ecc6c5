/*
 * Plays the welcome audio URL through the controller's player on the IO dispatcher.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlayWelcomeAudio(
    private val controller: VoiceChatController,
    private val welcomeUrl: String
) {
    suspend operator fun invoke() {
        try {
            // Read before switching to IO, so the player is fetched on the caller's dispatcher.
            val audioPlayer = controller.player
            withContext(Dispatchers.IO) {
                PlayAudioUrl(welcomeUrl, audioPlayer)()
            }
        } catch (e: Exception) {
            // Failures are only logged and leave the overlay status unchanged.
            Log.e(LOG.tag, "Failed to play welcome audio", e)
        }
    }
}
