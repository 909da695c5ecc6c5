/*
 * Serializes a named, described state value to JSON under the value key.
 */
package ai.telvarel.mobile

import org.json.JSONArray
import org.json.JSONObject

data class IntentState(
    val name: String,
    val description: String,
    val value: Any,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        json.put("description", description)
        // Maps and lists are wrapped in JSONObject and JSONArray so they nest as JSON, and any
        // other value is put as is.
        val jsonValue =
            when (value) {
                is Map<*, *> -> JSONObject(value)
                is List<*> -> JSONArray(value)
                else -> value
            }
        json.put("value", jsonValue)
        return json
    }
}
