package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetConnectionError(private val manager: VoiceChatController) {
    suspend operator fun invoke() {
        manager.updateOverlayStatus("Connection error", ConnectionState.ERROR)
    }
}
