/*
 * Reads its setup from the launching intent, using a built-in default for each missing extra. It
 * then calls the SDK in a fixed order: initialize, callback, context update, startVoiceChat. The
 * callback only prints, so each navigation or intent request from the agent appears as a line of
 * output. The permission override closes the loop that startVoiceChat opens when the microphone is
 * not yet granted.
 */
package example

import ai.telvarel.mobile.ClientType
import ai.telvarel.mobile.ContextUpdate
import ai.telvarel.mobile.FlutterRoute
import ai.telvarel.mobile.Intent
import ai.telvarel.mobile.IntentParameterDefinition
import ai.telvarel.mobile.Telvarel
import ai.telvarel.mobile.TelvarelEventCallback
import ai.telvarel.mobile.VoiceChatConfig
import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import org.json.JSONObject

/**
 * The app's part of the example: it sets the SDK up, tells it what the app can do, starts a voice
 * chat and passes the microphone permission's answer on. The stand-ins' addresses come as extras.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Coffee shop" })

        // valueOf throws IllegalArgumentException for a clientType extra that names no ClientType
        // constant; with no extra, Native is used.
        val type = ClientType.valueOf(intent.getStringExtra("clientType") ?: "Native")
        // This must come before the other Telvarel calls: the tests show getInstance failing with
        // a not-initialized error until initialize has run.
        Telvarel.initialize(intent.getStringExtra("key") ?: "demo-key", application, type)
        Telvarel.setEventCallback(object : TelvarelEventCallback {
            override fun onNavigateRequested(url: String) = println("callback: navigate to $url")
            override fun onIntent(id: String, parameters: JSONObject) = println("callback: intent $id $parameters")
        })
        // The fourth argument of the size parameter marks it required, and its options limit it to
        // S, M or L. Routes reach the agent as bare paths, so the name Menu is not part of what is
        // sent.
        Telvarel.updateIntents(
            ContextUpdate(
                intents = listOf(Intent("order", "Order a drink", mapOf("size" to IntentParameterDefinition("string", "Cup size", listOf("S", "M", "L"), true)))),
                routes = listOf(FlutterRoute("/menu", "Menu")),
            )
        )
        // Without the microphone permission, the SDK asks for it and waits at that step instead of
        // connecting.
        Telvarel.startVoiceChat(
            this,
            VoiceChatConfig(
                natsUrl = intent.getStringExtra("natsUrl") ?: "nats://127.0.0.1:4222",
                natsUser = intent.getStringExtra("natsUser") ?: "telvarel",
                roomApiUrl = intent.getStringExtra("roomApiUrl") ?: "http://127.0.0.1:8090",
            ),
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding is what resumes a chat that was waiting for the permission. Without it, the
        // chat stays at the request.
        Telvarel.onPermissionResult(requestCode, permissions, grantResults)
    }
}
