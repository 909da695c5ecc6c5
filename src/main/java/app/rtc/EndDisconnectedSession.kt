/*
 * Marks the overlay disconnected with an error state, then cleans up the session.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

class EndDisconnectedSession(private val controller: VoiceChatController) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Disconnected", ConnectionState.ERROR)
        controller.cleanUpSession()
    }
}
