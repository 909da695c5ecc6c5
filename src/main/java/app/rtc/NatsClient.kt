/*
 * Wraps a NATS connection for publishing, subscribing and request/reply. The connection is
 * assigned from outside and must be set before any call is made. Every subscription goes through
 * one dispatcher, which is created the first time it is needed, and each subscription is recorded
 * in the subscriptions list.
 */
package app.rtc

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import io.nats.client.MessageHandler
import io.nats.client.Subscription
import java.time.Duration
import java.util.ArrayList

class NatsClient {
    val logger = LoggerFactory.create("NatsConnection")
    /**
     * This is null until it is assigned. While it is null, publish throws IllegalStateException,
     * and request and getDispatcher throw NullPointerException.
     */
    var connection: Connection? = null
    /**
     * Each subscription made through subscribe is appended here, and nothing in this class removes
     * them.
     */
    val subscriptions = ArrayList<Subscription>()
    private var dispatcher: Dispatcher? = null

    /**
     * Once a dispatcher is cached, it is returned from then on without looking at connection
     * again. So a connection assigned later does not get a new dispatcher.
     */
    fun getDispatcher(): Dispatcher {
        // Shared dispatcher with a no-op default handler; each subscription supplies its own handler
        return (dispatcher
            ?: connection?.createDispatcher { _: Message? -> }.also { dispatcher = it })!!
    }

    // --- Send ---
    fun publish(subject: String, data: ByteArray) {
        val conn = connection
        // Copying connection into a local first lets the smart cast hold, so the publish below
        // uses the same instance that was checked.
        checkNotNull(conn) { "Not connected to NATS server" }
        conn.publish(subject, data)
    }

    fun publishText(subject: String, message: String) {
        // The text is encoded as UTF-8 bytes, so subscribers must decode it as UTF-8.
        publish(subject, message.toByteArray(Charsets.UTF_8))
    }

    // --- Subscribe ---
    fun subscribe(subject: String, handler: MessageHandler): Subscription {
        val dispatcher = getDispatcher()

        val sub = dispatcher.subscribe(subject, handler)
        subscriptions.add(sub)
        Logger.debug(logger, "subscribed to: $sub")
        return sub
    }

    fun subscribe(subject: String, handler: (Message) -> Unit) {
        // This overload returns nothing, so the subscription it creates can only be reached
        // through the subscriptions list.
        subscribe(subject, MessageHandler { message -> handler.invoke(message) })
    }

    // --- Request/Reply ---
    fun request(subject: String, data: ByteArray, timeout: Duration): Message? {
        Logger.debug(logger, "Request to $subject: $data")
        return connection!!.request(subject, data, timeout)
    }

    fun requestText(subject: String, message: String, timeout: Duration): Message? {
        // The text is sent as UTF-8 bytes, the same as publishText.
        return request(subject, message.toByteArray(Charsets.UTF_8), timeout)
    }
}
