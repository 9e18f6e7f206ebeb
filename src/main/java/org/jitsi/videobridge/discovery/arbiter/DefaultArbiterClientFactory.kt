package org.jitsi.videobridge.discovery.arbiter

import java.net.URI

import org.jitsi.videobridge.discovery.DiscoveryConfig

/**
 * A factory class for creating instances of [IArbiterClient] and [DiscoveryClient].
 *
 * Provides methods for obtaining an instance of [IArbiterClient] and [DiscoveryClient] based on
 * the configuration of the application.
 */
object DefaultArbiterClientFactory: IArbiterClientFactory {

    /**
     * Returns an instance of [IArbiterClient] based on the arbiter address specified in the [DiscoveryConfig]
     * and the API key provided by the same configuration.
     *
     * @return An instance of [IArbiterClient]
     */
    override val arbiterClient: IArbiterClient
        get() = ArbiterClient(URI(DiscoveryConfig.config.arbiterAddress)) { DiscoveryConfig.config.arbiterApiKey }

    /**
     * Retrieves the discovery client from the arbiter client.
     *
     * @return An instance of [IDiscoveryClient] representing the discovery client.
     */
    override val discoveryClient
        get() = super.discoveryClient
}
