/*
 * Wraps one Smack TCP connection that logs in and stays in a fixed list of MUC rooms. Everything
 * is built in the constructor from the settings map, so a missing required key, a bad port or a
 * bad JID fails construction before any connect. The init block links Smack's connection,
 * reconnection and ping callbacks to the listener and turns on automatic reconnection and rejoin.
 * start schedules a retrying task on the shared pool that connects, logs in and joins. stop
 * cancels that task, leaves the rooms and disconnects.
 */
package org.jitsi.videobridge.xmpp.muc

import org.jitsi.retry.RetryStrategy
import org.jitsi.retry.SimpleRetryTask
import org.jitsi.utils.logging2.createLogger
import org.jitsi.videobridge.util.TaskPools
import org.jitsi.xmpp.mucclient.MucClientConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.util.TLSUtils
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.ping.PingManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * One XMPP connection made from a MUC client config (keys as in [MucClientConfiguration]). [start] connects
 * and logs in, retrying until that succeeds, then joins each MUC of MUC_JIDS (comma-separated) as
 * MUC_NICKNAME. State changes are reported to [listener].
 */
class TalkMucClient(
    val id: String,
    config: Map<String, String>,
    private val listener: TalkConnectionStateListener
) {
    private val logger = createLogger()

    /**
     * Each client has its own strategy, so cancelling one never stops another client's retries.
     */
    private val retryStrategy = RetryStrategy(TaskPools.SCHEDULED_POOL)

    /**
     * getValue throws NoSuchElementException when HOSTNAME is absent, and the same holds for the
     * other getValue lookups below.
     */
    private val hostname = config.getValue(MucClientConfiguration.HOSTNAME)

    /**
     * The port defaults to 5222, and text that is not a number throws NumberFormatException. The
     * XMPP domain falls back to the host name.
     */
    private val connection = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder()
            .setHost(hostname)
            .setPort(config[MucClientConfiguration.PORT]?.toInt() ?: 5222)
            .setXmppDomain(config[MucClientConfiguration.DOMAIN] ?: hostname)
            .setUsernameAndPassword(
                config.getValue(MucClientConfiguration.USERNAME),
                config.getValue(MucClientConfiguration.PASSWORD)
            )
            .apply {
                // Only the exact text "true" turns certificate and hostname checks off. A JSON
                // boolean true reaches here as "true" through XmppConnection's asText.
                if (config[MucClientConfiguration.DISABLE_CERTIFICATE_VERIFICATION] == "true") {
                    TLSUtils.acceptAllCertificates(this)
                    TLSUtils.disableHostnameVerificationForTlsCertificates(this)
                }
            }
            .build()
    )

    /**
     * Smack keeps one manager per connection. The rooms and the rejoin flag below all hang off it.
     */
    private val mucManager = MultiUserChatManager.getInstanceFor(connection)

    private val mucs = config.getValue(MucClientConfiguration.MUC_JIDS).split(",")
        .map { mucManager.getMultiUserChat(JidCreate.entityBareFrom(it.trim())) }

    private val nickname = Resourcepart.from(config.getValue(MucClientConfiguration.MUC_NICKNAME))

    /**
     * These callbacks fire on Smack's threads and pass this client to the listener.
     */
    init {
        connection.addConnectionListener(object : ConnectionListener {
            // Also fires when a stream is resumed, which is reported as connected as well.
            override fun authenticated(connection: XMPPConnection, resumed: Boolean) =
                listener.connected(this@TalkMucClient)

            override fun connectionClosed() = listener.closed(this@TalkMucClient)

            override fun connectionClosedOnError(e: Exception) = listener.closedOnError(this@TalkMucClient)
        })
        ReconnectionManager.getInstanceFor(connection).apply {
            enableAutomaticReconnection()
            addReconnectionListener(object : ReconnectionListener {
                override fun reconnectingIn(seconds: Int) = listener.reconnecting(this@TalkMucClient)

                override fun reconnectionFailed(e: Exception) = listener.reconnectionFailed(this@TalkMucClient)
            })
        }
        // In this lambda, this is the TalkMucClient, so it needs no this@ label, unlike the object
        // expressions above.
        PingManager.getInstanceFor(connection).registerPingFailedListener { listener.pingFailed(this) }
        // Smack rejoins the rooms after an automatic reconnect, so start's task does not have to
        // run again.
        mucManager.setAutoJoinOnReconnect(true)
    }

    fun start() {
        // Runs at once. Any exception reschedules it after 5000 ms, because the third argument is
        // true, until it gets through or stop cancels it.
        retryStrategy.runRetryingTask(SimpleRetryTask(0, 5000, true) {
            // Each step is guarded, so a retry after a partial success skips what is already done.
            // For example, if login fails, the next run does not connect again.
            if (!connection.isConnected) {
                connection.connect()
            }
            if (!connection.isAuthenticated) {
                connection.login()
            }
            // Only rooms not yet joined are tried. If the second of three joins throws, the next
            // run starts again from that room.
            mucs.filterNot { it.isJoined }.forEach {
                it.join(nickname)
                logger.info("Joined ${it.room} as $nickname: $id")
            }
            // False ends the retrying once connect, login and every join have succeeded.
            false
        })
    }

    /**
     * Leaves the MUCs and disconnects.
     */
    fun stop() {
        // Cancels first, so a pending retry cannot reconnect after the disconnect below. A run
        // already in progress may still finish.
        retryStrategy.cancel()
        // Errors from leave are swallowed so that the disconnect below always runs.
        mucs.filter { it.isJoined }.forEach { runCatching { it.leave() } }
        connection.disconnect()
    }
}
