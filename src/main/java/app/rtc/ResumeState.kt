/*
 * Resumes by asking the controller for its remote tracks.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ResumeState(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.requestRemoteTracks()
    }
}
