/*
 * Tests MucClientService's add and remove decisions over connection configs, and the two ways a
 * config is read: a raw ObjectNode wrapped in MucConfigJson, and a typed topology response.
 * XmppConnection is a mock that records the ids passed to add and remove, so no XMPP traffic
 * happens.
 */
package org.jitsi.videobridge.discovery

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.mockk.every
import io.mockk.mockk
import org.jitsi.videobridge.discovery.arbiter.model.MucConfigJson
import org.jitsi.videobridge.discovery.arbiter.model.TopologyResponseLocal.Companion.readTopologyResponse
import org.jitsi.videobridge.xmpp.XmppConnection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TopologyTest {
    /**
     * The Kotlin module lets Jackson build the typed topology classes.
     */
    private val objectMapper = ObjectMapper().registerKotlinModule()

    private fun mucConfig(json: String) = MucConfigJson(objectMapper.readTree(json) as ObjectNode)

    /**
     * Only hostname, username and password are given, so port and domain are null in the key.
     */
    private fun userConfig(username: String, password: String = "password") =
        mucConfig("""{"hostname": "host", "username": "$username", "password": "$password"}""")

    @Test
    fun `actualizing adds new keys, leaves kept ones and removes missing ones`() {
        val added = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val xmppConnection = mockk<XmppConnection> {
            // Records the "id" of each config passed in and answers true, like a successful add.
            every { addMucClient(any()) } answers { added += firstArg<ObjectNode>()["id"].asText(); true }
            every { removeMucClient(any()) } answers { removed += firstArg<ObjectNode>()["id"].asText(); true }
        }
        val service = MucClientService(xmppConnection)
        val (a, b, c) = listOf("a", "b", "c").map { userConfig(it) }

        // Starting from an empty state, this adds a and b.
        service.actualizeMucClients(listOf(a, b))
        // b differs only in password, so its key is unchanged and it is kept. c is new and added,
        // and a is missing so it is removed.
        service.actualizeMucClients(listOf(userConfig("b", "changed"), c))
        // c is already present, so it is not added a second time.
        service.addMucClient(c)
        // a was already removed, so there is no second remove.
        service.removeMucClient(a)

        // The expected adds are a, b and c, each exactly once.
        assertEquals(listOf(a, b, c).map { it.key.id }, added)
        assertEquals(3, added.distinct().size)
        assertEquals(listOf(a.key.id), removed)
    }

    @Test
    fun `a raw config is read in any case and handed on as text with its id`() {
        // Keys in mixed case, a number for the port and a boolean for the certificate flag.
        val config = mucConfig(
            """{"HostName": "host", "PORT": 5222, "domain": "dom", "USERNAME": "user", "disable_certificate_verification": true}"""
        )
        // Key lookups ignore case: "HostName" and "USERNAME" are still found.
        assertEquals("host", config.hostname)
        assertEquals("dom", config.domain)
        assertEquals("user", config.username)

        val added = config.toAddJsonObject()
        // The number goes on as the text "5222", under the key with its original case.
        assertEquals("5222", added["PORT"].textValue())
        assertEquals("true", added["disable_certificate_verification"].textValue())
        // The handed-on object carries the key's id as "id", which XmppConnection uses to track
        // clients.
        assertEquals(config.key.id, added["id"].textValue())
    }

    @Test
    fun `a typed topology gives the id of a raw config with the same four fields`() {
        // A typed parse; the explicit null for DISABLE_CERTIFICATE_VERIFICATION must be accepted.
        val typed = objectMapper.readTopologyResponse(
            """{"xmppConnectionConfigs": [{"hostname": "host", "port": "5222", "domain": "dom", "username": "user",
            "password": "secret", "MUC_JIDS": "room@muc.host", "MUC_NICKNAME": "nick",
            "DISABLE_CERTIFICATE_VERIFICATION": null}]}""".toByteArray()
        ).xmppConnectionConfigs.single().toAddJsonObject()
        val raw = mucConfig("""{"hostname": "host", "port": "5222", "domain": "dom", "username": "user"}""")

        // Same four fields give the same id, whatever the password and MUC settings.
        assertEquals(raw.key.id, typed["id"].textValue())
        assertEquals("room@muc.host", typed["MUC_JIDS"].textValue())
    }
}
