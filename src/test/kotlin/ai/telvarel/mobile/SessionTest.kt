/*
 * Runs whole voice sessions against the real NATS server and agent: a full session from start to
 * "Speaking..." to end, then a restart; a refused key; and the microphone permission flow.
 * Assertions read three effects: the overlay's status texts, the AudioManager mode, and the client
 * events the agent recorded, including the SDP direction of the two WebRTC offers.
 */
package ai.telvarel.mobile

import android.media.AudioManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SessionTest : SessionTestBase() {

    @Test
    fun sessionReachesSpeakingAndEndsCleanly() {
        // This runs before initialize; the reset in @Before guarantees no instance is left from an
        // earlier test.
        val error = runCatching { Telvarel.getInstance() }.exceptionOrNull()
        assertEquals("Telvarel SDK not initialized. Call Telvarel.initialize(publicKey) first.", error?.message)
        // 3000 ms of media info for the welcome URL lets playback be prepared and reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WELCOME_URL), ShadowMediaPlayer.MediaInfo(3000, 0))
        grantMicrophone()
        val audio = application.getSystemService(AudioManager::class.java)
        start()
        // The communication mode is set as soon as startVoiceChat returns, before any connection.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        waitFor("Speaking") { status() == "Speaking..." }
        // indexOf gives -1 for a missing text, so the range check needs Connected present and
        // shown before Speaking....
        assertTrue(statuses.toString(), statuses.indexOf("Connected") in 0 until statuses.indexOf("Speaking..."))
        assertTrue(Telvarel.isVoiceChatActive())
        val manager = Telvarel.getInstance().voiceChat(application)
        // voiceChat returns the same manager whether or not an activity is passed.
        assertSame(manager, Telvarel.getInstance().voiceChat(application, activity))
        assertNotNull(Telvarel.getInstance().rooms())
        waitFor("welcome audio") { manager.controller!!.player.player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }

        // The first offer only sends audio, and the renegotiation only receives it; tracks are
        // added local first, then remote.
        assertTrue(JSONObject(received("webrtc.initiated").single()).getString("sdp").contains("a=sendonly"))
        val tracks = received("webrtc.track_added").map { JSONObject(it).getJSONArray("tracks").getJSONObject(0).getString("location") }
        assertEquals(listOf("local", "remote"), tracks)
        assertTrue(JSONObject(received("webrtc.session_renegotiated").single()).getString("sdp").contains("a=recvonly"))

        Telvarel.endVoiceChat()
        // Ending sends room.closed with body close and restores MODE_NORMAL before endVoiceChat
        // returns; only the overlay's removal needs the looper.
        assertEquals(listOf("close"), received("room.closed"))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(Telvarel.isVoiceChatActive())
        waitFor("overlay removed") { overlay() == null }

        // A new start works after an end, and the overlay's end button ends it.
        Telvarel.startVoiceChat(activity, config())
        waitFor("second session") { status() == "Speaking..." }
        // The counts include the first session, since the agent's record is cleared only before
        // each test.
        assertEquals(2, received("webrtc.initiated").size)
        overlay()!!.findViewById<android.view.View>(R.id.telvarel_voice_end_button).performClick()
        assertEquals(2, awaitReceived("room.closed", 2).size)
        waitFor("overlay removed again") { overlay() == null }
        assertFalse(Telvarel.isVoiceChatActive())
    }

    @Test
    fun refusedKeyShowsFailedToConnect() {
        grantMicrophone()
        start(key = "unknown-key")
        waitFor("failure") { status() == "Failed to connect" }
        // A refused key stops the session before any WebRTC offer.
        assertTrue(received("webrtc.initiated").isEmpty())
    }

    @Test
    fun microphonePermissionIsAskedAndItsAnswerFollowed() {
        start()
        val request = shadowOf(activity).lastRequestedPermission
        // Without a grant, start asks for RECORD_AUDIO alone, using request code 1001.
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        waitFor("request shown") { status() == "Requesting microphone permission..." }

        // -1 is PackageManager.PERMISSION_DENIED: a denial shows its status and sends no offer.
        Telvarel.onPermissionResult(1001, request.requestedPermissions, intArrayOf(-1))
        waitFor("denial shown") { status() == "Microphone permission denied" }
        assertTrue(received("webrtc.initiated").isEmpty())

        grantMicrophone()
        // A later granted answer still connects the same chat, passing through Connecting....
        Telvarel.onPermissionResult(1001, request.requestedPermissions, intArrayOf(0))
        waitFor("connected after grant") { status() == "Speaking..." }
        assertTrue(statuses.contains("Connecting..."))
    }
}
