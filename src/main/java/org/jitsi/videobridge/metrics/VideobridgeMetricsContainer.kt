/*
 * A process-wide registry of named counters. The private constructor leaves getInstance as the
 * only way in. Counters sit in a concurrent map, so registering and JSON export may run on
 * different threads.
 */
package org.jitsi.videobridge.metrics

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.ConcurrentHashMap
import org.jitsi.metrics.CounterMetric

/**
 * Holds the bridge's counters by name.
 */
class VideobridgeMetricsContainer private constructor() {
    private val counters = ConcurrentHashMap<String, CounterMetric>()

    /**
     * Registering a name again returns the counter already there.
     */
    fun registerCounter(name: String, help: String): CounterMetric = counters.computeIfAbsent(name) { CounterMetric() }

    /**
     * Builds a new JSON object on every call, holding each counter's value at read time, for
     * example {"x": 3}. A counter registered during the loop may or may not appear.
     */
    fun getJson(): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
        counters.forEach { (name, counter) -> put(name, counter.get()) }
    }

    companion object {
        /**
         * Created eagerly with the companion and shared by every caller.
         */
        private val instance = VideobridgeMetricsContainer()

        @JvmStatic
        fun getInstance() = instance
    }
}
