package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportConnectionError(
    private val manager: VoiceChatController
) {
    suspend operator fun invoke() {
        // Shows the ERROR state with a generic message.
        manager.updateOverlayStatus("Connection error", ConnectionState.ERROR)
    }
}
