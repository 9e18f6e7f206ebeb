/*
 * When the profile enables stats, a RetryTaskWrapper job fetches the bridge statistics JSON and
 * sends it through the discovery client, tagged with the configured relay id. Otherwise close is a
 * no-op.
 */
package org.jitsi.videobridge.discovery.modules

import org.jitsi.videobridge.discovery.RetryTaskWrapper
import org.jitsi.videobridge.discovery.arbiter.IDiscoveryClient
import org.jitsi.videobridge.relay.RelayConfig
import org.jitsi.videobridge.stats.VideobridgeStatisticsShim

class StatsModule(
    discoveryClientProvider: () -> IDiscoveryClient,
    profile: Profile
) : DiscoveryModule {

    private val enabled = profile.statsEnabled

    private val sendStatsTask = if (enabled) {
        val discoveryClient = discoveryClientProvider()
        // When no stats are available the job throws, so the attempt fails instead of sending an
        // empty payload.
        RetryTaskWrapper(
            retryJob = {
                val statsJson = VideobridgeStatisticsShim.getStatsJson()
                    ?: throw RuntimeException("No stats available")
                discoveryClient.sendStats(statsJson.toString(), RelayConfig.config.relayId)
                true
            }
        )
    } else {
        AutoCloseable {}
    }

    override fun close() {
        sendStatsTask.close()
    }
}
