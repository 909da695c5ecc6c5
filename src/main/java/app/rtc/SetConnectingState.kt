/*
 * Sets the overlay status text to Connecting... with the connecting state.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetConnectingState(private val controller: VoiceChatController) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Connecting...", ConnectionState.CONNECTING)
    }
}
