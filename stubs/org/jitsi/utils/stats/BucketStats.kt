// Stand-in for the stats library's BucketStats: counts values into buckets by upper bound.
package org.jitsi.utils.stats

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.atomic.AtomicLongArray

/**
 * A value goes into the first bucket whose bound is at least the value. Bucket keys are
 * "<= bound" between [keyPrefix] and [keySuffix].
 */
class BucketStats(private val bounds: List<Long>, private val keyPrefix: String, private val keySuffix: String) {
    private val counts = AtomicLongArray(bounds.size)

    fun addValue(value: Long) {
        val index = bounds.indexOfFirst { value <= it }
        if (index >= 0) {
            counts.incrementAndGet(index)
        }
    }

    /**
     * The format argument is ignored here, while the stats library's BucketStats uses it to choose
     * how bucket counts are laid out.
     */
    fun toJson(format: Format): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
        bounds.forEachIndexed { i, bound -> put("$keyPrefix<= $bound$keySuffix", counts[i]) }
    }

    enum class Format { Separate }
}
