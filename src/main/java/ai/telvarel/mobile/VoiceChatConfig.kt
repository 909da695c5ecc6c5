package ai.telvarel.mobile

import org.webrtc.PeerConnection

/**
 * Defaults target a development NATS endpoint and Room API; a null iceServers leaves server selection to the
 * consumer.
 */
data class VoiceChatConfig(
    val natsUrl: String = "wss://nats.example:443",
    val natsUser: String = "dev_ws",
    val roomApiUrl: String = "https://dev-api.roomservice.example",
    val iceServers: List<PeerConnection.IceServer>? = null,
    val enableVideo: Boolean = false,
    val enableEchoCancellation: Boolean = true,
    val enableNoiseSuppression: Boolean = true,
    val enableAutoGainControl: Boolean = true,
    val enableScreenScanning: Boolean = true
)
