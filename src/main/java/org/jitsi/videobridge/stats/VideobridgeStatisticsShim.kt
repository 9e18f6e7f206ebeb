/*
 * One static entry point that returns the shared metrics container's counters as a JSON object.
 */
package org.jitsi.videobridge.stats

import org.jitsi.videobridge.metrics.VideobridgeMetricsContainer

object VideobridgeStatisticsShim {
    /**
     * The bridge's counters as JSON.
     */
    fun getStatsJson() = VideobridgeMetricsContainer.getInstance().getJson()
}
