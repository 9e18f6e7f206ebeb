/*
 * Relay settings, read through config property delegates from JitsiConfig.newConfig. Java callers
 * reach the single shared instance as the static field RelayConfig.config.
 */
package org.jitsi.videobridge.relay

import org.jitsi.config.JitsiConfig
import org.jitsi.metaconfig.config
import org.jitsi.metaconfig.optionalconfig

/**
 * Configuration of this bridge as a relay. Region is null when unset.
 */
class RelayConfig {

    val enabled: Boolean by config { "videobridge.relay.enabled".from(JitsiConfig.newConfig) }

    val region: String? by optionalconfig { "videobridge.relay.region".from(JitsiConfig.newConfig) }

    /**
     * Required: reading it when the key is absent fails instead of giving null.
     */
    val relayId: String by config { "videobridge.relay.relay-id".from(JitsiConfig.newConfig) }

    companion object {
        @JvmField
        val config = RelayConfig()
    }
}
