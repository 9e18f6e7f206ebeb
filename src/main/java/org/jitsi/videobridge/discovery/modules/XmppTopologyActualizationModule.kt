/*
 * Keeps the bridge's MUC clients in line with the XMPP topology that the discovery client returns
 * for the configured relay id. Two RetryTaskWrapper jobs share one fetch-and-actualise step. The
 * init task, on a 1-second delay, runs the step and then sets updating. The update task, on a
 * 60-second delay, does nothing until updating is set. With the profile switch off, both are no-op
 * closeables.
 */
package org.jitsi.videobridge.discovery.modules

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jitsi.videobridge.discovery.MucClientService
import org.jitsi.videobridge.discovery.RetryTaskWrapper
import org.jitsi.videobridge.discovery.arbiter.IDiscoveryClient
import org.jitsi.videobridge.relay.RelayConfig
import org.jitsi.videobridge.xmpp.XmppConnection

class XmppTopologyActualizationModule(
    discoveryClientProvider: () -> IDiscoveryClient,
    xmppConnection: XmppConnection,
    profile: Profile
) : DiscoveryModule {

    private val enabled = profile.xmppTopologyEnabled

    private val xmppTopologyInitTask: AutoCloseable
    private val xmppTopologyUpdateTask: AutoCloseable

    /**
     * Volatile so the write made by the init job is seen by the update job.
     */
    @Volatile
    private var updating = false

    init {
        if (enabled) {
            val discoveryClient = discoveryClientProvider()
            val mucClientService = MucClientService(xmppConnection)

            val retryJob = {
                val clusterTopologyConfig = discoveryClient.getXmppTopology(RelayConfig.config.relayId)
                val actualXmppTopology = clusterTopologyConfig.xmppConnectionConfigs
                mucClientService.actualizeMucClients(actualXmppTopology)
                true
            }

            // updating is set only after the shared step returns, so an error thrown by the step
            // leaves it false.
            xmppTopologyInitTask = RetryTaskWrapper(
                retryDelay = 1.toDuration(DurationUnit.SECONDS),
                retryJob = {
                    retryJob()
                    updating = true
                    false
                }
            )

            // Until updating is true, !updating short-circuits to true without fetching.
            xmppTopologyUpdateTask = RetryTaskWrapper(
                retryDelay = 60.toDuration(DurationUnit.SECONDS),
                retryJob = {
                    !updating || retryJob()
                }
            )
        } else {
            xmppTopologyInitTask = AutoCloseable {}
            xmppTopologyUpdateTask = AutoCloseable {}
        }
    }

    override fun close() {
        xmppTopologyUpdateTask.close()
        xmppTopologyInitTask.close()
    }
}
