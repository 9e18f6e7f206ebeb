/*
 * Relay state contract in which relayId is meaningful only when enabled is true.
 */
package org.jitsi.videobridge.discovery.modules

sealed interface IRelayInfo {

    val enabled: Boolean

    val region: String?

    val relayId: String
}
