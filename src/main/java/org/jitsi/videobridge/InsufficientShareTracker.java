package org.jitsi.videobridge;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jitsi.utils.stats.BucketStats;

/**
 * Measures how long a share stays insufficient, from creation until trackSufficient. All
 * statistics are static and shared across instances.
 */
public class InsufficientShareTracker
{
    private static final AtomicLong insufficientShareCounter = new AtomicLong(0);
    private static final AtomicLong thenSufficientShareCounter = new AtomicLong(0);

    private static final BucketStats sufficientDurationStats = new BucketStats(
            List.of(Long.valueOf(0), Long.valueOf(50), Long.valueOf(300), Long.valueOf(2000),
                    Long.valueOf(5000), Long.valueOf(10000), Long.valueOf(30000),
                    Long.valueOf(60000), Long.valueOf(Long.MAX_VALUE)), "",
            "");

    /**
     * Bucket bounds are in bits per second.
     */
    private static final BucketStats insufficientBpsStats = new BucketStats(
            List.of(Long.valueOf(0), Long.valueOf(50000), Long.valueOf(200000),
                    Long.valueOf(500000), Long.valueOf(1000000), Long.valueOf(2000000),
                    Long.valueOf(5000000), Long.valueOf(10000000), Long.valueOf(Long.MAX_VALUE)),
            "", "");

    /**
     * Only instances made here are counted as insufficient; the public constructor records
     * nothing.
     */
    public static InsufficientShareTracker create(long insufficientShareBps)
    {
        insufficientShareCounter.incrementAndGet();
        insufficientBpsStats.addValue(insufficientShareBps);

        return new InsufficientShareTracker();
    }

    public static ObjectNode getDebugState()
    {
        ObjectNode result = JsonNodeFactory.instance.objectNode();

        result.set("duration", sufficientDurationStats.toJson(BucketStats.Format.Separate));
        result.set("bps", insufficientBpsStats.toJson(BucketStats.Format.Separate));
        result.put("total_insufficient_shares_count", insufficientShareCounter.get());
        result.put("total_then_sufficient_shares_count", thenSufficientShareCounter.get());

        return result;
    }

    private final Instant createdAt;

    public InsufficientShareTracker()
    {
        this.createdAt = Instant.now();
    }

    /**
     * Returns elapsed milliseconds; e.g. a call 2500 ms after creation records 2500, in the
     * 2000–5000 bucket. Each call counts again.
     */
    public Long trackSufficient()
    {
        long duration = Duration.between(this.createdAt, Instant.now()).toMillis();

        thenSufficientShareCounter.incrementAndGet();
        sufficientDurationStats.addValue(duration);

        return duration;
    }
}
