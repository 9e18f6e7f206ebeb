/*
 * Registers the relay through the discovery client and publishes the resulting relay info to
 * RelayInfoHolder. When registration and config relaying are both enabled, a RetryTaskWrapper on
 * its own single-thread scheduler sends a request built from ConfigRelayInfo and DiscoveryConfig
 * and stores the converted response. Otherwise the config itself is published.
 */
package org.jitsi.videobridge.discovery.modules

import java.util.concurrent.Executors
import org.jitsi.videobridge.discovery.DiscoveryConfig
import org.jitsi.videobridge.discovery.RetryTaskWrapper
import org.jitsi.videobridge.discovery.arbiter.IDiscoveryClient
import org.jitsi.videobridge.discovery.arbiter.model.RegistrationRequest
import org.jitsi.videobridge.discovery.arbiter.model.RegistrationResponse

class RegistrationModule(
    discoveryClientProvider: () -> IDiscoveryClient,
    profile: Profile
) : DiscoveryModule {

    private val enabled = profile.registrationEnabled

    /**
     * Both flags must be true, and if either one is false there is no network call and no
     * executor.
     */
    private val relayConfigTask = if (enabled && ConfigRelayInfo.enabled) {
        val discoveryClient = discoveryClientProvider()
        val service = Executors.newSingleThreadScheduledExecutor()
        RetryTaskWrapper(
            executorService = service,
            retryJob = {
                val registrationRequest = RegistrationRequest(
                    preferredRegion = ConfigRelayInfo.region,
                    relayId = ConfigRelayInfo.relayId,
                    geospace = DiscoveryConfig.config.geospace,
                )
                val registerResponse: RegistrationResponse = discoveryClient.register(registrationRequest)
                RelayInfoHolder.instance.setRelayInfo(registerResponse.toRelayInfo())
                false
            }
        )
    } else {
        // Publishing right away unblocks anything waiting on RelayInfoHolder.
        RelayInfoHolder.instance.setRelayInfo(ConfigRelayInfo)
        AutoCloseable {}
    }

    override fun close() {
        relayConfigTask.close()
    }

    /**
     * A disabled response drops the relay id, so only the region survives.
     */
    private fun RegistrationResponse.toRelayInfo(): IRelayInfo {
        return if (enabled) {
            EnabledRelayInfo(region, relayId)
        } else {
            DisabledRelayInfo(region)
        }
    }
}
