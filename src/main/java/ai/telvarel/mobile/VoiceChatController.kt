/*
 * Runs a voice chat session inside the host app and shows it as a floating VoiceChatView on
 * whichever activity is current. startOverlay or showOverlayOn mark the overlay as showing and,
 * once microphone permission is present, call startConnections on IO. startConnections creates a
 * room with CreateRoomCall, connects NATS, starts a watchdog and launches InitWebRtc on Main.
 * startVoiceSession then exchanges SDP offers, answers and track requests with the server as NATS
 * request/reply messages on subjects built from roomId, while server messages on the room's
 * wildcard subject are parsed into tool uses that navigate, raise intents or end the session. The
 * controller registers for activity lifecycle callbacks so the overlay follows the resumed
 * activity, with pendingState and pendingStatus buffering UI updates made while no view exists;
 * cleanUpSession tears the session down and destroy also releases the player, cancels the scope
 * and unregisters the callbacks.
 */
package ai.telvarel.mobile

import app.messaging.MessageUtils
import app.room.RoomApiClient
import app.room.CreateRoomCall
import app.rtc.AudioPermissions
import app.rtc.ConnectionWatchdog
import app.rtc.InitWebRtc
import app.rtc.PlayWelcomeAudio
import app.rtc.SendContextUpdate
import app.rtc.SendPendingContextUpdate
import app.rtc.SendFlutterContext
import app.screen.ScreenState
import app.rtc.AudioPlayer
import app.rtc.ConnectionState
import app.rtc.Logger
import app.rtc.LoggerFactory
import app.rtc.NatsClient
import app.rtc.PeerObserver
import app.rtc.WebRtcManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.nats.client.Nats
import io.nats.client.Options
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Voice chat controller with WebRTC audio and NATS messaging
 */
class VoiceChatController(
    context: Context,
    private val publicKey: String
) : Application.ActivityLifecycleCallbacks {

    /**
     * Shared logger: its tag is also used for direct android.util.Log calls throughout the class.
     */
    companion object {
        val LOG = LoggerFactory.create("VoiceChatController")
    }

    /**
     * Only the application context is held strongly; activities are reached only through the weak
     * references below, so a finished activity can still be collected.
     */
    private val appContext = context.applicationContext
    /**
     * Fallback activity, set only in init when the controller is built from an Activity.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Activity that hosts or should next host the overlay. It is replaced on every resume and by
     * showOverlayOn, and cleared when that activity is destroyed.
     */
    var overlayActivityRef: WeakReference<Activity>? = null
    var overlayView: VoiceChatView? = null
    /**
     * Guard checked by startOverlay and showOverlayOn against a second start, and by the lifecycle
     * callbacks to decide whether to re-add or hide the view; cleanUpSession resets it.
     */
    private var overlayShowing = false
    /**
     * UI updates buffered while overlayView is null; they are applied and cleared when a view is
     * created or an activity resumes.
     */
    var pendingState: ConnectionState? = null
    var pendingStatus: String? = null
    private val apiClient = RoomApiClient()
    val player = AudioPlayer()
    /**
     * Created in initWebRtc and closed and nulled in cleanUpSession.
     */
    private var webRtc: WebRtcManager? = null
    var natsClient: NatsClient? = null
    /**
     * Set by startConnections from the room response and cleared in cleanUpSession. Every NATS
     * subject for this session is built from it.
     */
    var roomId: String? = null
    /**
     * Main-thread coroutine running InitWebRtc; cancelled by connectNats before a new one is
     * assigned, and by cleanUpSession.
     */
    private var connectionJob: Job? = null
    /**
     * Coroutine running ConnectionWatchdog; startConnections cancels any previous one before
     * launching another.
     */
    private var watchdogJob: Job? = null
    /**
     * Config kept when microphone permission is missing, so the connection can be started later
     * once permission is granted.
     */
    var pendingConfig: VoiceChatConfig? = null
    /**
     * Context update held until NATS is connected; connectNats sends it in preference to one
     * queued in Telvarel.
     */
    var pendingContextUpdate: ContextUpdate? = null

    var overlayActive = false
    /**
     * Every coroutine in this class is launched in this scope, so scope.cancel() in destroy stops
     * all of them together. Main is the default, and blocking work switches to IO explicitly.
     */
    val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * When built from an Activity, both references point to it, so the overlay can appear at once
     * without waiting for a resume callback.
     */
    init {
        if (context is Activity) {
            activityRef = WeakReference(context)
            overlayActivityRef = WeakReference(context)
            Logger.info(LOG, "Initial activity set: ${context.javaClass.simpleName}")
        }
        
        // Register for activity lifecycle events
        val application = appContext as? Application
        // Callbacks can only be registered through an Application. Without them the overlay will
        // not move to newly resumed activities or hide on pause.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this)
            Logger.info(LOG, "Registered activity lifecycle callbacks")
        } else {
            Log.e(LOG.tag, "Could not register activity lifecycle callbacks - context is not an Application")
        }
    }


    /**
     * Looks for a live activity in three steps: the overlay reference, then the fallback
     * reference, then a reflective scan. The first activity that is neither finishing nor
     * destroyed wins, and null is returned when every step fails.
     */
    private fun getCurrentActivity(): Activity? {
        // First check the overlay activity reference
        overlayActivityRef?.get()?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                return activity
            }
        }
        
        // Then check the fallback activity reference
        activityRef?.get()?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                return activity
            }
        }
        
        // Try to get current activity through reflection
        try {
            // Reads the activity records of the process's ActivityThread and returns the activity
            // of the first record whose paused field is false. Which record counts as first
            // follows the map's iteration order. Any reflection failure, such as a missing field
            // or denied access, is logged at debug level and falls through to null.
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentActivityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
            val activitiesField = activityThreadClass.getDeclaredField("mActivities")
            activitiesField.isAccessible = true
            val activities = activitiesField.get(currentActivityThread) as? Map<*, *>
            
            activities?.values?.forEach { activityRecord ->
                val activityRecordClass = activityRecord?.javaClass
                val pausedField = activityRecordClass?.getDeclaredField("paused")
                pausedField?.isAccessible = true
                
                if (pausedField?.get(activityRecord) == false) {
                    val activityField = activityRecordClass.getDeclaredField("activity")
                    activityField.isAccessible = true
                    return activityField.get(activityRecord) as? Activity
                }
            }
        } catch (e: Exception) {
            Logger.debug(LOG, "Could not get current activity through reflection: ${e.message}")
        }
        
        return null
    }
    
    /**
     * Attaches the single shared overlayView to the activity's content view on the UI thread. On
     * first use it creates the view and applies any buffered state; later calls reuse the view and
     * move it from its old parent.
     */
    private fun addOverlayToActivity(activity: Activity) {
        Logger.info(LOG, "Adding overlay to activity: ${activity.javaClass.simpleName}")
        activity.runOnUiThread {
            val decor = activity.findViewById<ViewGroup>(android.R.id.content)
            
            // Check if overlay already exists in this activity
            if (decor.findViewWithTag<View>("telvarel_voice_chat_overlay") != null) {
                Logger.debug(LOG, "Overlay already exists in activity")
                return@runOnUiThread
            }
            
            // Create or reuse overlay view
            if (overlayView == null) {
                // Buffered state is applied to the new view and then cleared, so a later resume
                // does not apply it again.
                overlayView = VoiceChatView(activity).apply {
                    tag = "telvarel_voice_chat_overlay"
                    // Teardown waits on a room-closed reply, so it runs off the UI thread.
                    onEndChatListener = { scope.launch(Dispatchers.IO) { cleanUpSession() } }
                    pendingState?.let { setState(it) }
                    pendingStatus?.let { updateStatus(it) }
                    pendingState = null
                    pendingStatus = null
                }
            } else {
                // If overlay exists but is in a different parent, remove it
                (overlayView?.parent as? ViewGroup)?.removeView(overlayView)
            }
            
            // Add overlay to decor view
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Bottom-centred, lifted by a fixed 100 px margin.
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = 100 // Adjust to position above navigation bar
            }
            
            // addView needs a view without a parent, which is why a reused overlay is detached
            // from its previous parent above.
            decor.addView(overlayView, params)
            Logger.info(LOG, "Overlay added to content view")
            // show() runs after the view is attached, so the animation starts only once the view
            // is in a parent.
            overlayView?.show()
            Log.i(LOG.tag, "Overlay show animation started")
        }
    }

    /**
     * Opens a NATS connection with a 10 second connect timeout and at most 3 reconnects, then
     * subscribes to every server subject of the room. Exceptions are logged and rethrown so that
     * the caller of startConnections can show "Failed to connect".
     */
    private fun connectNats(config: VoiceChatConfig) {
        try {
            val client = NatsClient()
            val options = Options.Builder().apply {
                server(config.natsUrl)
                connectionTimeout(Duration.ofSeconds(10))
                maxReconnects(3)
                userInfo(config.natsUser, config.natsUser)
            }.build()

            // Nats.connect returns only once a connection is established and throws if it cannot
            // connect, so natsClient is set only after a connection exists.
            client.connection = Nats.connect(options)
            natsClient = client

            // roomId must already be set, so this may only run after the room has been created in
            // startConnections.
            val clientSubject = MessageUtils.buildServerWildcard(roomId!!)
            natsClient?.subscribe(clientSubject) { message ->
                handleServerMessage(message.subject, message.data)
            }
            
            Logger.info(LOG, "NATS connection established and subscribed to: $clientSubject")
            
            // Cancels the connectionJob from any earlier attempt; startConnections assigns the new
            // one after this returns.
            connectionJob?.cancel()
            
            // A locally stored update takes precedence over one queued in Telvarel
            val queuedUpdate = Telvarel.consumePendingContextUpdate()
            val localUpdate = pendingContextUpdate
            pendingContextUpdate = null
            val pendingUpdate = localUpdate ?: queuedUpdate
            if (pendingUpdate != null) {
                Log.i(LOG.tag, "Sending pending context update now that connections are ready")
                // Sent on IO, after the subscription, so any reply on the room's server subjects
                // is already being received.
                scope.launch(Dispatchers.IO) {
                    SendPendingContextUpdate(pendingUpdate, this@VoiceChatController)()
                }
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to connect to NATS", e)
            throw e
        }
    }

    /**
     * Builds the WebRTC manager, its peer connection and a send-only microphone track, then starts
     * audio. It returns early and shows an error state when RECORD_AUDIO is not granted.
     */
    fun initWebRtc(config: VoiceChatConfig) {
        if (!AudioPermissions.hasAudioPermission(appContext)) {
            Log.e(LOG.tag, "RECORD_AUDIO permission not granted. Cannot initialize WebRTC audio.")
            scope.launch(Dispatchers.Main) {
                updateOverlayStatus("Microphone permission required", ConnectionState.ERROR)
            }
            return
        }

        // A STUN-only default is used when the config carries no ICE servers.
        val iceServers = config.iceServers ?: listOf(
            PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
        )
        
        val webRtcManager = WebRtcManager(
            context = appContext,
            iceServers = iceServers,
            onIceCandidate = { candidate ->
                logIceCandidate(candidate)
            },
            onRemoteTrack = { transceiver ->
                onRemoteTrack(transceiver)
            },
            onReady = {
                scope.launch(Dispatchers.Main) {
                    // onReady can fire off the main thread, so the status change is posted to
                    // Main.
                    updateOverlayStatus("Connected", ConnectionState.CONNECTED)
                }
            }
        )

        webRtc = webRtcManager

        // Create WebRTC peer connection
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers.ifEmpty {
            listOf(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer())
        }).apply {
            // MAXBUNDLE puts all media on one transport. The pool of 10 gathers candidates ahead
            // of time, and continual gathering keeps gathering after network changes.
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            iceCandidatePoolSize = 10
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        // When createPeerConnection returns null, the failure is only logged and setup continues.
        // The addTransceiver call below then yields null and no transceiver is recorded.
        webRtcManager.peerConnection = webRtcManager.peerConnectionFactory?.createPeerConnection(
            rtcConfig,
            PeerObserver(webRtcManager)
        )
        if (webRtcManager.peerConnection == null) {
            Log.e(WebRtcManager.logger.tag, "Failed to create peer connection")
        } else {
            Logger.info(WebRtcManager.logger, "Peer connection created successfully")
        }

        webRtc?.let { manager ->
            val factory = manager.peerConnectionFactory
            // Without a factory, no local stream, source or track is created and startAudio is not
            // called.
            if (factory == null) {
                Log.e(WebRtcManager.logger.tag, "PeerConnectionFactory not initialized")
            } else {
                // Create local media stream and audio track for sending user's voice
                manager.localStream = factory.createLocalMediaStream("local_stream")
                
                val audioConstraints = MediaConstraints().apply {
                    // Requests the WebRTC audio processing constraints (echo cancellation, gain
                    // control, high-pass filter, noise suppression) as mandatory settings on the
                    // audio source.
                    mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                }
                
                // Create audio source and track
                val source = factory.createAudioSource(audioConstraints)
                manager.audioSource = source
                val track = factory.createAudioTrack("audio_track", source)
                track.setEnabled(true)
                // Add the audio track to the stream
                manager.localStream?.addTrack(track)
                // The same track is kept in the stream, in the audioTracks list and as audioTrack,
                // so the manager can reach it any of these ways.
                manager.audioTracks.add(track)
                manager.audioTrack = track
                
                // Add transceiver for sending audio
                manager.peerConnection?.addTransceiver(
                    track,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
                )?.let { manager.transceivers.add(it) }

                manager.startAudio()
            }
        }

        Logger.info(LOG, "WebRTC initialized with ${iceServers.size} ICE servers")
    }

    /**
     * Extracts the event name from the subject and dispatches on it. For
     * "messages.a.b.voice_message.sent" the parts are [messages, a, b, voice_message, sent];
     * dropping three gives "voice_message.sent". Subjects with fewer than four parts or another
     * first segment give a null event, which goes to the else branch.
     */
    private fun handleServerMessage(subject: String, data: ByteArray) {
        try {
            // Parse subject to get event name
            val parts = subject.split(".")
            val event = if (parts.size >= 4 && parts[0] == "messages") {
                parts.drop(3).joinToString(".")
            } else null

            // Parse JSON data
            val message = try {
                // Payloads that are not a JSON object are logged and dropped before any dispatch.
                JSONObject(String(data, Charsets.UTF_8))
            } catch (e: Exception) {
                Logger.debug(LOG, "Non-JSON message received: ${String(data, Charsets.UTF_8)}")
                return
            }

            Logger.debug(LOG, "Received event: $subject. message: $message")
            
            // Handle specific server events
            when (event) {
                "voice_message.sent" -> handleToolUse(message)                    
                "text_streaming.sent" -> {
                    // Handle text streaming chunks
                    handleTextStreaming(message)
                }
                else -> {
                    // A null event, from a subject with another shape, is logged here as well.
                    Log.d(LOG.tag, "Received server event: $event")
                }
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to handle server message", e)
        }
    }
    
    /**
     * Only logs the streamed text and its end flag. It then hands the same message to
     * handleToolUse, so streamed chunks can also carry tool calls.
     */
    private fun handleTextStreaming(message: JSONObject) {

        if (message.has("message")) {
            val text = message.getString("message")
            val endOfStream = message.optBoolean("endOfStream", false)

            Logger.debug(LOG, "Text streaming: $text (end: $endOfStream)")
        }
        handleToolUse(message)
    }
    
    private fun handleToolUse(message: JSONObject) {
        val hasToolUse = message.has("toolUse")
        val toolUseValue = if (hasToolUse) message.get("toolUse") else null
        // An absent key, JSON null and the literal string "null" all count as no tool use.
        val isToolUseMissing = toolUseValue == null || toolUseValue == JSONObject.NULL || toolUseValue == "null"

        if (isToolUseMissing) {
            return
        }

        try {
            // getJSONArray throws when toolUse is not an array. An exception in any entry, such as
            // a missing name, stops the loop, so the later entries are not handled.
            val toolUsesJsonArray = message.getJSONArray("toolUse")
            if (toolUsesJsonArray.length() == 0) {
                return
            }

            for (i in 0 until toolUsesJsonArray.length()) {
                val toolUse = toolUsesJsonArray.getJSONObject(i)
                val name = toolUse.getString("name")

                Logger.debug(LOG, "Tool use: $toolUse")

                if (name == "end_conversation") {
                    Log.i(LOG.tag, "End conversation command received")
                    // Runs the full teardown on the calling thread, including the room.closed
                    // request that waits up to 5 seconds for a reply.
                    cleanUpSession()
                } else if (name == "navigate") {
                    handleNavigateToolUse(toolUse)
                } else {
                    Log.d(LOG.tag, "onIntent tool use: $name")
                    handleIntentToolUse(toolUse)
                }
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to handle tool use", e)
        }
    }

    /**
     * Forwards input.url to Telvarel only when the host is a Flutter app; otherwise, or when input
     * or url is missing, it only logs a warning.
     */
    private fun handleNavigateToolUse(toolUse: JSONObject) {
        try {
            if (!toolUse.has("input")) {
                Log.w(LOG.tag, "Navigate tool use missing 'input' field")
                return
            }

            val input = toolUse.getJSONObject("input")
            if (input.has("url")) {
                val url = input.getString("url")
                
                // Check if this is a Flutter app
                if (Telvarel.isFlutterApp()) {
                    Logger.info(LOG, "Navigate command received for Flutter app: $url")
                    Telvarel.triggerNavigation(url)
                } else {
                    LOG.warn("Navigate command received but not in Flutter app: $url")
                }
            } else {
                Log.w(LOG.tag, "Navigate tool use input missing 'url' field")
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to handle navigate tool use", e)
        }
    }

    /**
     * Every tool name other than end_conversation and navigate is forwarded as an intent together
     * with its input object. getJSONObject throws when input is absent, and the catch below logs
     * it.
     */
    private fun handleIntentToolUse(toolUse: JSONObject) {
        try {
            if (!toolUse.has("name")) {
                Log.w(LOG.tag, "onIntent tool use missing 'id' field")
                return
            }

            val intentName = toolUse.getString("name")
            val parameters = toolUse.getJSONObject("input")

            // Check if this is a Flutter app
            if (Telvarel.isFlutterApp()) {
                Logger.info(LOG, "onIntent command received for Flutter app: $intentName")
                Telvarel.triggerOnIntent(intentName, parameters)
            } else {
                LOG.warn("onIntent command received but not in Flutter app: $intentName")
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to handle onIntent tool use", e)
        }
    }

    /**
     * Remote media only switches the overlay to its speaking look, on Main; playback is left to
     * the WebRTC stack.
     */
    private fun onRemoteTrack(transceiver: RtpTransceiver) {
        Logger.info(LOG, "Remote track received: ${transceiver.mediaType}")
        scope.launch(Dispatchers.Main) {
            overlayView?.setSpeaking(true)
        }
    }

    /**
     * Fire-and-forget on IO; SendContextUpdate decides what happens when no connection exists.
     */
    fun sendContextUpdate(update: ContextUpdate) {
        scope.launch(Dispatchers.IO) { SendContextUpdate(update, this@VoiceChatController).send() }
    }

    fun sendFlutterContext(json: String) {
        scope.launch(Dispatchers.IO) { SendFlutterContext(this@VoiceChatController, json).send() }
    }

    /**
     * Sends a scanned native screen to the agent, gzip JSON marked as native, once the room exists.
     */
    fun updateScreenState(state: ScreenState) {
        // Returns without sending when no NATS client or no room exists yet. Otherwise the screen
        // JSON, tagged source=native, is gzip-compressed and published without waiting for a
        // reply.
        scope.launch(Dispatchers.IO) {
            try {
                val client = natsClient ?: return@launch
                val payload = state.toJson().put("source", "native")
                val subject = MessageUtils.buildClientSubject(roomId ?: return@launch, "page.metadata_updated")
                client.publish(subject, MessageUtils.gzipCompress(payload.toString()))
                Logger.debug(LOG, "Screen state sent: ${state.describe()}")
            } catch (e: Exception) {
                Log.e(LOG.tag, "Failed to send screen state", e)
            }
        }
    }

    /**
     * Tells the server that the room is closing, as a request that waits up to 5 seconds for a
     * reply. Failures are only logged, so teardown continues either way.
     */
    private fun sendRoomClosed() {
        try {
            val subject = MessageUtils.buildClientSubject(roomId!!, "room.closed")
            natsClient?.requestText(subject, "close", timeout = Duration.ofSeconds(5))
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to send room closed", e)
        }
    }
    private fun logIceCandidate(candidate: IceCandidate) {
        Logger.debug(LOG, "ICE candidate: ${candidate.sdp}")
    }
    
    /**
     * Starts a session on whatever activity can be found. The overlay shows "Connecting..." at
     * once, or that state is buffered when no activity is available. The connection starts only if
     * the microphone is already permitted.
     */
    fun startOverlay(config: VoiceChatConfig) {
        if (overlayShowing) {
            Log.w(LOG.tag, "Voice chat overlay is already showing")
            return
        }
        
        Logger.info(LOG, "Starting voice chat overlay")
        overlayShowing = true
        overlayActive = true
        
        // Try to find the current activity
        val currentActivity = getCurrentActivity() ?: activityRef?.get()
        
        // Both calls are queued on Main behind the view creation in addOverlayToActivity, so the
        // view normally exists by the time they run.
        if (currentActivity != null) {
            Log.i(LOG.tag, "Found current activity, showing overlay")
            addOverlayToActivity(currentActivity)
            scope.launch(Dispatchers.Main) {
                overlayView?.updateStatus("Connecting...")
                overlayView?.setState(ConnectionState.CONNECTING)
            }
        } else {
            Log.w(LOG.tag, "No current activity available, waiting for activity to resume")
            pendingStatus = "Connecting..."
            pendingState = ConnectionState.CONNECTING
        }
        
        // Check if permission is already granted
        if (!AudioPermissions.hasAudioPermission(appContext)) {
            Log.w(LOG.tag, "RECORD_AUDIO permission not granted. Waiting for activity to request permission.")
            pendingConfig = config
            pendingStatus = "Microphone permission required"
            pendingState = ConnectionState.ERROR
            return
        }
        
        // Permission is granted, proceed with connection
        scope.launch(Dispatchers.IO) {
            try {
                // Exceptions from startConnections, including the rethrow in connectNats, end in
                // the error state on Main.
                startConnections(config)
            } catch (e: Exception) {
                Log.e(LOG.tag, "Failed to connect and start voice session", e)
                withContext(Dispatchers.Main) {
                    updateOverlayStatus("Failed to connect", ConnectionState.ERROR)
                }
            }
        }
    }

    // Helper function to show overlay on a specific activity
    fun showOverlayOn(activity: Activity, config: VoiceChatConfig) {
        if (overlayShowing) {
            Log.w(LOG.tag, "Voice chat overlay is already showing")
            return
        }
        
        Logger.info(LOG, "Starting voice chat overlay with explicit activity: ${activity.javaClass.simpleName}")
        overlayShowing = true
        overlayActive = true
        // Pinning this activity lets onActivityPaused hide the overlay when it pauses.
        overlayActivityRef = WeakReference(activity)
        
        // Use the provided activity immediately
        Log.i(LOG.tag, "Showing overlay on provided activity")
        addOverlayToActivity(activity)
        scope.launch(Dispatchers.Main) {
            overlayView?.setListeningState()
        }
        
        // Check if permission is granted
        if (!AudioPermissions.hasAudioPermission(appContext)) {
            Log.w(LOG.tag, "RECORD_AUDIO permission not granted. Requesting permission.")
            // The permission result is delivered to the activity using this request code;
            // pendingConfig holds what is needed to connect afterwards.
            pendingConfig = config
            // Request permission
            activity.requestPermissions(
                arrayOf(android.Manifest.permission.RECORD_AUDIO),
                1001
            )
            // Runs on the caller's thread and either updates the view or buffers the state.
            updateOverlayStatus("Requesting microphone permission...", ConnectionState.CONNECTING)
            return
        }
        
        // Permission is granted, proceed with connection
        scope.launch(Dispatchers.IO) {
            try {
                startConnections(config)
            } catch (e: Exception) {
                Log.e(LOG.tag, "Failed to connect and start voice session", e)
                withContext(Dispatchers.Main) {
                    updateOverlayStatus("Failed to connect", ConnectionState.ERROR)
                }
            }
        }
    }

    /**
     * Ends the session in a fixed order: hide the overlay, cancel jobs, tell the server the room
     * is closed, then stop audio, WebRTC and NATS. It can be called again safely because each step
     * checks for null. Exceptions in the middle steps are logged, and overlayView is cleared in
     * every case.
     */
    fun cleanUpSession() {
        overlayShowing = false
        overlayActive = false

        // keepReference=false plays the hide animation before the view is removed.
        overlayActivityRef?.get()?.let { activity ->
            hideOverlay(activity, false)
        }

        try {
            connectionJob?.cancel() // Cancel ongoing connection
            connectionJob = null // Clear the job reference
            watchdogJob?.cancel()
            watchdogJob = null

            // room.closed is sent before the NATS connection is closed, because the request needs
            // that connection.
            if (roomId != null) {
                sendRoomClosed()
            }

            player.stop()
            webRtc?.close()
            webRtc = null
            natsClient?.let {
                Logger.debug(it.logger, "Closing connection")
                // Each subscription is removed through its own dispatcher before the connection is
                // closed and the list emptied.
                it.subscriptions.forEach { sub -> sub.dispatcher.unsubscribe(sub) }
                it.subscriptions.clear()
                it.connection?.close()
                it.connection = null
            }
            natsClient = null
            roomId = null

            // Clear pending context update on cleanup
            pendingContextUpdate = null

            Logger.info(LOG, "Connections cleaned up")
        } catch (e:Exception) {
            Log.e(LOG.tag, "Error during cleanup", e)
        }
        // Clearing overlayView makes the next session build a fresh view instead of reusing this
        // one.
        overlayView = null

    }
    
    /**
     * Applies the state to the live view or, when none exists, buffers it for the next view. It
     * does not switch threads, so callers touching the view must already be on Main.
     */
    fun updateOverlayStatus(status: String, state: ConnectionState) {
        overlayView?.let {
            it.setState(state)
            it.updateStatus(status)
        } ?: run {
            pendingStatus = status
            pendingState = state
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Not needed
    }

    override fun onActivityStarted(activity: Activity) {
        // Not needed
    }

    /**
     * Each resumed activity becomes the overlay host. When a session is showing and this activity
     * lacks the tagged view, the overlay is attached and buffered status and state are applied on
     * Main.
     */
    override fun onActivityResumed(activity: Activity) {
        Logger.debug(LOG, "Activity resumed: ${activity.javaClass.simpleName}")
        overlayActivityRef = WeakReference(activity)
        
        // If we have an overlay to show and it's not already visible on this activity
        if (overlayShowing && activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("telvarel_voice_chat_overlay") == null) {
            Log.i(LOG.tag, "Adding overlay to resumed activity: ${activity.javaClass.simpleName}")
            addOverlayToActivity(activity)
            
            // Update overlay with pending state if available
            if (pendingState != null || pendingStatus != null) {
                scope.launch(Dispatchers.Main) {
                    pendingStatus?.let { status ->
                        overlayView?.updateStatus(status)
                        pendingStatus = null
                    }
                    pendingState?.let { state ->
                        overlayView?.setState(state)
                        pendingState = null
                    }
                }
            }
            
            return
        }
    }

    /**
     * Removes the view at once without animation and keeps overlayView, so the next resume re-adds
     * the same instance with its state.
     */
    override fun onActivityPaused(activity: Activity) {
        // Hide overlay when activity is paused if it's the overlay's parent
        if (overlayShowing && overlayActivityRef?.get() == activity) {
            hideOverlay(activity, true)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Not needed
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not needed
    }

    /**
     * Drops the reference only when the destroyed activity is the current overlay host.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (overlayActivityRef?.get() == activity) {
            overlayActivityRef = null
        }
    }

    /**
     * Teardown runs before the scope is cancelled, so the coroutines cleanUpSession relies on are
     * not cut off. Unregistering last stops lifecycle callbacks from re-adding the overlay.
     */
    fun destroy() {
        cleanUpSession()
        
        player.release()
        scope.cancel()
        
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * With keepReference the tagged view is removed immediately; otherwise it is removed after the
     * hide animation and overlayView is nulled at that point. Nothing happens if this activity
     * holds no overlay.
     */
    private fun hideOverlay(activity: Activity, keepReference: Boolean) {
        activity.runOnUiThread {
            val decor = activity.findViewById<ViewGroup>(android.R.id.content)
            val overlayToRemove = decor.findViewWithTag<View>("telvarel_voice_chat_overlay")
            if (overlayToRemove != null) {
                if (keepReference) {
                    decor.removeView(overlayToRemove)
                } else {
                    (overlayToRemove as VoiceChatView).hide {
                        decor.removeView(overlayToRemove)
                        overlayView = null
                    }
                }
            }
        }
    }

    /**
     * Creates the room, stores roomId, then connects NATS before WebRTC, because every signaling
     * request needs both roomId and the NATS client. ICE servers come from the room response
     * first, then the config, then a public STUN default. For example, a response with two servers
     * overrides any configured ones. Exceptions from the room call or NATS go to the caller.
     */
    suspend fun startConnections(config: VoiceChatConfig) {
        Logger.info(LOG, "Starting connection initialization")

        // Create room
        Log.i(LOG.tag, "Creating room via API")
        val createResponse = CreateRoomCall(publicKey, apiClient, config.roomApiUrl)()
        roomId = createResponse.id
        Logger.info(LOG, "Room created with ID: ${createResponse.id}")

        // Play welcome audio if available
        createResponse.audioWelcomeUrl?.let { url ->
            Log.i(LOG.tag, "Playing welcome audio: $url")
            // Welcome audio plays concurrently and does not delay the connection setup.
            scope.launch(Dispatchers.IO) {
                PlayWelcomeAudio(this@VoiceChatController, url)()
            }
        }

        // Use ICE servers from room response if available, otherwise use config
        val iceServers = createResponse.iceServers?.map { server ->
            PeerConnection.IceServer.builder(server.urls).apply {
                server.username?.let { setUsername(it) }
                server.credential?.let { setPassword(it) }
            }.createIceServer()
        } ?: config.iceServers ?: listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )

        // The config passed on to NATS and WebRTC carries the resolved ICE list.
        val updatedConfig = config.copy(iceServers = iceServers)

        // Connect to NATS
        Logger.info(LOG, "Initializing NATS connection")
        connectNats(updatedConfig)
        watchdogJob?.cancel()
        // The watchdog runs in the scope's default Main context and receives the whole controller.
        watchdogJob = scope.launch { ConnectionWatchdog(this@VoiceChatController)() }

        // Initialize WebRTC on main thread, then start the voice session
        connectionJob = scope.launch(Dispatchers.Main) {
            // connectionJob now refers to this coroutine, so cleanUpSession can cancel WebRTC
            // setup while it is still running.
            InitWebRtc(iceServers, this@VoiceChatController, updatedConfig)()
        }

        Log.i(LOG.tag, "Connections initialized successfully")
    }
    /**
     * Runs the signaling sequence in order: send an offer and apply the server's answer, publish
     * the local audio track, then request the remote audio track. Each step catches its own
     * errors, so a failed step does not stop the later ones.
     */
    suspend fun startVoiceSession() {
        try {
            val offer = webRtc?.createOffer()

            Logger.debug(LOG, "startVoiceSession offer ${offer?.toString()}")
            offer?.let {
                sendWebRTCInitiated(it)
            }

            sendWebRTCTracks()
            requestRemoteTracks()

            scope.launch(Dispatchers.Main) {
                overlayView?.setSpeakingState()
                Logger.info(LOG, "Voice session started successfully")
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to start voice session", e)
        }
    }

    private suspend fun handleRemoteAnswer(offer: SessionDescription) {
        webRtc?.setRemoteDescription(offer)
        Logger.info(LOG, "Remote answer set successfully")
    }

    /**
     * Sends the offer as {type, sdp} with a 10 second timeout and applies the reply's sdp as the
     * remote ANSWER. A null response, such as when there is no NATS client, leaves the remote
     * description unset.
     */
    private suspend fun sendWebRTCInitiated(offer: SessionDescription) {
        try {
            Logger.debug(LOG, "sendWebRTCInitiated")

            val message = JSONObject().apply {
                put("type", offer.type.canonicalForm())
                put("sdp", offer.description)
            }

            val subject = MessageUtils.buildClientSubject(roomId!!, "webrtc.initiated")
            val response = natsClient?.requestText(subject, message.toString(), timeout = Duration.ofSeconds(10))

            if (response != null) {
                val jsonObj = JSONObject(String(response.data, Charsets.UTF_8))
                val sdpString = jsonObj.getString("sdp")
                handleRemoteAnswer(SessionDescription(SessionDescription.Type.ANSWER, sdpString))
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to send WebRTC initiation", e)
        }
    }

    /**
     * Creates a fresh offer and announces the local audio track under its transceiver mid. The
     * reply goes to handleTrackResponse as a local request, which applies the returned description
     * directly.
     */
    private suspend fun sendWebRTCTracks() {
        try {
            Logger.debug(LOG, "sendWRTCTracks")

            val offer = webRtc?.createOffer() ?: return

            // If no audio mid is found, the exception ends in the catch below and nothing is sent.
            val sendersMid = webRtc!!.findAudioMid()!!
            Logger.debug(LOG, sendersMid)

            val tracksArray = JSONArray().apply {
                put(JSONObject().apply {
                    put("location", "local")
                    put("trackName", "audio")
                    put("mid", sendersMid)
                })
            }

            val message = JSONObject().apply {
                put("sessionDescription", JSONObject().apply {
                    put("type", offer.type.canonicalForm())
                    put("sdp", offer.description)
                })
                put("tracks", tracksArray)
            }

            val subject = MessageUtils.buildClientSubject(roomId!!, "webrtc.track_added")
            val response = natsClient?.requestText(subject, message.toString(), timeout = Duration.ofSeconds(10))

            if (response != null) {
                val jsonObj = JSONObject(String(response.data, Charsets.UTF_8))
                handleTrackResponse(jsonObj, false)
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to send WebRTC tracks", e)
        }
    }

    /**
     * Asks for the remote audio track without sending an SDP, using a 5 second timeout. The reply
     * is handled as a remote request, which may require answering a new offer.
     */
    suspend fun requestRemoteTracks() {
        Logger.debug(LOG, "Request remote tracks")
        try {
            val tracksArray = JSONArray().apply {
                put(JSONObject().apply {
                    put("location", "remote")
                    put("trackName", "audio")
                })
            }

            val message = JSONObject().apply {
                put("tracks", tracksArray)
            }

            val subject = MessageUtils.buildClientSubject(roomId!!, "webrtc.track_added")
            val response = natsClient?.requestText(subject, message.toString(), timeout = Duration.ofSeconds(5))

            if (response != null) {
                val jsonObj = JSONObject(String(response.data, Charsets.UTF_8))
                handleTrackResponse(jsonObj, true)
            }
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to request remote tracks", e)
        }
    }

    /**
     * A reply without tracksResponse is ignored. For local requests, the returned description is
     * applied directly. For remote requests, it is kept and answered only when
     * requiresImmediateRenegotiation is true.
     */
    private suspend fun handleTrackResponse(response: JSONObject, isRemoteRequest: Boolean) {
        Logger.debug(LOG, "Track response")
        if (!response.has("tracksResponse")) return

        Log.d(LOG.tag, "Received track response: ${response.getString("tracksResponse")}")
        val tracksResponse = response.getJSONObject("tracksResponse")

        var remoteDescription: SessionDescription? = null
        if (tracksResponse.has("sessionDescription")) {
            val sessionDesc = tracksResponse.getJSONObject("sessionDescription")
            val sdp = SessionDescription(
                SessionDescription.Type.fromCanonicalForm(sessionDesc.getString("type")),
                sessionDesc.getString("sdp")
            )

            if (!isRemoteRequest) {
                webRtc?.setRemoteDescription(sdp)
            }
            remoteDescription = sdp
        }
        if (isRemoteRequest) {
            val requiresImmediate = tracksResponse.optBoolean("requiresImmediateRenegotiation", false)
            if (requiresImmediate) {
                webRtc?.let {

                    // The !! requires that a reply asking for renegotiation also carries
                    // sessionDescription. A null answer ends the handling quietly.
                    val answer = it.createAnswer(remoteDescription!!) ?: return

                    val message = JSONObject().apply {
                        put("type", answer.type.canonicalForm())
                        put("sdp", answer.description)
                    }
                    // The answer goes back as {type, sdp}. When there is no NATS client, the ?:
                    // return skips the log and the speaking state.
                    val subject = MessageUtils.buildClientSubject(roomId!!, "webrtc.session_renegotiated")
                    natsClient?.requestText(subject, message.toString(), timeout = Duration.ofSeconds(5))
                        ?: return
                    Logger.debug(LOG, "Renegotiation complete")
                    // The view is updated on Main because this function runs on whatever thread
                    // called it.
                    withContext(Dispatchers.Main) {
                        overlayView?.setSpeakingState()
                    }
                }
            }
        }
    }
}
