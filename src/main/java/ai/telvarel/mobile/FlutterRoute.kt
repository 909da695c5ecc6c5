/*
 * Builds a JSON object for a route, with path always written and name only when it is non-null.
 */
package ai.telvarel.mobile

import org.json.JSONObject

/** Flutter route metadata. */
data class FlutterRoute(
    val path: String,
    val name: String? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("path", path)
        name?.let { json.put("name", it) }
        return json
    }
}
