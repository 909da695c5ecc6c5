/*
 * Serializes a parameter definition to JSON, with type and description always present, and options
 * (as a JSON array) and required only when they are non-null.
 */
package ai.telvarel.mobile

import org.json.JSONArray
import org.json.JSONObject

data class IntentParameterDefinition(
    val type: String,
    val description: String,
    val options: List<Any>? = null,
    val required: Boolean? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        json.put("description", description)
        options?.let { json.put("options", JSONArray(it)) }
        required?.let { json.put("required", it) }
        return json
    }
}
