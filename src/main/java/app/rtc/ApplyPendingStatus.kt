package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ApplyPendingStatus(
    private val manager: VoiceChatController
) {
    suspend operator fun invoke() {
        // Each pending value is applied only if an overlay view exists, but both are cleared
        // regardless, so values are lost when there is no view.
        manager.pendingState?.let { state ->
            manager.overlayView?.setState(state)
        }
        manager.pendingStatus?.let { status ->
            manager.overlayView?.updateStatus(status)
        }
        manager.pendingState = null
        manager.pendingStatus = null
    }
}
