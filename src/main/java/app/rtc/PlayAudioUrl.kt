/*
 * Plays audio from a URL through a new MediaPlayer kept in the shared AudioPlayer. invoke() first
 * releases any earlier player. It then sets speech and voice-communication attributes, registers
 * listeners and calls prepareAsync, and returns before playback begins. The prepared listener
 * starts playback, and the completion and error listeners release the player. During setup, an
 * IOException, IllegalArgumentException, SecurityException or IllegalStateException is logged, the
 * player is released through AudioPlayer, and the exception is rethrown to the caller.
 */
package app.rtc

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

class PlayAudioUrl(private val url: String, private val audioPlayer: AudioPlayer) {

    companion object {
        /**
         * Each listener passes the player it captured as this, plus the mp from the callback.
         * These helpers act only on the captured player.
         */
        private fun onPlaybackPrepared(player: MediaPlayer, mp: MediaPlayer) {
            Logger.info(AudioPlayer.logger, "Audio prepared, starting playback")
            player.start()
        }

        private fun onPlaybackCompleted(player: MediaPlayer, mp: MediaPlayer) {
            Logger.info(AudioPlayer.logger, "Audio playback completed")
            player.release()
        }

        private fun onPlaybackError(player: MediaPlayer, mp: MediaPlayer, what: Int, extra: Int): Boolean {
            Logger.error(
                AudioPlayer.logger,
                "MediaPlayer error: what=$what, extra=$extra"
            )
            player.release()
            return false
        }
    }

    suspend operator fun invoke() {
        Logger.info(AudioPlayer.logger, "Playing audio from URL: $url")

        try {
            // The earlier player is released before the field is replaced, so it is not left
            // running without a reference.
            audioPlayer.release()

            // Stored before setup, so a throw from the apply block leaves the new player for the
            // release in the catches below.
            MediaPlayer().also { audioPlayer.player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build()
                )

                setOnCompletionListener { mp ->
                    onPlaybackCompleted(this, mp)
                }

                setOnErrorListener { mp, what, extra ->
                    onPlaybackError(this, mp, what, extra)
                }

                setOnPreparedListener { mp ->
                    onPlaybackPrepared(this, mp)
                }

                setDataSource(url)
                // prepareAsync returns at once. Failures during the later preparation arrive
                // through the error listener, not through the catch blocks below.
                prepareAsync()
            }
        } catch (e: IOException) {
            Log.e(AudioPlayer.logger.tag, "Failed to play audio from URL", e)
            audioPlayer.release()
            // Rethrowing after cleanup lets the caller see why playback did not start.
            throw e
        } catch (e: IllegalArgumentException) {
            Log.e(AudioPlayer.logger.tag, "Invalid URL for audio playback", e)
            audioPlayer.release()
            throw e
        } catch (e: SecurityException) {
            Log.e(AudioPlayer.logger.tag, "Security exception playing audio", e)
            audioPlayer.release()
            throw e
        } catch (e: IllegalStateException) {
            Log.e(AudioPlayer.logger.tag, "MediaPlayer in illegal state", e)
            audioPlayer.release()
            throw e
        }
    }
}
