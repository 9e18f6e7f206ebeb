/*
 * Small unit tests for log context parsing, UTC timestamp formatting and round-robin proxy host
 * selection.
 */
package org.jitsi.videobridge.util

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.jitsi.videobridge.xmpp.muc.RoundRobinHostProxyInfo
import org.jivesoftware.smack.proxy.ProxyInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UtilTest {
    @Test
    fun `log context values may hold spaces, also on the last item`() {
        // A value with spaces is kept whole before the next key, for example "x y" for a.
        assertEquals(mapOf("a" to "x y", "b" to "2"), LogContextParser.parseContext("[a=x y b=2]"))
        // A spaced value is also kept whole when it is the last item.
        assertEquals(mapOf("a" to "1", "b" to "x y z"), LogContextParser.parseContext("[a=1 b=x y z]"))
    }

    @Test
    fun `timestamps are formatted in UTC`() {
        // 02:00 at +02:00 is midnight UTC, so the output ends in 00:00:00Z.
        val time = ZonedDateTime.of(1970, 1, 1, 2, 0, 0, 0, ZoneOffset.ofHours(2))
        assertEquals("1970-01-01T00:00:00Z", TimestampFormatter.INSTANCE.format(time))
    }

    @Test
    fun `proxy hosts are handed out in turn`() {
        val proxyInfo = RoundRobinHostProxyInfo(ProxyInfo.ProxyType.SOCKS5, listOf("a", "b", "c"), 1080, null, null)
        // Each read of proxyAddress moves to the next host. Four reads over three hosts wrap back
        // to "a".
        assertEquals(listOf("a", "b", "c", "a"), List(4) { proxyInfo.proxyAddress })
    }
}
