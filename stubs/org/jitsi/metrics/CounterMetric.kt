// Stand-in for the metrics library's CounterMetric: a named counter.
package org.jitsi.metrics

import java.util.concurrent.atomic.AtomicLong

class CounterMetric {
    private val value = AtomicLong()

    fun inc() {
        value.incrementAndGet()
    }

    fun get() = value.get()
}
