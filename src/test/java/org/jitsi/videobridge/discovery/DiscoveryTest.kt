/*
 * Checks that the Disabled profile never asks for an arbiter client, and how DiscoveryClient
 * handles error statuses, an empty topology and the Relay-Id header against a local TestArbiter.
 */
package org.jitsi.videobridge.discovery

import java.net.URI
import org.jitsi.videobridge.TestArbiter
import org.jitsi.videobridge.discovery.arbiter.DiscoveryClient
import org.jitsi.videobridge.discovery.arbiter.IArbiterClient
import org.jitsi.videobridge.discovery.arbiter.IArbiterClientFactory
import org.jitsi.videobridge.discovery.arbiter.model.RegistrationRequest
import org.jitsi.videobridge.discovery.modules.Disabled
import org.jitsi.videobridge.discovery.modules.RelayInfoHolder
import org.jitsi.videobridge.xmpp.XmppConnection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DiscoveryTest {
    @Test
    fun `the disabled profile asks for no client and keeps the configured relay info`() {
        // Any read of arbiterClient fails the test at once.
        val factory = object : IArbiterClientFactory {
            override val arbiterClient: IArbiterClient
                get() = fail("No module may ask for a client")
        }
        // Runs the whole lifecycle: construct, attach an XmppConnection, then close.
        Discovery(Disabled, factory).apply { withXmppConnection(XmppConnection()) }.close()

        // The values from the test configuration stay in place because nothing registered.
        assertEquals("test-relay", RelayInfoHolder.instance.relayId)
        assertEquals("test-region", RelayInfoHolder.instance.region)
    }

    @Test
    fun `error statuses and a topology without configs throw, Relay-Id only goes with a client id`() {
        // Only "/xmpp-topology" is answered, with an empty object. Every other path gives 404.
        TestArbiter(mapOf("/xmpp-topology" to "{}")).use { arbiter ->
            val client = DiscoveryClient(URI(arbiter.address)) { "key" }

            // "/register" is not in the map, so the 404 must surface as a RuntimeException.
            assertThrows<RuntimeException> { client.register(RegistrationRequest(null, null, null)) }
            // A 200 answer of "{}" has no configs, so both topology calls throw, with and without
            // a relay id.
            assertThrows<Exception> { client.getXmppTopology(null) }
            assertThrows<Exception> { client.getXmppTopology("relay") }

            // Destructuring takes the first two topology requests in the order the calls were
            // made, and throws if fewer than two were recorded.
            val (withoutId, withId) = arbiter.requests.filter { it.path == "/xmpp-topology" }
            // A null relay id sends no Relay-Id header at all.
            assertFalse(withoutId.headers.containsKey("Relay-Id"))
            assertEquals("relay", withId.headers.getFirst("Relay-Id"))
        }
    }
}
