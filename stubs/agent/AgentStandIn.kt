/*
 * Stand-in for the Room API and the AI voice agent, which are the product's own service and can't
 * be had here. It creates rooms over HTTP for the public keys in its settings, answers the SDK's
 * NATS requests with SDP made by the org.webrtc stand-in, prints every message it gets (gzip
 * payloads unpacked), and sends agent events on request.
 */
package agent

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.nats.client.Connection
import io.nats.client.Message
import io.nats.client.Nats
import io.nats.client.Options
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AgentStandIn(
    private val natsUrl: String,
    private val natsUser: String,
    private val publicKeys: Set<String>,
    private val iceUrl: String = "stun:127.0.0.1:3478",
    private val welcomeUrl: String? = null,
) {
    /** Each message the SDK sent: its subject and its payload as text. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()
    private val rooms = ConcurrentHashMap<String, PeerConnection>()
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private lateinit var http: HttpServer
    private lateinit var nats: Connection

    val roomApiUrl get() = "http://127.0.0.1:${http.address.port}"

    fun start(httpPort: Int = 0): AgentStandIn {
        nats = Nats.connect(Options.Builder().server(natsUrl).userInfo(natsUser, natsUser).build())
        nats.createDispatcher { onClientMessage(it) }.subscribe("messages.*.client.>")
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        http.createContext("/rooms.v1.RoomService/CreateRoom") { createRoom(it) }
        http.createContext("/rooms/") { sendEvent(it) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        nats.close()
    }

    private fun createRoom(exchange: HttpExchange) {
        val key = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("publicKey")
        if (key !in publicKeys) {
            return respond(exchange, 401, JSONObject().put("error", "unknown public key"))
        }
        val id = UUID.randomUUID().toString()
        rooms[id] = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {})
        val body = JSONObject()
            .put("id", id)
            .put("iceServers", JSONArray().put(JSONObject().put("urls", JSONArray().put(iceUrl))))
        welcomeUrl?.let { body.put("audioWelcomeUrl", it) }
        println("room created: $id")
        respond(exchange, 200, body)
    }

    /** POST /rooms/<id>/events/<event> with a JSON body goes out on messages.<id>.server.<event>. */
    private fun sendEvent(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split("/")
        if (exchange.requestMethod != "POST" || parts.size != 5 || parts[3] != "events") {
            return respond(exchange, 404, JSONObject().put("error", "POST /rooms/<id>/events/<event>"))
        }
        val subject = "messages.${parts[2]}.server.${parts[4]}"
        nats.publish(subject, exchange.requestBody.readBytes())
        nats.flush(java.time.Duration.ofSeconds(2))
        println("sent: $subject")
        respond(exchange, 200, JSONObject().put("subject", subject))
    }

    private fun respond(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun onClientMessage(message: Message) {
        val data = message.data ?: ByteArray(0)
        val gzip = data.size > 2 && data[0] == 0x1f.toByte() && data[1] == 0x8b.toByte()
        val text = if (gzip) GZIPInputStream(ByteArrayInputStream(data)).readBytes().decodeToString() else data.decodeToString()
        println("${message.subject} $text")
        received.add(message.subject to text)
        val replyTo = message.replyTo ?: return
        val parts = message.subject.split(".")
        val reply = try {
            answer(parts[1], parts.drop(3).joinToString("."), text)
        } catch (e: Exception) {
            JSONObject().put("error", e.toString())
        }
        nats.publish(replyTo, reply.toString().toByteArray())
    }

    private fun answer(roomId: String, event: String, text: String): JSONObject {
        val pc = rooms[roomId] ?: return JSONObject().put("error", "unknown room")
        return when (event) {
            "webrtc.initiated" -> {
                pc.setRemoteDescription(observer, sdp(JSONObject(text)))
                JSONObject().put("sdp", pc.make(SessionDescription.Type.ANSWER).description)
            }
            "webrtc.track_added" -> {
                val request = JSONObject(text)
                val remote = request.getJSONArray("tracks").getJSONObject(0).optString("location") == "remote"
                if (remote) {
                    // The agent's audio goes to the client in a new section of a fresh offer.
                    val track = factory.createAudioTrack("agent_audio", factory.createAudioSource(MediaConstraints()))
                    pc.addTransceiver(track, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY))
                    tracksResponse(pc.make(SessionDescription.Type.OFFER)).apply {
                        getJSONObject("tracksResponse").put("requiresImmediateRenegotiation", true)
                    }
                } else {
                    pc.setRemoteDescription(observer, sdp(request.getJSONObject("sessionDescription")))
                    tracksResponse(pc.make(SessionDescription.Type.ANSWER))
                }
            }
            "webrtc.session_renegotiated" -> {
                pc.setRemoteDescription(observer, sdp(JSONObject(text)))
                JSONObject().put("ok", true)
            }
            "room.closed" -> {
                rooms.remove(roomId)?.dispose()
                JSONObject().put("ok", true)
            }
            else -> JSONObject().put("ok", true)
        }
    }

    private fun sdp(json: JSONObject) =
        SessionDescription(SessionDescription.Type.fromCanonicalForm(json.getString("type")), json.getString("sdp"))

    private fun tracksResponse(description: SessionDescription) = JSONObject().put(
        "tracksResponse",
        JSONObject().put(
            "sessionDescription",
            JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description),
        ),
    )

    /** The stand-in engine answers its observers at once, so the created description is at hand. */
    private fun PeerConnection.make(type: SessionDescription.Type): SessionDescription {
        var made: SessionDescription? = null
        val collector = object : SdpObserver by observer {
            override fun onCreateSuccess(sdp: SessionDescription) {
                made = sdp
            }
        }
        if (type == SessionDescription.Type.OFFER) createOffer(collector, MediaConstraints()) else createAnswer(collector, MediaConstraints())
        val description = made ?: error("no $type could be made")
        setLocalDescription(observer, description)
        return description
    }

    private val observer = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) = error(error)
        override fun onSetFailure(error: String) = error(error)
    }
}

/** Settings come from the environment: NATS_URL, NATS_USER, PUBLIC_KEYS, HTTP_PORT, ICE_URL, WELCOME_URL. */
fun main() {
    val env = System.getenv()
    val agent = AgentStandIn(
        natsUrl = env["NATS_URL"] ?: "nats://127.0.0.1:4222",
        natsUser = env["NATS_USER"] ?: "telvarel",
        publicKeys = (env["PUBLIC_KEYS"] ?: "demo-key").split(",").toSet(),
        iceUrl = env["ICE_URL"] ?: "stun:127.0.0.1:3478",
        welcomeUrl = env["WELCOME_URL"],
    ).start(env["HTTP_PORT"]?.toInt() ?: 8090)
    println("Room API and agent stand-in: ${agent.roomApiUrl}")
    Thread.currentThread().join()
}
