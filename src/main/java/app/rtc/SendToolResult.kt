/*
 * Publishes one tool result as JSON on the room's client subject, returning with a warning when
 * the room or client is unset; any send failure is logged and not rethrown.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import android.util.Log
import app.messaging.MessageUtils
import org.json.JSONArray
import org.json.JSONObject

class SendToolResult(private val controller: VoiceChatController, private val toolName: String, private val toolUseId: String?, private val toolContent: String) {
    suspend operator fun invoke() {
        try {
            // Both must be set, because the non-null assertions below depend on this check.
            if (controller.roomId == null || controller.natsClient == null) {
                Log.w(LOG.tag, "Cannot send tool result - room not initialized")
                return
            }

            val toolResult = JSONObject().apply {
                put("id", toolUseId ?: "")
                put("name", toolName)
                put("content", toolContent)
            }
            // The single result goes inside a toolUseResult array, e.g.
            // {"toolUseResult":[{"id":…,"name":…,"content":…}]}.
            val message = JSONObject().apply {
                put("toolUseResult", JSONArray(listOf(toolResult)))
            }

            val subject = MessageUtils.buildClientSubject(controller.roomId!!, "tool.result.sent")
            controller.natsClient!!.publishText(subject, message.toString())

            LOG.info("Tool result sent: tool=$toolName, id=$toolUseId")
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to send tool result", e)
        }
    }
}
