package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SetConnectingStatus(private val manager: VoiceChatController) {
    suspend operator fun invoke() {
        manager.updateOverlayStatus("Connecting...", ConnectionState.CONNECTING)
    }
}
