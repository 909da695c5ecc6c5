package ai.telvarel.mobile

import org.json.JSONObject

/**
 * Callback for navigation events from AI intents
 */
interface TelvarelEventCallback {
    /**
     * Called with the target URL of an AI-requested navigation.
     */
    fun onNavigateRequested(url: String)
    fun onIntent(id: String, parameters: JSONObject)
}
