/*
 * Holds at most one MediaPlayer for the package's playback code. stop() halts it only while it is
 * playing, but its finally block always calls release(). release() frees the player and sets the
 * field to null, so the next PlayAudioUrl starts with no player.
 */
package app.rtc

import android.media.MediaPlayer
import android.util.Log

class AudioPlayer {
    companion object {
        val logger = LoggerFactory.create("AudioPlayer")
    }

    var player: MediaPlayer? = null

    fun stop() {
        try {
            player?.apply {
                if (isPlaying) {
                    stop()
                    Logger.info(logger, "Audio playback stopped")
                }
            }
        } catch (e: IllegalStateException) {
            Log.e(logger.tag, "Error stopping audio playback", e)
        } finally {
            // This runs even when the player was not playing or stop() threw, so the player is
            // always released and cleared after stop().
            release()
        }
    }

    fun release() {
        try {
            player?.release()
            player = null

            Logger.debug(logger, "MediaPlayer released")
        } catch (e: Exception) {
            Log.e(logger.tag, "Error releasing MediaPlayer", e)
        }
    }
}
