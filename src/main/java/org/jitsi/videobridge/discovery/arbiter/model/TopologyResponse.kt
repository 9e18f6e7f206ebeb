/*
 * Exposes the list of MUC connection configs in a topology.
 */
package org.jitsi.videobridge.discovery.arbiter.model

interface TopologyResponse {
    val xmppConnectionConfigs: List<MucConfig>
}
