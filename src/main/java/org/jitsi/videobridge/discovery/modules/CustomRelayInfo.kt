/*
 * Relay info built at runtime, equal when the flag, the region and the enabled-only relay id all
 * match.
 */
package org.jitsi.videobridge.discovery.modules

sealed class CustomRelayInfo(
    override val enabled: Boolean,
    override val region: String?
) : IRelayInfo {

    override fun equals(other: Any?): Boolean {
        if (other !is CustomRelayInfo) {
            return false
        }
        return this.enabled == other.enabled &&
                this.region == other.region &&
                this.getRelayIdSafe() == other.getRelayIdSafe()
    }

    /**
     * relayId is left out of the hash, which stays consistent with equals because equal objects
     * share enabled and region.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + (region?.hashCode() ?: 0)
        return result
    }
}
