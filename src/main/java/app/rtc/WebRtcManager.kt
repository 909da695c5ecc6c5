/*
 * Builds a WebRTC peer connection factory with a voice-oriented audio device module when
 * constructed. It then drives the SDP offer/answer exchange on the peer connection held in
 * peerConnection. The callback-based create calls become suspending calls through
 * SdpContinuationObserver, which resumes with the description or with null. Setting a local or
 * remote description is not awaited; SdpObserverAdapter only logs the outcome. peerConnection must
 * be assigned before the SDP methods are used, and close clears it, so afterwards those methods
 * log and return null.
 */
package app.rtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcManager(
    context: Context,
    iceServers: List<Any>,
    val onIceCandidate: ((IceCandidate) -> Unit)?,
    val onRemoteTrack: ((RtpTransceiver) -> Unit)?,
    val onReady: (() -> Unit)?,
) {
    companion object {
        /**
         * This logger is shared with the file-level observer and error-logger classes, which reach
         * it as WebRtcManager.logger.
         */
        val logger = LoggerFactory.create("WebRTCManager")
    }

    /**
     * Only close writes this field in this class. While it is null, createOffer, createAnswer and
     * setRemoteDescription log an error and return null, and findAudioMid returns null.
     */
    var peerConnection: PeerConnection? = null

    /**
     * A copy-on-write list lets logTrackStates and close iterate over it while another thread adds
     * tracks, without a ConcurrentModificationException.
     */
    private val remoteTracks = CopyOnWriteArrayList<MediaStreamTrack>()
    var localStream: MediaStream? = null
    var audioSource: AudioSource? = null
    var audioTrack: AudioTrack? = null
    var peerConnectionFactory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    val audioTracks = CopyOnWriteArrayList<Any>()
    val localTracks = CopyOnWriteArrayList<Any>()
    val transceivers = CopyOnWriteArrayList<Any>()

    init {
        val initOptions = PeerConnectionFactory.InitializationOptions
            .builder(context)
            .setEnableInternalTracer(true)
            .createInitializationOptions()
        // The global WebRTC initialization must run before the factory is built below.
        PeerConnectionFactory.initialize(initOptions)

        // This EGL context is shared by the video encoder and decoder factories and is released
        // last in close.
        eglBase = EglBase.create()

        // The audio device module uses hardware echo cancellation and noise suppression with mono
        // input and output. Record and playback errors are routed to the logger through the two
        // error callbacks.
        val adm = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setUseStereoInput(false)
            .setUseStereoOutput(false)
            .setAudioRecordErrorCallback(AudioRecordErrorLogger())
            .setAudioTrackErrorCallback(AudioTrackErrorLogger())
            .createAudioDeviceModule()
        // The module is kept so that close can release it after the factory that uses it has been
        // disposed.
        audioDeviceModule = adm

        // Both flags are false, so encryption and network monitoring stay enabled.
        val options = PeerConnectionFactory.Options().apply {
            disableEncryption = false
            disableNetworkMonitor = false
        }

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase?.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase?.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Writes id, kind, enabled flag and state for each remote track to the debug log. It writes
     * nothing when the list is empty.
     */
    fun logTrackStates() {
        for (track in remoteTracks) {
            Logger.debug(logger, "Track ${track.id()} - kind: ${track.kind()}, enabled: ${track.enabled()}, state: ${track.state()}")
        }
    }

    /**
     * Turns on the local audio track once it has been added to the peer connection.
     */
    fun startAudio() {
        // This does nothing when no local audio track has been assigned.
        audioTrack?.setEnabled(true)
        Logger.debug(logger, "Audio started: ${audioTrack?.id()}")
    }

    fun findAudioMid(): String? {
        // Picks the first transceiver whose sender track is audio. The result is null when there
        // is no peer connection, no such transceiver, or that transceiver has no mid yet.
        return peerConnection?.transceivers?.find { it.sender?.track()?.kind() == "audio" }?.mid
    }

    /**
     * Tears things down from consumers to producers: remote tracks, then the local audio source
     * and track, then the peer connection, then the factory, the audio device module and the EGL
     * context. A second call finds every field null and every list empty, and only logs.
     */
    fun close() {
        Logger.debug(logger, "Closing WebRTCManager")

        // Clean up remote tracks
        remoteTracks.forEach { track ->
            Logger.debug(logger, "Stopping track ${track.kind()}")
            // Each remote track is disabled before it is disposed. The list is cleared afterwards
            // so that logTrackStates never touches disposed tracks.
            track.setEnabled(false)
            track.dispose()
        }
        remoteTracks.clear()
        audioTracks.clear()

        // Clean up audio resources
        audioSource?.dispose()
        audioSource = null
        audioTrack?.dispose()
        audioTrack = null

        // Clean up peer connection
        peerConnection?.dispose()
        peerConnection = null

        // Clean up factory, audio device module and GL resources last
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        audioDeviceModule?.release()
        audioDeviceModule = null
        eglBase?.release()
        eglBase = null
        localTracks.clear()
        transceivers.clear()
        localStream = null
    }

    /**
     * Creates a WebRTC offer for initiating a call
     */
    suspend fun createOffer(): SessionDescription? {
        // Without a peer connection, nothing is created and no local description is set.
        val pc = peerConnection ?: run {
            logger.error("PeerConnection not initialized")
            return null
        }

        val constraints = MediaConstraints().apply {
            // Requiring audio reception means the offer asks for incoming audio even when no local
            // track has been added.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
        }

        // The coroutine suspends until the observer resumes it. A failed creation yields null,
        // which skips setting the local description. The description is set on the current
        // peerConnection field, so if close ran while the coroutine was suspended, nothing is set.
        return suspendCancellableCoroutine<SessionDescription?> { continuation ->
            createOfferWith(pc, constraints, SdpContinuationObserver(continuation))
        }?.also { offer ->
            peerConnection?.setLocalDescription(SdpObserverAdapter(), offer)
        }
    }

    /**
     * Creates an answer in response to an incoming offer
     */
    suspend fun createAnswer(offer: SessionDescription): SessionDescription? {
        val pc = peerConnection ?: run {
            logger.error("PeerConnection not initialized")
            return null
        }

        // Any exception in the steps below makes the method log and return null. That includes
        // cancellation of the suspended coroutine, because CancellationException is an Exception.
        return try {
            // First set the remote description from the offer
            pc.setRemoteDescription(SdpObserverAdapter(), offer)

            // Create answer constraints
            val constraints = MediaConstraints().apply {
                // Unlike createOffer, no DTLS-SRTP key agreement option is added here.
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            }

            // Create the answer
            suspendCancellableCoroutine<SessionDescription?> { continuation ->
                createAnswerWith(pc, constraints, SdpContinuationObserver(continuation))
            }?.also { answer ->
                // Set our local description to the answer we created
                peerConnection?.setLocalDescription(SdpObserverAdapter(), answer)
            }
        } catch (e: Exception) {
            logger.error("Error creating answer", e)
            null
        }
    }

    /**
     * Sets remote description from SDP answer/offer
     */
    suspend fun setRemoteDescription(remoteSdp: SessionDescription): SessionDescription? {
        val pc = peerConnection ?: run {
            logger.error("PeerConnection not initialized")
            return null
        }

        return try {
            // The remote description is set without being awaited. A failure only shows up in the
            // log, through SdpObserverAdapter.
            pc.setRemoteDescription(SdpObserverAdapter(), remoteSdp)

            // Create answer if processing an offer
            if (remoteSdp.type == SessionDescription.Type.OFFER) {
                // Empty constraints are used here, unlike createAnswer, which requires audio
                // reception.
                val constraints = MediaConstraints()
                suspendCancellableCoroutine<SessionDescription?> { continuation ->
                    createAnswerForRemote(pc, constraints, SdpContinuationObserver(continuation))
                }?.also { answer ->
                    peerConnection?.setLocalDescription(SdpObserverAdapter(), answer)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("Error setting remote description", e)
            null
        }
    }
}

/**
 * These thin helpers start the callback-based create calls inside suspendCancellableCoroutine.
 * Their results come back only through the given observer.
 */
private fun createOfferWith(
    peerConnection: PeerConnection,
    constraints: MediaConstraints,
    observer: SdpObserver,
) {
    peerConnection.createOffer(observer, constraints)
}

private fun createAnswerWith(
    peerConnection: PeerConnection,
    constraints: MediaConstraints,
    observer: SdpObserver,
) {
    peerConnection.createAnswer(observer, constraints)
}

/**
 * This does the same as createAnswerWith, but its constraints parameter is nullable.
 */
private fun createAnswerForRemote(
    peerConnection: PeerConnection,
    constraints: MediaConstraints?,
    observer: SdpObserver,
) {
    peerConnection.createAnswer(observer, constraints)
}

/**
 * Resumes the waiting coroutine with the created description, or with null when creation fails.
 */
private class SdpContinuationObserver(
    private val continuation: CancellableContinuation<SessionDescription?>,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        // The isActive check keeps a late callback from resuming a continuation that was already
        // cancelled or resumed.
        if (continuation.isActive) continuation.resume(sdp)
    }

    override fun onCreateFailure(error: String) {
        WebRtcManager.logger.error("SDP creation failed: $error")
        if (continuation.isActive) continuation.resume(null)
    }

    /**
     * The set callbacks are ignored, because this observer is only passed to create calls.
     */
    override fun onSetSuccess() {}

    override fun onSetFailure(error: String) {}
}

/**
 * Observer of the set-description calls, whose results are not awaited; a failure is logged.
 */
private class SdpObserverAdapter : SdpObserver {
    /**
     * The create callbacks are ignored, because this adapter is only passed to set-description
     * calls.
     */
    override fun onCreateSuccess(sdp: SessionDescription) {}

    override fun onCreateFailure(error: String) {}

    override fun onSetSuccess() {
        Logger.debug(WebRtcManager.logger, "Session description set")
    }

    override fun onSetFailure(error: String) {
        WebRtcManager.logger.error("Setting session description failed: $error")
    }
}

/**
 * Receives audio recording errors from the audio device module and only logs them.
 */
private class AudioRecordErrorLogger : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordError(errorMessage: String) {
        WebRtcManager.logger.error("Audio record error: $errorMessage")
    }
}

/**
 * Receives audio playback errors from the audio device module and only logs them.
 */
private class AudioTrackErrorLogger : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackError(errorMessage: String) {
        WebRtcManager.logger.error("Audio track error: $errorMessage")
    }
}
