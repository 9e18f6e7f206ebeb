/*
 * Starts the endpoint message send task, builds the XMPP connection registry and hands it to
 * Discovery for the current profile. A shutdown hook closes them in reverse order.
 */
@file:JvmName("Main")

package org.jitsi.videobridge

import org.jitsi.videobridge.discovery.Discovery
import org.jitsi.videobridge.discovery.arbiter.DefaultArbiterClientFactory
import org.jitsi.videobridge.discovery.modules.Profile
import org.jitsi.videobridge.xmpp.XmppConnection

/**
 * Starts the bridge's discovery for the configured profile and runs until the process is stopped.
 */
fun main() {
    EndpointMessageSendTask.INSTANCE.start()
    val xmppConnection = XmppConnection()
    val discovery = Discovery(Profile.currentProfile, DefaultArbiterClientFactory)
    discovery.withXmppConnection(xmppConnection)
    Runtime.getRuntime().addShutdownHook(Thread {
        discovery.close()
        xmppConnection.stop()
        EndpointMessageSendTask.INSTANCE.stop()
    })
    // A thread joining itself never returns, so main blocks until the JVM exits.
    Thread.currentThread().join()
}
