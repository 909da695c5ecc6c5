/*
 * Shows "Microphone permission denied" on the overlay in the ERROR state through the controller.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportMicDenied(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Microphone permission denied", ConnectionState.ERROR)
    }
}
