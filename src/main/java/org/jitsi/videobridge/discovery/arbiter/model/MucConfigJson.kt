/*
 * Wraps a raw JSON object that describes a MUC connection. The constructor reads its four
 * identifying fields case-insensitively. When an add request is asked for, it stamps the id onto
 * the object and rewrites numeric and boolean values as text in place.
 */
package org.jitsi.videobridge.discovery.arbiter.model

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.JsonNodeType
import com.fasterxml.jackson.databind.node.ObjectNode
import org.jitsi.xmpp.mucclient.MucClientConfiguration

class MucConfigJson(
    private val jsonObject: ObjectNode,
) : MucConfig {
    override val hostname: String
    override val port: String?
    override val domain: String?
    override val username: String

    init {
        // The cast throws when the field is missing or is not a string, so construction fails
        // without a hostname or username. Port and domain may be null.
        hostname = extract<String>(MucClientConfiguration.HOSTNAME) as String
        port = extract(MucClientConfiguration.PORT)
        domain = extract(MucClientConfiguration.DOMAIN)
        username = extract<String>(MucClientConfiguration.USERNAME) as String
    }

    /**
     * This mutates and returns the wrapped object itself, so a second call works on the already
     * converted node.
     */
    override fun toAddJsonObject(): ObjectNode = jsonObject.apply {
        put("id", key.id)

        val iterator = fields().iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val newValue = convertToString(entry.value)
            if (newValue != null) {
                entry.setValue(JsonNodeFactory.instance.textNode(newValue))
            }
        }
    }

    /**
     * For example, 5222 becomes "5222" and true becomes "true". A fractional number loses its
     * fraction through asLong. Strings, nulls and nested nodes return null and stay unchanged.
     */
    private fun convertToString(node: JsonNode): String? = if (node.nodeType === JsonNodeType.NUMBER) {
        node.asLong().toString()
    } else if (node.nodeType === JsonNodeType.BOOLEAN) {
        node.asBoolean().toString()
    } else {
        null
    }

    // Case-insensitive lookup of a field; only string values are returned.
    private inline fun <reified T : String> extract(key: String): T? {
        // When two keys differ only by case, the first one met wins.
        val key = key.uppercase()
        jsonObject.fields().forEach { entry ->
            if (entry.key.uppercase() == key) {
                return if (entry.value.nodeType === JsonNodeType.STRING) {
                    entry.value.asText() as T
                } else {
                    null
                }
            }
        }
        return null
    }
}
