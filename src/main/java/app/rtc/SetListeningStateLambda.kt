package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetListeningStateLambda(private val manager: VoiceChatController) {
    suspend operator fun invoke() {
        manager.updateOverlayStatus("Listening...", ConnectionState.LISTENING)
    }
}
