/*
 * Starts a repeating job on a scheduled executor as soon as it is constructed, and cancels the
 * retry strategy on close. The job's Boolean result and the iterate flag go to SimpleRetryTask,
 * which decides on further runs.
 */
package org.jitsi.videobridge.discovery

import java.util.concurrent.ScheduledExecutorService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.jitsi.retry.RetryStrategy
import org.jitsi.retry.RetryTask
import org.jitsi.retry.SimpleRetryTask
import org.jitsi.videobridge.util.TaskPools

class RetryTaskWrapper(
    initialDelay: Duration = Duration.ZERO,
    retryDelay: Duration = 10.seconds,
    executorService: ScheduledExecutorService = TaskPools.SCHEDULED_POOL,
    retryJob: () -> Boolean,
) : AutoCloseable {

    private val retryStrategy = RetryStrategy(executorService)
    private val retryTask: RetryTask = SimpleRetryTask(
        initialDelay = initialDelay.inWholeMilliseconds,
        delay = retryDelay.inWholeMilliseconds,
        iterate = true,
        job = retryJob
    )

    init {
        retryStrategy.runRetryingTask(retryTask)
    }

    override fun close() {
        retryStrategy.cancel()
    }
}
