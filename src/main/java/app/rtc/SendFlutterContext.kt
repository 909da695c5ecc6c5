/*
 * Forwards a JSON string from Flutter to the room. It parses the string, tags it with source
 * "flutter", gzips it and publishes it on the "page.metadata_updated" client subject. With no room
 * or client, the context is dropped and not stored. All exceptions, including a JSONException from
 * malformed input, are logged and swallowed.
 */
package app.rtc

import ai.telvarel.mobile.VoiceChatController
import android.util.Log
import app.messaging.MessageUtils
import org.json.JSONObject

class SendFlutterContext(private val owner: VoiceChatController, private val json: String) {
    suspend fun send() {
        try {
            if (owner.roomId == null || owner.natsClient == null) {
                Log.w(VoiceChatController.LOG.tag, "Cannot send Flutter context - room not initialized")
                return
            }

            val payload = JSONObject(json)
            // put overwrites any "source" key already present in the input.
            payload.put("source", "flutter")

            val subject = MessageUtils.buildClientSubject(owner.roomId!!, "page.metadata_updated")
            val compressed = MessageUtils.gzipCompress(payload.toString())
            owner.natsClient!!.publish(subject, compressed)
            Logger.debug(VoiceChatController.LOG, "$subject Flutter context length: ${compressed.size} bytes")

            Log.i(VoiceChatController.LOG.tag, "Flutter context sent to AI agent")
        } catch (e: Exception) {
            Log.e(VoiceChatController.LOG.tag, "Failed to update Flutter context", e)
        }
    }
}
