/*
 * Shows Connection error on the overlay and sets its state to error.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetConnectionError(private val controller: VoiceChatController) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Connection error", ConnectionState.ERROR)
    }
}
