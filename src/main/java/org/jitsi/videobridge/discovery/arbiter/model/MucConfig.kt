/*
 * Describes one MUC connection by four identifying fields and renders it as JSON, either in full
 * for adding it or by id alone for removing it.
 */
package org.jitsi.videobridge.discovery.arbiter.model

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode

sealed interface MucConfig {
    val hostname: String
    val port: String?
    val domain: String?
    val username: String

    /**
     * Built anew on every read, so it always reflects the current field values.
     */
    val key: Key
        get() = Key(
            hostname = hostname,
            port = port,
            domain = domain,
            username = username,
        )

    fun toRemoveJsonObject(): ObjectNode =
        JsonNodeFactory.instance.objectNode().apply {
            put("id", key.id)
        }

    fun toAddJsonObject(): ObjectNode
}
