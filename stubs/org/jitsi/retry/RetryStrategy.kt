// Stand-in for the retry library's RetryStrategy, RetryTask and SimpleRetryTask.
package org.jitsi.retry

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.jitsi.utils.logging2.createLogger

/**
 * A task that [RetryStrategy] runs after [initialDelay] ms; [run] returning true runs it again after [delay] ms.
 * A throw runs it again after [delay] ms when [iterate] is true.
 */
abstract class RetryTask(val initialDelay: Long, val delay: Long, val iterate: Boolean) {
    abstract fun run(): Boolean
}

class SimpleRetryTask(initialDelay: Long, delay: Long, iterate: Boolean, private val job: () -> Boolean) :
    RetryTask(initialDelay, delay, iterate) {
    override fun run() = job()
}

class RetryStrategy(private val executor: ScheduledExecutorService) {
    private val logger = createLogger()
    private var cancelled = false
    private var future: ScheduledFuture<*>? = null

    fun runRetryingTask(task: RetryTask) = schedule(task, task.initialDelay)

    @Synchronized
    private fun schedule(task: RetryTask, delay: Long) {
        if (!cancelled) {
            future = executor.schedule({ attempt(task) }, delay, TimeUnit.MILLISECONDS)
        }
    }

    private fun attempt(task: RetryTask) {
        val again = try {
            task.run()
        } catch (e: Exception) {
            logger.warn("Retry task failed: $e")
            task.iterate
        }
        if (again) {
            schedule(task, task.delay)
        }
    }

    /**
     * Ends all further runs; a run in progress finishes.
     */
    @Synchronized
    fun cancel() {
        cancelled = true
        future?.cancel(false)
    }
}
