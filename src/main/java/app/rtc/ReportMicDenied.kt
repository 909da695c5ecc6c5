package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportMicDenied(
    private val manager: VoiceChatController
) {
    suspend operator fun invoke() {
        // Shows the ERROR state once microphone access is refused.
        manager.updateOverlayStatus("Microphone permission denied", ConnectionState.ERROR)
    }
}
