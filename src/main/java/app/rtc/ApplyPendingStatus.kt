/*
 * Copies the controller's held-back state and status onto the overlay view, if one exists.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController

internal class ApplyPendingStatus(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.pendingState?.let { state ->
            controller.overlayView?.setState(state)
        }
        controller.pendingStatus?.let { status ->
            controller.overlayView?.updateStatus(status)
        }
        // Cleared even when there is no overlay, so held values are dropped, not retried.
        controller.pendingState = null
        controller.pendingStatus = null
    }
}
