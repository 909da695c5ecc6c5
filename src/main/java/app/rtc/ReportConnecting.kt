package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportConnecting(
    private val manager: VoiceChatController
) {
    suspend operator fun invoke() {
        // Shows the CONNECTING state with a fixed message.
        manager.updateOverlayStatus("Connecting...", ConnectionState.CONNECTING)
    }
}
