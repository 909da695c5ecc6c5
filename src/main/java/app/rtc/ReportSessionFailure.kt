/*
 * Shows "Session start failed" on the overlay in the ERROR state; StartVoiceSession calls it on
 * failure.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportSessionFailure(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Session start failed", ConnectionState.ERROR)
    }
}
