/*
 * Shows "Connection error" on the overlay in the ERROR state; used when connection start-up fails.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ReportConnectionError(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus("Connection error", ConnectionState.ERROR)
    }
}
