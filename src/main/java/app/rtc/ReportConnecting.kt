/*
 * Shows "Connecting..." on the overlay in the CONNECTING state through the controller's status
 * update.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportConnecting(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Connecting...", ConnectionState.CONNECTING)
    }
}
