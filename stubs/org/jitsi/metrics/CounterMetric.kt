// Stand-in for the metrics library's CounterMetric: a counter; its container keeps it by name.
package org.jitsi.metrics

import java.util.concurrent.atomic.AtomicLong

class CounterMetric {
    private val value = AtomicLong()

    fun inc() {
        value.incrementAndGet()
    }

    fun get() = value.get()
}
