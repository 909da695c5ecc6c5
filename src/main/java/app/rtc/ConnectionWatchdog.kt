package app.rtc

import ai.telvarel.mobile.VoiceChatController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pings the room every seven seconds while the overlay is active; a failed ping ends the session.
 */
class ConnectionWatchdog(private val controller: VoiceChatController) {
    suspend operator fun invoke() {
        var needCheck = false
        // The first pass only checks overlayActive; pings begin after the first seven-second
        // delay.
        while (true) {
            if (needCheck) {
                // The ping is sent whatever the connection's status, so a connection that is gone
                // makes it fail, and that failure ends the session.
                if (controller.roomId != null && controller.natsClient != null) {
                    // Each ping runs in its own IO job, so a slow ping never delays the next tick.
                    controller.scope.launch(Dispatchers.IO) { PingRoom(controller).invoke() }
                }
            }
            // The loop stops once the overlay is inactive, checked before every wait.
            if (!controller.overlayActive) break
            // The five-second ping timeout is shorter than this wait.
            delay(7000)
            needCheck = true
        }
    }
}
