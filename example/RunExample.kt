/*
 * Drives the example app headlessly: example.* system properties become extras, the loop acts as
 * the user who answers the permission dialog, and status changes go to standard output. Background
 * work runs in real time while the paused main looper only runs what is idled. So every pass both
 * sleeps and idles the looper 20 ms, letting posted UI work keep pace. After the loop, a final
 * second of looper time lets the end of the chat settle before the result line is printed.
 */
package example

import ai.telvarel.mobile.R
import ai.telvarel.mobile.Telvarel
import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The Android host of the example: Robolectric runs ExampleActivity against the servers of
 * stubs/run, grants the microphone when the SDK asks, and prints the overlay's status as it changes
 * until the chat ends or example.seconds pass, when it ends the chat itself.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    /**
     * Returns example.<name>, or the default when that property is unset. For example,
     * -Dexample.seconds=60 gives a 60 second limit.
     */
    private fun setting(name: String, default: String) = System.getProperty("example.$name") ?: default

    @Test
    fun run() {
        // Registers 2000 ms of media info for the welcome audio URL, without which
        // ShadowMediaPlayer cannot prepare that source. The URL has to match the one the agent
        // sends, which example.welcomeUrl can change.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(setting("welcomeUrl", "http://localhost/welcome.wav")), ShadowMediaPlayer.MediaInfo(2000, 0))
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        // Only properties that are set become extras, so ExampleActivity falls back to its own
        // default for the rest.
        for (name in listOf("key", "natsUrl", "natsUser", "roomApiUrl", "clientType")) {
            System.getProperty("example.$name")?.let { intent.putExtra(name, it) }
        }
        // setup() drives the activity through onCreate, so the chat has been started and its
        // overlay attached by the time get() returns.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val overlay = activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("telvarel_voice_chat_overlay")
        val status = overlay.findViewById<TextView>(R.id.telvarel_voice_status_text)
        // shown holds the last printed text, so the watcher below prints a status only when it
        // actually differs.
        var shown = status.text.toString().also { println("overlay: $it") }
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != shown) println("overlay: $s")
                shown = s.toString()
            }
        })

        val end = System.currentTimeMillis() + setting("seconds", "20").toLong() * 1000
        // lastRequestedPermission stays set after the request is answered, so this flag limits the
        // grant and the result to a single delivery.
        var answered = false
        while (Telvarel.isVoiceChatActive() && System.currentTimeMillis() < end) {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && !answered) {
                println("host: microphone granted")
                // The shadow application records the grant before the result is delivered, so a
                // permission check made on the answer sees it as held.
                shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
                answered = true
            }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        // Reaching here with the chat still active means the deadline ended the loop.
        if (Telvarel.isVoiceChatActive()) {
            println("host: time is up, ending the chat")
            Telvarel.endVoiceChat()
        }
        // One more second of looper time lets the work posted by the end run, such as detaching
        // the overlay; overlay.parent is null once it is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("chat ended: active=${Telvarel.isVoiceChatActive()}, overlay shown=${overlay.parent != null}")
    }
}
