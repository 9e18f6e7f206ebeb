/*
 * Relay info for a disabled relay, holding only a region.
 */
package org.jitsi.videobridge.discovery.modules

class DisabledRelayInfo(region: String?) : CustomRelayInfo(false, region) {

    /**
     * Every read throws IllegalStateException.
     */
    override val relayId: String by lazy {
        error("Use after enabled only")
    }

    override fun toString(): String {
        return "DisabledRelayInfo(region='$region')"
    }
}
