/*
 * Groups the discovery modules that share one profile and arbiter client factory. Registration and
 * stats modules exist from construction, and withXmppConnection appends an XMPP topology module.
 * close closes each module in list order, logging and swallowing exceptions so that one failing
 * module does not stop the rest.
 */
package org.jitsi.videobridge.discovery

import org.jitsi.utils.logging2.createLogger
import org.jitsi.videobridge.discovery.arbiter.IArbiterClientFactory
import org.jitsi.videobridge.discovery.modules.DiscoveryModule
import org.jitsi.videobridge.discovery.modules.Profile
import org.jitsi.videobridge.discovery.modules.RegistrationModule
import org.jitsi.videobridge.discovery.modules.StatsModule
import org.jitsi.videobridge.discovery.modules.XmppTopologyActualizationModule
import org.jitsi.videobridge.xmpp.XmppConnection

class Discovery(
    private val profile: Profile,
    private val factory: IArbiterClientFactory
) : AutoCloseable {
    val logger = createLogger()

    /**
     * Modules get the factory's discoveryClient method reference rather than a client, so they
     * obtain clients themselves.
     */
    private val modules = mutableListOf<DiscoveryModule>(
        RegistrationModule(factory::discoveryClient, profile),
        StatsModule(factory::discoveryClient, profile),
    )

    override fun close() {
        modules.forEach(::safeClose)
    }

    /**
     * Each call appends another topology module.
     */
    fun withXmppConnection(xmppConnection: XmppConnection) {
        modules += XmppTopologyActualizationModule(
            discoveryClientProvider = factory::discoveryClient,
            xmppConnection = xmppConnection,
            profile = profile
        )
    }

    private fun safeClose(module: DiscoveryModule) {
        try {
            module.close()
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }
}
