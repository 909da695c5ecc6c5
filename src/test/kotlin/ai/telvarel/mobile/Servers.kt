/*
 * Shared test plumbing: a real NATS server process and one agent, both started lazily and reused
 * by every test class in the JVM. There are also helpers that step Robolectric's main looper
 * alongside real time. The base class resets the SDK's static state before each test and ends any
 * chat after it. Tests act only through Telvarel's public calls and observe the overlay's status
 * text and the agent's record of client messages, which are matched by subjects ending in
 * .client.<event>.
 */
package ai.telvarel.mobile

import agent.AgentStandIn
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val NATS_USER = "telvarel"
const val KEY = "test-key"
const val WELCOME_URL = "http://localhost/welcome.wav"

/** A nats-server of Debian's on a free port of this machine, with the user the SDK sends. */
class NatsServer {
    /**
     * Binding port 0 and closing the socket gives a port that is free at that moment.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "nats://127.0.0.1:$port"
    /**
     * User and password are both NATS_USER. Output goes to target/nats-<port>.log, and nats-server
     * must be on the PATH.
     */
    private val process = ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", "$port", "--user", NATS_USER, "--pass", NATS_USER)
        .redirectErrorStream(true).redirectOutput(File("target/nats-$port.log")).start()

    init {
        // The hook destroys the process when the JVM exits, so the server does not outlive the
        // tests.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        // Polls a TCP connect every 50 ms. If the port never accepts within 10 s, check throws
        // IllegalStateException.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "nats-server did not start" }
            Thread.sleep(50)
        }
    }

    fun stop() = process.destroy()
}

object Shared {
    val nats by lazy { NatsServer() }
    /**
     * Touching agent first starts the NATS server it connects to. Only KEY is accepted, which is
     * why other keys fail to connect.
     */
    val agent by lazy { AgentStandIn(nats.url, NATS_USER, setOf(KEY), welcomeUrl = WELCOME_URL).start() }
}

/** Runs the main looper in step with real time until the condition holds. */
fun waitFor(what: String, seconds: Long = 15, condition: () -> Boolean) {
    // The condition is tested before the deadline, so one already true returns without stepping.
    // Each pass sleeps 20 ms of real time for background threads, then idles 20 ms of looper time
    // for posted main-thread work.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/**
 * Bounded by waitFor's 15 second default, so pause(20000) fails at about 15 s with a timeout.
 */
fun pause(millis: Long) {
    val end = System.currentTimeMillis() + millis
    waitFor("$millis ms") { System.currentTimeMillis() > end }
}

abstract class SessionTestBase {
    lateinit var application: Application
    lateinit var activity: Activity
    val statuses = CopyOnWriteArrayList<String>()
    open val agent: AgentStandIn get() = Shared.agent
    open val nats: NatsServer get() = Shared.nats

    @Before
    fun resetSdk() {
        // Nulls Telvarel's static fields by reflection, so each test starts uninitialized with no
        // held update or callback. A renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        for (name in listOf("instance", "pendingContextUpdate", "eventCallback")) {
            Telvarel::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        application = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The agent is shared across tests, so its record is cleared to hold only this test's
        // messages.
        agent.received.clear()
    }

    @After
    fun endSession() {
        // getInstance throws before initialize, so only tests that initialized the SDK end a chat
        // here.
        if (runCatching { Telvarel.getInstance() }.isSuccess) Telvarel.endVoiceChat()
    }

    fun config() = VoiceChatConfig(natsUrl = nats.url, natsUser = NATS_USER, roomApiUrl = agent.roomApiUrl)

    fun grantMicrophone() = shadowOf(application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)

    /**
     * Returns null once the overlay is detached, which tests use to wait for its removal.
     */
    fun overlay(): View? = activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag("telvarel_voice_chat_overlay")

    /** Starts a chat and records every text the overlay's status shows from then on. */
    fun start(type: ClientType = ClientType.Native, key: String = KEY) {
        Telvarel.initialize(key, application, type)
        Telvarel.startVoiceChat(activity, config())
        // The !! relies on startVoiceChat attaching the overlay synchronously. Texts shown before
        // the watcher is added are not in statuses.
        overlay()!!.findViewById<TextView>(R.id.telvarel_voice_status_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                statuses.add(s.toString())
            }
        })
    }

    fun status(): String? = overlay()?.findViewById<TextView>(R.id.telvarel_voice_status_text)?.text?.toString()

    /**
     * Each record pairs a subject with a body; this keeps the bodies of the given client event,
     * oldest first.
     */
    fun received(event: String) = agent.received.filter { it.first.endsWith(".client.$event") }.map { it.second }

    fun awaitReceived(event: String, count: Int = 1): List<String> {
        waitFor("$count × $event") { received(event).size >= count }
        // Returns every matching body, which may be more than count.
        return received(event)
    }
}

/** Has the agent stand-in send an event to the SDK's room, as the agent would. */
fun SessionTestBase.sendAgentEvent(event: String, body: String) {
    // The room id is the second dot-separated part of the last subject recorded, for example r1 in
    // p.r1.client.x, so the SDK must already have sent at least one message.
    val roomId = agent.received.last().first.split(".")[1]
    val connection = java.net.URL("${agent.roomApiUrl}/rooms/$roomId/events/$event").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toByteArray()) }
    // Any status other than 200 makes check throw IllegalStateException.
    check(connection.responseCode == 200) { "event not sent: ${connection.responseCode}" }
}
