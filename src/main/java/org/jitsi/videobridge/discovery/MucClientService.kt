/*
 * Keeps the XMPP connection's MUC clients in line with a desired list of MucConfig entries,
 * tracked by key in a concurrent map. actualizeMucClients compares the list with a copy of the
 * map, then adds new configs and removes stale ones through addMucClient and removeMucClient.
 * Those two methods also skip duplicate adds and unknown removals with a warning.
 */
package org.jitsi.videobridge.discovery

import java.util.concurrent.ConcurrentHashMap
import org.jitsi.utils.logging2.createLogger
import org.jitsi.videobridge.discovery.arbiter.model.Key
import org.jitsi.videobridge.discovery.arbiter.model.MucConfig
import org.jitsi.videobridge.xmpp.XmppConnection

class MucClientService(private val xmppConnection: XmppConnection) {

    private val logger = createLogger()

    private val mucStorage = ConcurrentHashMap<Key, MucConfig>()

    fun actualizeMucClients(
        mucConfigDomains: List<MucConfig>
    ) {
        val mucStorageClone = mucStorage.toMutableMap()
        val toAdd = mutableListOf<MucConfig>()
        mucConfigDomains.forEach {
            // Removing each desired key from the copy leaves only stale entries. For example,
            // stored {A,B} and desired [B,C] give toAdd [C] and toRemove [A]. An existing key is
            // kept as is even if its other fields differ, and a key listed twice is queued twice,
            // with the second add warned as a duplicate.
            val removedConfig: MucConfig? = mucStorageClone.remove(it.key)
            if (removedConfig == null) {
                toAdd += it
            }
        }
        val toRemove = mucStorageClone.values.toMutableList()

        // Adds run before removals.
        toAdd.forEach(::addMucClient)
        toRemove.forEach(::removeMucClient)
    }

    fun addMucClient(mucConfig: MucConfig) {
        val mucConfigKey = mucConfig.key
        val oldValue = mucStorage[mucConfigKey]
        if (oldValue != null) {
            logger.warn("Try adding duplicate muc client: $mucConfigKey")
            return
        }
        // The key is stored before the connection call and stays stored even when that call
        // returns false.
        mucStorage[mucConfigKey] = mucConfig
        val wasAdded: Boolean = xmppConnection.addMucClient(mucConfig.toAddJsonObject())
        if (!wasAdded) {
            logger.error("Muc client not added: $mucConfigKey")
        }
    }

    fun removeMucClient(mucConfig: MucConfig) {
        val mucConfigKey = mucConfig.key
        val oldValue = mucStorage.remove(mucConfigKey)
        if (oldValue == null) {
            logger.warn("Try removing unknown muc client: $mucConfigKey")
            return
        }
        // The connection receives the passed config, not the stored one.
        val wasRemoved = xmppConnection.removeMucClient(mucConfig.toRemoveJsonObject())
        if (!wasRemoved) {
            logger.error("Muc client not removed: $mucConfigKey")
        }
    }
}
