/*
 * A single four-thread scheduled executor for the whole process. Every TalkMucClient's retry
 * strategy schedules on it, so all clients' retries share those threads.
 */
package org.jitsi.videobridge.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object TaskPools {
    @JvmField
    val SCHEDULED_POOL: ScheduledExecutorService = Executors.newScheduledThreadPool(4)
}
