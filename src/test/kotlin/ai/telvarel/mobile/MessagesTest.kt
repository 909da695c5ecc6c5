/*
 * Checks messages in both directions over a live session: context updates, Flutter screen context
 * and tool results going out, and agent tool uses coming in. Each test starts from the SDK reset
 * done in SessionTestBase, reaches "Speaking..." through connect, and reads by event name what the
 * agent recorded. callback turns every call into a string in a thread-safe list, so tests can read
 * it while calls are being added and assert both order and count.
 */
package ai.telvarel.mobile

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest : SessionTestBase() {
    private val calls = CopyOnWriteArrayList<String>()
    private val callback = object : TelvarelEventCallback {
        override fun onNavigateRequested(url: String) {
            calls.add("navigate $url")
        }

        override fun onIntent(id: String, parameters: JSONObject) {
            calls.add("intent $id $parameters")
        }
    }

    /**
     * Each test passes a different intent name, so the agent's copy shows which update it
     * received.
     */
    private fun update(name: String) = ContextUpdate(
        intents = listOf(Intent(name)),
        routes = listOf(FlutterRoute("/home", "Home")),
    )

    /**
     * The microphone is granted before start, so no permission request interrupts the connection.
     */
    private fun connect(type: ClientType = ClientType.Native) {
        grantMicrophone()
        start(type)
        waitFor("Speaking") { status() == "Speaking..." }
    }

    @Test
    fun intentsHeldBeforeTheManagerAreSentOnceConnectedAndOnlyOnce() {
        // The update is made before any session exists. single() then proves it is sent exactly
        // once after connecting.
        Telvarel.initialize(KEY, application)
        Telvarel.updateIntents(update("early"))
        connect()
        val first = JSONObject(awaitReceived("context.updated").single())
        assertEquals("early", first.getJSONArray("intents").getJSONObject(0).getString("name"))
        assertEquals("/home", first.getJSONArray("routes").getString(0))

        // During a session, a new update is sent straight away, giving the second context.updated.
        Telvarel.updateIntents(update("during"))
        assertTrue(awaitReceived("context.updated", 2)[1].contains("\"during\""))

        // Restarting must not send the held update again: once the second session has
        // renegotiated, the count is still two.
        Telvarel.endVoiceChat()
        Telvarel.startVoiceChat(activity, config())
        waitFor("second session") { received("webrtc.session_renegotiated").size == 2 }
        assertEquals(2, received("context.updated").size)
    }

    @Test
    fun intentsHeldBeforeTheRoomAreSentOnceConnectedTheControllersFirst() {
        Telvarel.initialize(KEY, application)
        Telvarel.updateIntents(update("before manager"))
        start()
        Telvarel.updateIntents(update("before room"))
        grantMicrophone()
        // 1001 is the request code the SDK uses, and 0 is PackageManager.PERMISSION_GRANTED.
        Telvarel.onPermissionResult(1001, arrayOf(android.Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        waitFor("Speaking") { status() == "Speaking..." }
        // Of the two updates made before connecting, only the later one reaches the agent, and
        // only once.
        val sent = awaitReceived("context.updated")
        assertEquals(1, sent.size)
        assertTrue(sent[0].contains("\"before room\""))
    }

    @Test
    fun flutterScreenContextAndToolResultsReachTheAgent() {
        connect(ClientType.Flutter)
        // A Flutter client has no native screen scanner; its screen context comes from the app
        // through updateFlutterScreenContext.
        assertNull(Telvarel.getInstance().voiceChat(application).screenScanner)
        Telvarel.updateFlutterScreenContext(mapOf("screen" to mapOf("route" to "/cart"), "elementCount" to 3))
        // The map passed in reaches the agent with source set to flutter.
        val page = JSONObject(awaitReceived("page.metadata_updated").single())
        assertEquals("flutter", page.getString("source"))
        assertEquals("/cart", page.getJSONObject("screen").getString("route"))
        assertEquals(3, page.getInt("elementCount"))

        // A null id is sent as an empty string, as the expected JSON shows.
        Telvarel.sendToolResult("lookup", null, "42")
        val result = JSONObject(awaitReceived("tool.result.sent").single()).getJSONArray("toolUseResult").getJSONObject(0)
        assertEquals("""{"id":"","name":"lookup","content":"42"}""", result.toString())
    }

    @Test
    fun agentToolUsesReachTheFlutterAppAndEndTheConversation() {
        Telvarel.setEventCallback(callback)
        connect(ClientType.Flutter)
        // A toolUse that is the string "null", a body that is not JSON and a JSON null toolUse
        // each give no callback, as the exact list below proves.
        sendAgentEvent("voice_message.sent", """{"toolUse":"null"}""")
        sendAgentEvent("voice_message.sent", """not json""")
        sendAgentEvent("voice_message.sent", """{"toolUse":null}""")
        // Tool uses are delivered in array order; a name other than navigate goes to onIntent with
        // its input.
        sendAgentEvent("voice_message.sent", """{"toolUse":[{"name":"navigate","input":{"url":"/orders"}},{"name":"order","input":{"item":"tea"}}]}""")
        // Streamed text events carry tool uses too.
        sendAgentEvent("text_streaming.sent", """{"message":"Hi","toolUse":[{"name":"navigate","input":{"url":"/home"}}]}""")
        waitFor("callbacks") { calls.size == 3 }
        assertEquals(listOf("navigate /orders", """intent order {"item":"tea"}""", "navigate /home"), calls)

        // With the callback cleared, navigate to /gone is dropped, but end_conversation still
        // closes the room and removes the overlay.
        Telvarel.setEventCallback(null)
        sendAgentEvent("voice_message.sent", """{"toolUse":[{"name":"navigate","input":{"url":"/gone"}},{"name":"end_conversation"}]}""")
        waitFor("room closed") { received("room.closed").isNotEmpty() }
        waitFor("overlay removed") { overlay() == null }
        assertFalse(Telvarel.isVoiceChatActive())
        assertEquals(3, calls.size)
    }

    @Test
    fun agentNavigationAndIntentsAreNotPassedToANativeApp() {
        Telvarel.setEventCallback(callback)
        connect()
        // For a Native client, neither navigation nor intents reach the callback even when one is
        // set, while end_conversation still closes the room.
        sendAgentEvent("voice_message.sent", """{"toolUse":[{"name":"navigate","input":{"url":"/orders"}},{"name":"order","input":{}},{"name":"end_conversation"}]}""")
        waitFor("room closed") { received("room.closed").isNotEmpty() }
        assertTrue(calls.isEmpty())
    }
}
