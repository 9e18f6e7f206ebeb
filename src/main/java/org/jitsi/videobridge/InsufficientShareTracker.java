/*
 * Counts shares that fell short on bandwidth and times how long each took to become sufficient, in
 * process-wide statistics. create records one short share and its bps, then returns a tracker
 * stamped with the current time. trackSufficient later measures elapsed milliseconds from that
 * stamp, and getDebugState reports both histograms and counters as JSON.
 */
package org.jitsi.videobridge;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jitsi.utils.stats.BucketStats;

public class InsufficientShareTracker
{
    /**
     * Shared by every tracker; comparing the two counters shows how many short shares later became
     * sufficient.
     */
    private static final AtomicLong insufficientShareCounter = new AtomicLong(0);
    private static final AtomicLong thenSufficientShareCounter = new AtomicLong(0);

    /**
     * Bounds are in milliseconds, the unit trackSufficient records.
     */
    private static final BucketStats sufficientDurationStats = new BucketStats(
            List.of(0L, 50L, 300L, 2000L,
                    5000L, 10000L, 30000L,
                    60000L, Long.MAX_VALUE), "",
            "");

    private static final BucketStats insufficientBpsStats = new BucketStats(
            List.of(0L, 50000L, 200000L,
                    500000L, 1000000L, 2000000L,
                    5000000L, 10000000L, Long.MAX_VALUE),
            "", "");

    /**
     * Use this rather than the constructor, which stamps the time but updates no statistics.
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
     * Each call counts and records again; a tracker created 1200 ms earlier records and returns
     * 1200.
     */
    public Long trackSufficient()
    {
        long duration = Duration.between(this.createdAt, Instant.now()).toMillis();

        thenSufficientShareCounter.incrementAndGet();
        sufficientDurationStats.addValue(duration);

        return duration;
    }
}
