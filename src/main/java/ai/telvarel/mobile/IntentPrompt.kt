/*
 * Serializes a prompt for an intent id into JSON, and leaves out context when it is null.
 */
package ai.telvarel.mobile

import org.json.JSONObject

data class IntentPrompt(
    val intentId: String,
    val prompt: String,
    val context: String? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("intentId", intentId)
        json.put("prompt", prompt)
        context?.let { json.put("context", it) }
        return json
    }
}
