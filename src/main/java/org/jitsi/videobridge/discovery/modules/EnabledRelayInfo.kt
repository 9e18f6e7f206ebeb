/*
 * Relay info for an enabled relay, carrying both its region and its relay id.
 */
package org.jitsi.videobridge.discovery.modules

class EnabledRelayInfo(region: String?, override val relayId: String) : CustomRelayInfo(true, region) {

    override fun toString(): String {
        return "EnabledRelayInfo(region='$region', relayId='$relayId')"
    }
}
