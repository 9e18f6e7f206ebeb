/*
 * Process-wide holder that publishes relay info once and makes readers wait for it. The first
 * setRelayInfo stores the value and opens a one-shot latch. Later calls keep the stored value and
 * only warn when the new one differs. Every getter blocks until that first set.
 */
package org.jitsi.videobridge.discovery.modules

import java.util.concurrent.CountDownLatch
import kotlin.jvm.JvmStatic
import org.jitsi.utils.logging2.Logger
import org.jitsi.utils.logging2.createLogger

class RelayInfoHolder private constructor() : IRelayInfo {

    private val logger: Logger = createLogger()

    private lateinit var relayInfo: IRelayInfo

    private val latch = CountDownLatch(1)

    override val enabled: Boolean
        get() = waitRelayInfo().enabled

    override val region: String?
        get() = waitRelayInfo().region

    override val relayId: String
        get() = waitRelayInfo().relayId

    fun setRelayInfo(relayInfo: IRelayInfo) {
        if (!this.isInitialized0()) {
            this.relayInfo = relayInfo
            this.latch.countDown()
        } else {
            // The comparison uses equals, so an equal CustomRelayInfo from a repeated registration
            // is ignored without a warning.
            if (this.relayInfo != relayInfo) {
                logger.warn("Trying to set different relay info: new - $relayInfo, use - ${this.relayInfo}")
            }
        }
    }

    private fun isInitialized0(): Boolean {
        return this::relayInfo.isInitialized
    }

    private fun waitRelayInfo(): IRelayInfo {
        if (!this.isInitialized0()) {
            // Blocks forever if nothing is ever set.
            this.latch.await()
        }
        return this.relayInfo
    }

    companion object {

        @JvmStatic
        val instance: RelayInfoHolder = RelayInfoHolder()
    }
}
