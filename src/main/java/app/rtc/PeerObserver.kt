/*
 * Feeds PeerConnection events into a WebRtcManager session and changes that session's shared
 * lists. Each non-null ICE candidate goes to the session's onIceCandidate callback. Each remote
 * track, whether reported by onAddTrack or onTrack, is appended to audioTracks, and onTrack also
 * reports the transceiver through onRemoteTrack. When ICE reaches CONNECTED, localTracks is
 * rebuilt from the connection's transceivers and then onReady runs. All the other callbacks only
 * log. A session callback that is null is skipped through ?.invoke.
 */
package app.rtc

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * Handles PeerConnection lifecycle events (ICE, streams, etc.) for a session.
 */
class PeerObserver(private val session: WebRtcManager) : PeerConnection.Observer {
    /**
     * Null candidates are skipped; each non-null one is handed to onIceCandidate as it arrives.
     */
    override fun onIceCandidate(candidate: IceCandidate?) {
        if (candidate != null) {
            Logger.debug(WebRtcManager.logger, "New ICE candidate: ${candidate.sdp}")
            session.onIceCandidate?.invoke(candidate)
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        Logger.debug(WebRtcManager.logger, "ICE candidates removed")
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        Logger.debug(WebRtcManager.logger, "Signaling state changed: $state")
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        Logger.debug(WebRtcManager.logger, "ICE connection state: $state")

        // Only CONNECTED does any work here. COMPLETED, DISCONNECTED, FAILED and the other states
        // are only logged.
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            android.util.Log.d(WebRtcManager.logger.tag, "WebRTC connection established")

            // Transceivers whose mid is null are dropped. Each remaining one becomes a local
            // TrackObject keyed by its mid and named by its sender's track id, or "audio" when the
            // sender has no track. If peerConnection is null, the list is empty.
            val localTracks = session.peerConnection?.transceivers
                ?.filter { it.mid != null }
                ?.map {
                    TrackObject(it.mid, it.sender?.track()?.id() ?: "audio")
                } ?: emptyList()

            // Clearing before adding replaces the list rather than growing it, so CONNECTED firing
            // again leaves only the current transceivers.
            session.localTracks.clear()
            session.localTracks.addAll(localTracks)

            // onReady runs after localTracks is filled, so the listener can read it.
            session.onReady?.invoke()
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Logger.debug(WebRtcManager.logger, "ICE connection receiving change: $receiving")
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        Logger.debug(WebRtcManager.logger, "ICE gathering state: $state")
    }

    override fun onAddStream(stream: MediaStream?) {
        Logger.debug(WebRtcManager.logger, "Stream added: ${stream?.id}")
    }

    override fun onRemoveStream(stream: MediaStream?) {
        Logger.debug(WebRtcManager.logger, "Stream removed: ${stream?.id}")
    }

    override fun onDataChannel(channel: DataChannel?) {
        Logger.debug(WebRtcManager.logger, "Data channel created: ${channel?.label()}")
    }

    override fun onRenegotiationNeeded() {
        Logger.debug(WebRtcManager.logger, "Renegotiation needed")
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        Logger.debug(WebRtcManager.logger, "Track added - receiver: ${receiver?.track()?.id()}")
        // Receivers that have no track are ignored.
        val track = receiver?.track()
        if (track != null) {
            session.audioTracks.add(track)
        }
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        Logger.debug(WebRtcManager.logger, "Track event - transceiver: ${transceiver?.mid}")

        if (transceiver != null) {
            // The transceiver is reported before its track is checked, so onRemoteTrack also fires
            // for a receiver that has no track.
            session.onRemoteTrack?.invoke(transceiver)

            val track = transceiver.receiver?.track()
            if (track != null) {
                // onTrack and onAddTrack can both fire for the same track, so audioTracks may
                // hold it twice.
                session.audioTracks.add(track)
            }
        }
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        Logger.debug(WebRtcManager.logger, "Connection state changed: $state")
    }
}
