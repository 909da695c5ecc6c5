/*
 * Publishes a ContextUpdate to the room over NATS. The update is turned into JSON, gzip-compressed
 * and sent on the room's "context.updated" client subject. If the owner has no roomId or
 * natsClient yet, the update is stored as pendingContextUpdate instead of being sent. Any
 * exception is logged and swallowed, so send() never throws.
 */
package app.rtc

import ai.telvarel.mobile.ContextUpdate
import ai.telvarel.mobile.VoiceChatController
import android.util.Log
import app.messaging.MessageUtils

class SendContextUpdate(private val update: ContextUpdate, private val owner: VoiceChatController) {
    suspend fun send() {
        try {
            if (owner.roomId == null || owner.natsClient == null) {
                Log.w(
                    VoiceChatController.LOG.tag,
                    "Cannot send context update - room not initialized, storing as pending"
                )
                // This replaces any update already pending, so only the latest one is kept until
                // the room is ready.
                owner.pendingContextUpdate = update
                return
            }

            val json = update.toJson()
            val subject = MessageUtils.buildClientSubject(owner.roomId!!, "context.updated")

            // The logged size is the compressed byte count, not the JSON length.
            val compressed = MessageUtils.gzipCompress(json.toString())
            owner.natsClient!!.publish(subject, compressed)
            Logger.debug(VoiceChatController.LOG, "${subject} Context update length: ${compressed.size} bytes")
            Log.i(
                VoiceChatController.LOG.tag,
                "Context update sent to AI agent: ${update.routes.size} routes, ${update.intents.size} intents, ${update.intentStates.size} intent states, ${update.intentPrompts.size} intent prompts"
            )
        } catch (e: Exception) {
            Log.e(VoiceChatController.LOG.tag, "Failed to send context update", e)
        }
    }
}
