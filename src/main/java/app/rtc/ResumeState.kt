package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ResumeState(
    private val manager: VoiceChatController
) {
    suspend operator fun invoke() {
        // Resuming only requests remote tracks again.
        manager.requestRemoteTracks()
    }
}
