/*
 * Serializes an intent to JSON, with name always written and description only when it is non-null.
 */
package ai.telvarel.mobile

import org.json.JSONObject

data class Intent(
    val name: String,
    val description: String? = null,
    val parameters: Map<String, IntentParameterDefinition> = emptyMap(),
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        description?.let { json.put("description", it) }
        // Parameters become an object keyed by parameter name, and an empty map leaves out the
        // parameters key instead of writing an empty object.
        if (parameters.isNotEmpty()) {
            val paramJson = JSONObject()
            parameters.forEach { (key, value) -> paramJson.put(key, value.toJson()) }
            json.put("parameters", paramJson)
        }
        return json
    }
}
