/*
 * Sets the voice chat overlay to show "Speaking..." with the speaking connection state.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetSpeakingState(private val voiceChat: VoiceChatController) {
    suspend fun invoke() {
        voiceChat.updateOverlayStatus(
            "Speaking...",
            ConnectionState.SPEAKING,
        )
    }
}
