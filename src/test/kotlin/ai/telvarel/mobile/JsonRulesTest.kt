/*
 * Pins the exact JSON written by the SDK's context types, and how RoomApiClient parses a
 * create-room response. Each check compares whole toString() output, so key order, left-out
 * optional keys and org.json's escaping of '/' as '\/' are all part of what is tested. Robolectric
 * supplies the Android org.json implementation these classes run against.
 */
package ai.telvarel.mobile

import app.room.IceServerConfig
import app.room.RoomApiClient
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonRulesTest {

    @Test
    fun contextUpdateWritesEveryArrayAndRoutesAsPaths() {
        // An empty update still writes all four arrays, each empty and in this key order.
        assertEquals(
            """{"intents":[],"intentStates":[],"intentPrompts":[],"routes":[]}""",
            ContextUpdate().toJson().toString(),
        )
        val update = ContextUpdate(
            intents = listOf(
                Intent("search"),
                Intent("order", "Order a drink", mapOf("size" to IntentParameterDefinition("string", "Cup size", listOf("S", "L"), false))),
            ),
            intentStates = listOf(IntentState("cart", "Items", listOf("tea")), IntentState("user", "Who", mapOf("id" to 7)), IntentState("count", "How many", 2)),
            intentPrompts = listOf(IntentPrompt("order", "Which size?"), IntentPrompt("search", "What?", "menu")),
            routes = listOf(FlutterRoute("/home", "Home")),
        )
        // Intent("search") writes only its name. State values keep their JSON kind: a list becomes
        // an array, a map an object and a number a number. Routes keep only their path, dropping
        // the name Home.
        assertEquals(
            """{"intents":[{"name":"search"},{"name":"order","description":"Order a drink","parameters":{"size":""" +
                """{"type":"string","description":"Cup size","options":["S","L"],"required":false}}}],""" +
                """"intentStates":[{"name":"cart","description":"Items","value":["tea"]},{"name":"user","description":"Who","value":{"id":7}},""" +
                """{"name":"count","description":"How many","value":2}],""" +
                """"intentPrompts":[{"intentId":"order","prompt":"Which size?"},{"intentId":"search","prompt":"What?","context":"menu"}],""" +
                """"routes":["\/home"]}""",
            update.toJson().toString(),
        )
    }

    @Test
    fun optionalFieldsAreLeftOutWhenUnset() {
        // Leaving options unset omits the key entirely, while an empty list writes [].
        assertEquals("""{"type":"int","description":"n"}""", IntentParameterDefinition("int", "n").toJson().toString())
        assertEquals("""{"type":"int","description":"n","options":[]}""", IntentParameterDefinition("int", "n", emptyList()).toJson().toString())
        // A route serialized on its own writes path and name, unlike inside ContextUpdate, where
        // only the path string appears.
        assertEquals("""{"path":"\/a"}""", FlutterRoute("/a").toJson().toString())
        assertEquals("""{"path":"\/a","name":"A"}""", FlutterRoute("/a", "A").toJson().toString())
    }

    @Test
    fun createRoomResponsesAreParsed() {
        val client = RoomApiClient()
        // id is required: a response without it throws JSONException.
        assertThrows(JSONException::class.java) { client.parseCreateRoomResponse(JSONObject("""{"iceServers":[]}""")) }
        val bare = client.parseCreateRoomResponse(JSONObject("""{"id":"r1","iceServers":[]}"""))
        assertEquals("r1", bare.id)
        // An empty iceServers array parses to null, not to an empty list.
        assertNull(bare.iceServers)
        assertNull(bare.audioWelcomeUrl)
        val full = client.parseCreateRoomResponse(
            JSONObject("""{"id":"r2","audioWelcomeUrl":"http://w/a.wav","iceServers":[{"urls":["turn:t"],"username":"u","credential":"c"},{"urls":["stun:s"]}]}"""),
        )
        assertEquals("http://w/a.wav", full.audioWelcomeUrl)
        // A server entry without username or credential gets null for each.
        assertEquals(listOf(IceServerConfig(listOf("turn:t"), "u", "c"), IceServerConfig(listOf("stun:s"), null, null)), full.iceServers)
    }
}
