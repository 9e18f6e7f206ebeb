/*
 * An integration test against a local XMPP server. It adds a MUC client from the first config of
 * stubs/topology.json, waits in the logs for its connection and room join, and checks the room's
 * occupant count from a separate session. It then removes the client and waits for the close.
 * Duplicate adds and removes must return false.
 */
package org.jitsi.videobridge.xmpp

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.jitsi.videobridge.LogCapture
import org.jitsi.videobridge.discovery.arbiter.model.MucConfigJson
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.util.TLSUtils
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.jxmpp.jid.impl.JidCreate

class XmppConnectionTest {
    /**
     * The number of occupants of the stubs' MUC, as Prosody tells another session of the same user.
     */
    private fun occupantsCount(): Int {
        // Logs in with the same user and password as the client under test. It accepts any
        // certificate because the server is local.
        val observer = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("localhost")
            .setHost("localhost")
            .setUsernameAndPassword("bridge", "bridge-password")
            .apply { TLSUtils.acceptAllCertificates(this) }
            .apply { TLSUtils.disableHostnameVerificationForTlsCertificates(this) }
            .build()
            .let(::XMPPTCPConnection)
            .apply { connect().login() }
        // Queries room info without joining, so the observer does not add to the occupant count it
        // reads.
        return MultiUserChatManager.getInstanceFor(observer)
            .getRoomInfo(JidCreate.entityBareFrom("relays@muc.localhost"))
            .occupantsCount
            .also { observer.disconnect() }
    }

    @Test
    @Timeout(60)
    fun `a MUC client connects to Prosody, joins its MUC and closes when removed`() {
        val log = LogCapture("org.jitsi.videobridge.xmpp")
        // The first entry of the topology file, wrapped in MucConfigJson the same way the
        // discovery code receives configs.
        val config = MucConfigJson(
            ObjectMapper().readTree(File("stubs/topology.json"))["xmppConnectionConfigs"][0] as ObjectNode
        )
        // The id logged by XmppConnection's listener callbacks, so the awaited log lines can be
        // matched to this client.
        val id = config.key.id
        val xmppConnection = XmppConnection()

        assertTrue(xmppConnection.addMucClient(config.toAddJsonObject()))
        // Same id, so no second client is started.
        assertFalse(xmppConnection.addMucClient(config.toAddJsonObject()))
        log.await("Connected: $id")
        log.await("Joined relays@muc.localhost")
        // Exactly one occupant, which confirms the duplicate add made no second session.
        assertEquals(1, occupantsCount())

        // The first remove stops the client; the second finds no id.
        assertTrue(xmppConnection.removeMucClient(config.toRemoveJsonObject()))
        assertFalse(xmppConnection.removeMucClient(config.toRemoveJsonObject()))
        // Disconnecting fires Smack's connectionClosed, which XmppConnection logs as Closed.
        log.await("Closed: $id")
    }
}
