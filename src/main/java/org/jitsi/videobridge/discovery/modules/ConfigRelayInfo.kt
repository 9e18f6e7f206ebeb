/*
 * Relay info read live from RelayConfig on every access and never cached.
 */
package org.jitsi.videobridge.discovery.modules

import org.jitsi.videobridge.relay.RelayConfig

object ConfigRelayInfo : IRelayInfo {
    override val enabled: Boolean
        get() = RelayConfig.config.enabled

    override val region: String?
        get() = RelayConfig.config.region

    override val relayId: String
        get() = RelayConfig.config.relayId

    override fun toString(): String {
        // getRelayIdSafe keeps toString from reading relayId when relaying is disabled.
        return "ConfigRelayInfo(enabled='$enabled', region='$region', relayId='${getRelayIdSafe()}')"
    }
}
