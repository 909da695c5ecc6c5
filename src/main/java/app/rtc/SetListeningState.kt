/*
 * Sets the overlay to the listening state, showing the text Listening...
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetListeningState(private val controller: VoiceChatController) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Listening...", ConnectionState.LISTENING)
    }
}
