package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import android.util.Log
import app.messaging.MessageUtils
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One ping of the room; any failure, the five-second timeout included, ends the session with the
 * Disconnected status.
 */
class PingRoom(private val controller: VoiceChatController) {
    suspend operator fun invoke() {
        try {
            // The force-unwrap of roomId throws inside the try, so a missing room counts as a
            // failed ping.
            val subject = MessageUtils.buildClientSubject(controller.roomId!!, "ping")
            // A reply slower than five seconds, or none, fails the ping; a null client skips the
            // request and still logs success.
            controller.natsClient?.let { client ->
                checkNotNull(client.requestText(subject, "ping", Duration.ofSeconds(5))) { "No reply to ping" }
            }
            LOG.debug("Ping successful")
        } catch (e: Exception) {
            Log.e(LOG.tag, "Ping failed - room may be disconnected", e)
            // Teardown updates the overlay, so it is switched to the main dispatcher.
            withContext(Dispatchers.Main) {
                // withContext suspends until teardown finishes, so the ping job ends only after
                // cleanup.
                EndDisconnectedSession(controller).invoke()
            }
        }
    }
}
