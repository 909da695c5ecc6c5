package app.screen

import org.json.JSONArray
import org.json.JSONObject

/** One element found on the screen: its kind, its text or content description, its id name. */
data class ScreenElement(
    val type: ElementType,
    val text: String?,
    val id: String?,
)

/**
 * What a scan found on one screen; two scans of an unchanged screen are equal.
 */
data class ScreenState(
    val screenName: String,
    val elements: List<ScreenElement>,
) {
    /**
     * Example: "Activity: 5 elements", which the overlay shows after "Screen updated: ".
     */
    fun describe(): String = "$screenName: ${elements.size} elements"

    fun toJson(): JSONObject {
        val array = JSONArray()
        elements.forEach { element ->
            array.put(JSONObject().apply {
                put("type", element.type.name)
                // A null text or id leaves its key out instead of writing null.
                element.text?.let { put("text", it) }
                element.id?.let { put("id", it) }
            })
        }
        return JSONObject().apply {
            put("screen", screenName)
            // elementCount repeats the array's length.
            put("elementCount", elements.size)
            put("elements", array)
        }
    }
}
