/*
 * Publishes a held context update to the room's client subject as gzip-compressed JSON over the
 * controller's NATS client, logging the counts it carried.
 */
package app.rtc

import ai.telvarel.mobile.ContextUpdate
import ai.telvarel.mobile.VoiceChatController
import ai.telvarel.mobile.VoiceChatController.Companion.LOG
import android.util.Log
import app.messaging.MessageUtils

internal class SendPendingContextUpdate(
    private val contextUpdate: ContextUpdate,
    private val controller: VoiceChatController
) {
    suspend operator fun invoke() {
        try {
            val json = contextUpdate.toJson()
            // A null room id or NATS client throws here and lands in the catch, so the update is
            // logged as failed and not sent.
            val subject = MessageUtils.buildClientSubject(controller.roomId!!, "context.updated")
            val compressed = MessageUtils.gzipCompress(json.toString())
            controller.natsClient!!.publish(subject, compressed)
            LOG.v(
                "Pending context update sent: ${contextUpdate.routes.size} routes, " +
                    "${contextUpdate.intents.size} intents, ${contextUpdate.intentStates.size} intent states, " +
                    "${contextUpdate.intentPrompts.size} intent prompts"
            )
        } catch (e: Exception) {
            Log.e(LOG.tag, "Failed to send pending context update", e)
        }
    }
}
