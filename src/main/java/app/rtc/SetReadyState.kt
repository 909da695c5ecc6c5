/*
 * Sets the voice chat overlay to show "Ready" with the connected state.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetReadyState(private val voiceChat: VoiceChatController) {
    suspend fun invoke() {
        voiceChat.updateOverlayStatus(
            "Ready",
            ConnectionState.CONNECTED,
        )
    }
}
