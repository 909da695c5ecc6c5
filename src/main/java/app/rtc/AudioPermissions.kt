/*
 * Checks whether the app currently holds the runtime permission to record audio.
 */
package app.rtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object AudioPermissions {
    fun hasAudioPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}
