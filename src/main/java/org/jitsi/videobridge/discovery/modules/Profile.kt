/*
 * Feature switches for discovery, with the active profile picked once from DiscoveryConfig when
 * the companion first initialises.
 */
package org.jitsi.videobridge.discovery.modules

import org.jitsi.videobridge.discovery.DiscoveryConfig

sealed class Profile(
    val registrationEnabled: Boolean,
    val statsEnabled: Boolean,
    val xmppTopologyEnabled: Boolean
) {

    companion object {

        val currentProfile: Profile

        init {
            val profileName = DiscoveryConfig.config.profile
            // Names are matched ignoring case, so "CLOUD" selects Cloud, and any unrecognised name
            // falls back to Disabled.
            currentProfile = when {
                profileName.equals("cloud", ignoreCase = true) -> Cloud

                profileName.equals("client", ignoreCase = true) -> Client

                profileName.equals("enabled", ignoreCase = true) -> Enabled

                else -> Disabled
            }
        }
    }
}
