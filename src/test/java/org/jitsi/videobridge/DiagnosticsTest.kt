/*
 * Checks AudioDiagnosticLogger's rate limiting through captured log lines, and
 * InsufficientShareTracker's debug counters and bitrate buckets.
 */
package org.jitsi.videobridge

import org.jitsi.utils.logging2.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiagnosticsTest {
    @Test
    fun `audio diagnostics are limited per instance and process-wide`() {
        val log = LogCapture("audio")
        val first = AudioDiagnosticLogger(Logger("audio"))
        val second = AudioDiagnosticLogger(Logger("audio"))

        first.warn { "first" }
        first.warn { "first again" }
        second.warn { "second" }
        // Waits just over one second before the second round of warnings. The expected list pins
        // which calls are logged on each side of the pause.
        Thread.sleep(1100)
        first.warn { "first after a second" }
        second.warn { "second after a second" }

        // Of five warn calls only two produce a line. The second line carries suppressed=1.
        assertEquals(listOf("first, suppressed=0", "second after a second, suppressed=1"), log.messages.toList())
    }

    @Test
    fun `insufficient shares are counted in the debug state`() {
        InsufficientShareTracker.create(100_000).trackSufficient()
        // Created but never marked sufficient, so it counts toward the insufficient total only.
        InsufficientShareTracker.create(3_000_000)

        val state = InsufficientShareTracker.getDebugState()
        // The debug state is read from the class, not an instance, so these exact counts assume no
        // other tracker was created earlier in the same JVM.
        assertEquals(2, state["total_insufficient_shares_count"].asLong())
        assertEquals(1, state["total_then_sufficient_shares_count"].asLong())
        // 100 000 bps lands in the "<= 200000" bucket and 3 000 000 in "<= 5000000", one in each.
        assertEquals(1, state["bps"]["<= 200000"].asLong())
        assertEquals(1, state["bps"]["<= 5000000"].asLong())
    }
}
