/*
 * Asks for the record-audio permission from the overlay activity, first marking the overlay with a
 * permission-required error.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import android.Manifest

internal class RequestMicPermission(
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        controller.updateOverlayStatus(
            "Microphone permission required",
            ConnectionState.ERROR
        )

        // If the reference is unset or already cleared, only the error status is shown and no
        // request is made.
        val activity = controller.overlayActivityRef?.get()
        if (activity != null) {
            // When Android wants a rationale, the text points to settings instead of prompting
            // again.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                controller.updateOverlayStatus(
                    "Please enable microphone in settings",
                    ConnectionState.ERROR
                )
            } else {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    1001
                )
            }
        }
    }
}
