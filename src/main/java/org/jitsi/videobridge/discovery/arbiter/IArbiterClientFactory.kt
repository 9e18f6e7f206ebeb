/*
 * Supplies arbiter clients; discoveryClient defaults to the current arbiterClient's own.
 */
package org.jitsi.videobridge.discovery.arbiter

interface IArbiterClientFactory {
    val arbiterClient: IArbiterClient
    val discoveryClient: IDiscoveryClient
        get() = arbiterClient.discoveryClient
}
