package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetListeningState(private val manager: VoiceChatController) {
    suspend operator fun invoke() {
        manager.updateOverlayStatus("Listening...", ConnectionState.LISTENING)
    }
}
