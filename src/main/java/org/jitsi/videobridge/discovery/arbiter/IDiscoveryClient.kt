/*
 * Operations against the arbiter's discovery service: registering, reading XMPP topology and
 * sending stats, where a null clientId means no relay id is sent.
 */
package org.jitsi.videobridge.discovery.arbiter

import org.jitsi.videobridge.discovery.arbiter.model.RegistrationRequest
import org.jitsi.videobridge.discovery.arbiter.model.RegistrationResponse
import org.jitsi.videobridge.discovery.arbiter.model.TopologyResponse

interface IDiscoveryClient {
    fun register(registrationRequest: RegistrationRequest): RegistrationResponse
    fun getXmppTopology(clientId: String?): TopologyResponse
    fun sendStats(payload: String, clientId: String?)
}
