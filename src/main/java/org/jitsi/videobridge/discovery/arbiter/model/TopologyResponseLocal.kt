/*
 * Jackson-bound topology whose configs are concrete MucConfigDto objects, which fill
 * TopologyResponse's list through covariance.
 */
package org.jitsi.videobridge.discovery.arbiter.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

class TopologyResponseLocal(
    override var xmppConnectionConfigs: List<MucConfigDto>,
) : TopologyResponse {
    companion object {
        /**
         * Called with an ObjectMapper receiver, it returns the result typed as the interface.
         */
        fun ObjectMapper.readTopologyResponse(src: ByteArray): TopologyResponse =
            readValue<TopologyResponseLocal>(src)
    }
}
