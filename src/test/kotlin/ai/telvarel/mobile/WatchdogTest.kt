/*
 * Checks that a running voice session ends by itself when its NATS link breaks, either because the
 * server stops or because the agent stops answering, and then expects a Disconnected status within
 * 40 seconds and voice chat to be inactive.
 */
package ai.telvarel.mobile

import agent.AgentStandIn
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchdogTest : SessionTestBase() {
    override val nats = NatsServer()
    override val agent: AgentStandIn = AgentStandIn(nats.url, NATS_USER, setOf(KEY)).start()

    @Test
    fun lostConnectionShowsDisconnectedAndEndsTheSession() {
        grantMicrophone()
        start()
        waitFor("Speaking") { status() == "Speaking..." }
        // Waiting for a ping shows that the SDK's ping traffic reached the agent before the link
        // is cut.
        waitFor("a ping", seconds = 10) { received("ping").isNotEmpty() }
        nats.stop()
        waitFor("Disconnected", seconds = 40) { "Disconnected" in statuses }
        assertFalse(Telvarel.isVoiceChatActive())
        waitFor("overlay removed") { overlay() == null }
    }

    @Test
    fun unansweredPingShowsDisconnectedAndEndsTheSession() {
        grantMicrophone()
        start()
        waitFor("Speaking") { status() == "Speaking..." }
        agent.stop()
        waitFor("Disconnected", seconds = 40) { "Disconnected" in statuses }
        assertFalse(Telvarel.isVoiceChatActive())
    }
}
