/*
 * Exposes the discovery client that an arbiter connection offers.
 */
package org.jitsi.videobridge.discovery.arbiter

interface IArbiterClient {
    val discoveryClient: IDiscoveryClient
}
