/*
 * Holds a MUC connection config bound from JSON, with the upper-case property names mapped onto
 * private fields. It writes every field back out, password included, under the
 * MucClientConfiguration key names plus an id.
 */
package org.jitsi.videobridge.discovery.arbiter.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import org.jitsi.xmpp.mucclient.MucClientConfiguration

class MucConfigDto(
    override var hostname: String,
    override var port: String?,
    override var domain: String?,
    override var username: String,

    private var password: String,
    @JsonProperty("MUC_JIDS") private var mucJids: String,
    @JsonProperty("MUC_NICKNAME") private var mucNickname: String,
    @JsonProperty("DISABLE_CERTIFICATE_VERIFICATION") private var disableCertificateVerification: String?,
) : MucConfig {
    override fun toAddJsonObject(): ObjectNode =
        JsonNodeFactory.instance.objectNode().apply {
            // This is the same id that toRemoveJsonObject writes, since both read key.id.
            put("id", key.id)
            put(MucClientConfiguration.HOSTNAME, hostname)
            // Jackson's put stores a JSON null when port, domain or the certificate flag is null,
            // so the key is still present rather than left out.
            put(MucClientConfiguration.PORT, port)
            put(MucClientConfiguration.DOMAIN, domain)
            put(MucClientConfiguration.USERNAME, username)

            put(MucClientConfiguration.PASSWORD, password)
            put(MucClientConfiguration.MUC_JIDS, mucJids)
            put(MucClientConfiguration.MUC_NICKNAME, mucNickname)
            put(MucClientConfiguration.DISABLE_CERTIFICATE_VERIFICATION, disableCertificateVerification)
        }

}
