/*
 * An end-to-end test that runs main against a TestArbiter and checks the register, stats and
 * topology requests it makes. It relies on test configuration (test-key, test-region, test-relay,
 * test-geospace). It also needs stubs/topology.json to point at an XMPP server the test can reach,
 * because it ends by waiting for a Connected log line.
 */
package org.jitsi.videobridge

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import kotlin.concurrent.thread
import org.jitsi.videobridge.discovery.modules.RelayInfoHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class MainTest {
    @Test
    @Timeout(60)
    fun `main registers, sends stats and joins the MUCs of the topology`() {
        val arbiter = TestArbiter(
            mapOf(
                "/register" to """{"enabled": true, "region": "answered-region", "relayId": "answered-relay"}""",
                "/stats" to "",
                "/xmpp-topology" to File("stubs/topology.json").readText(),
            )
        )
        // Set before main starts, so that main's discovery talks to the local TestArbiter.
        System.setProperty("videobridge.discovery.arbiter.address", arbiter.address)
        val log = LogCapture("org.jitsi.videobridge.xmpp")

        // A daemon thread, because main never returns and must not keep the JVM alive after the
        // test.
        thread(isDaemon = true) { main() }

        val register = arbiter.await("/register")
        assertEquals("test-key", register.headers.getFirst("X-API-Key"))
        // The register body carries the configured values, not the ones the arbiter answers with.
        assertEquals(
            mapOf("preferredRegion" to "test-region", "relayId" to "test-relay", "geospace" to "test-geospace"),
            ObjectMapper().readValue(register.body, Map::class.java)
        )
        // After registration, RelayInfoHolder holds the arbiter's answer instead of the configured
        // region and relay id.
        assertEquals("answered-region", RelayInfoHolder.instance.region)
        assertEquals("answered-relay", RelayInfoHolder.instance.relayId)

        val stats = arbiter.await("/stats")
        // The stats request still names the configured relay id in its Relay-Id header.
        assertEquals("test-relay", stats.headers.getFirst("Relay-Id"))
        // The stats body must hold a JSON object under "metrics".
        assertTrue(ObjectMapper().readTree(stats.body)["metrics"].isObject)

        assertEquals("test-relay", arbiter.await("/xmpp-topology").headers.getFirst("Relay-Id"))
        // The prefix alone matches a Connected line for any client id.
        log.await("Connected: ")
    }
}
