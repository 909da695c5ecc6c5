package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetConnectionErrorStatus(private val manager: VoiceChatController) {
    suspend operator fun invoke() {
        manager.updateOverlayStatus("Connection error", ConnectionState.ERROR)
    }
}
