/*
 * Builds one JSON object from lists of intents, intent states, prompts and routes. Intents, states
 * and prompts each use their own toJson, while routes are written only as path strings, so a
 * route's name is not included.
 */
package ai.telvarel.mobile

import org.json.JSONArray
import org.json.JSONObject

/** Update describing intents, state, prompts, and routes. */
data class ContextUpdate(
    val intents: List<Intent> = emptyList(),
    val intentStates: List<IntentState> = emptyList(),
    val intentPrompts: List<IntentPrompt> = emptyList(),
    val routes: List<FlutterRoute> = emptyList(),
) {
    /**
     * All four keys are always written, so an empty list gives an empty array and never a missing
     * key.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        val intentsArray = JSONArray()
        intents.forEach { intentsArray.put(it.toJson()) }
        json.put("intents", intentsArray)
        val stateArray = JSONArray()
        intentStates.forEach { stateArray.put(it.toJson()) }
        json.put("intentStates", stateArray)
        val promptArray = JSONArray()
        intentPrompts.forEach { promptArray.put(it.toJson()) }
        json.put("intentPrompts", promptArray)
        val routeArray = JSONArray()
        routes.forEach { routeArray.put(it.path) }
        json.put("routes", routeArray)
        return json
    }
}
