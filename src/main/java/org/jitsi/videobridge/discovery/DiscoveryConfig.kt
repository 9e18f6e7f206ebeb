/*
 * Reads arbiter and discovery settings from the new Jitsi config through delegated properties and
 * exposes one shared instance as config.
 */
package org.jitsi.videobridge.discovery

import org.jitsi.config.JitsiConfig
import org.jitsi.metaconfig.config
import org.jitsi.metaconfig.optionalconfig

/**
 * Configuration properties and values related to discoveryClient.
 */
class DiscoveryConfig {

    val arbiterAddress: String by config { "videobridge.discovery.arbiter.address".from(JitsiConfig.newConfig) }

    val arbiterApiKey: String by config { "videobridge.discovery.arbiter.api-key".from(JitsiConfig.newConfig) }

    /**
     * Unlike the two arbiter values, profile and geospace come from optionalconfig and are
     * nullable.
     */
    val profile: String? by optionalconfig { "videobridge.discovery.profile".from(JitsiConfig.newConfig) }

    val geospace: String? by optionalconfig { "videobridge.discovery.geospace".from(JitsiConfig.newConfig) }

    companion object {
        @JvmField
        val config = DiscoveryConfig()
    }
}
