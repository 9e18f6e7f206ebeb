/*
 * Keeps a registry of running MUC clients keyed by each config's id, and is also the state
 * listener for all of them. addMucClient turns a JSON config into a case-insensitive settings map
 * and starts a TalkMucClient. removeMucClient and stop shut clients down. All three are
 * synchronized on this object, so the plain map is only touched under that lock. The listener
 * callbacks are not synchronized; they only read the client's id and log.
 */
package org.jitsi.videobridge.xmpp

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.TreeMap
import org.jitsi.utils.logging2.createLogger
import org.jitsi.videobridge.xmpp.muc.TalkConnectionStateListener
import org.jitsi.videobridge.xmpp.muc.TalkMucClient

/**
 * Holds one [TalkMucClient] per config id and logs the connection state changes of each.
 */
class XmppConnection : TalkConnectionStateListener {
    private val logger = createLogger()

    /**
     * Not thread-safe by itself; only the synchronized methods touch it.
     */
    private val mucClients = mutableMapOf<String, TalkMucClient>()

    /**
     * Starts a client for the config's "id"; false when a client with that id is there already.
     * Keys are read in any case, values as text; JSON nulls are left out.
     */
    @Synchronized
    fun addMucClient(config: ObjectNode): Boolean {
        // Jackson's get gives null for a missing "id", so a config without one throws here.
        val id = config["id"].asText()
        if (mucClients.containsKey(id)) {
            return false
        }
        // With a case-insensitive map, TalkMucClient finds HOSTNAME whether the JSON said hostname
        // or HostName. If two keys differ only in case, the later one wins.
        val settings = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        // asText turns non-text values into text, so 5222 becomes "5222" and true becomes "true",
        // which TalkMucClient compares against. JSON nulls are skipped so they read as absent.
        config.properties().forEach { (key, value) -> if (!value.isNull) settings[key] = value.asText() }
        // If the constructor throws on a missing or bad setting, nothing is stored. start only
        // schedules the connect, so this returns before any network I/O.
        mucClients[id] = TalkMucClient(id, settings, this).also { it.start() }
        return true
    }

    /**
     * Stops and drops the client for the config's "id"; false when that id is unknown.
     */
    @Synchronized
    fun removeMucClient(config: ObjectNode): Boolean {
        // The client leaves the map before it stops, so a later add with the same id starts a
        // fresh client.
        val mucClient = mucClients.remove(config["id"].asText()) ?: return false
        mucClient.stop()
        return true
    }

    @Synchronized
    fun stop() {
        // Stops every client under the lock, then empties the map so a later stop does nothing.
        mucClients.values.forEach(TalkMucClient::stop)
        mucClients.clear()
    }

    override fun connected(mucClient: TalkMucClient) = logger.info("Connected: ${mucClient.id}")

    override fun closed(mucClient: TalkMucClient) = logger.info("Closed: ${mucClient.id}")

    override fun closedOnError(mucClient: TalkMucClient) = logger.warn("Closed on error: ${mucClient.id}")

    override fun reconnecting(mucClient: TalkMucClient) = logger.info("Reconnecting: ${mucClient.id}")

    override fun reconnectionFailed(mucClient: TalkMucClient) = logger.warn("Reconnection failed: ${mucClient.id}")

    override fun pingFailed(mucClient: TalkMucClient) = logger.warn("Ping failed: ${mucClient.id}")
}
