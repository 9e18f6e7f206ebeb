package org.jitsi.videobridge.discovery.arbiter

import java.net.URI

/**
 * A client presenting a reference to the actual HTTP client implementation of the service
 */
class ArbiterClient(replicaUri: URI, apiKeyProvider: () -> String) : IArbiterClient {

    /**
     * The key provider is passed on unchanged, so the key is read again for every request.
     */
    override val discoveryClient: IDiscoveryClient = DiscoveryClient(replicaUri, apiKeyProvider)
}
