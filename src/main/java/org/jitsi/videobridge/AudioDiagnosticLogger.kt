/*
 * Rate-limits warnings about audio source mappings at two levels: each instance logs at most once
 * per 30 seconds, and all instances together log at most once per second through a shared
 * compare-and-set permit. Messages are built only when logged, cut to 2048 characters, and report
 * how many warnings were dropped since the last one.
 */
package org.jitsi.videobridge

import java.util.concurrent.atomic.AtomicLong
import org.jitsi.utils.logging2.Logger
import org.jitsi.videobridge.message.AudioSourcesMap

/**
 * Rate-limited diagnostics for the audio sources proxy map.
 */
class AudioDiagnosticLogger(private val logger: Logger) {
    private var nextWarning = Long.MIN_VALUE // force first diagnostic immediately
    private var suppressed = 0L

    fun mappingNotSent(message: AudioSourcesMap, reason: String) {
        warn {
            "AudioSourcesMap not sent: reason=$reason, " +
                "count=${message.mappedSources.size}, " +
                "mappings=${message.mappedSources.take(8)}"
        }
    }

    @Synchronized
    fun warn(message: () -> String) {
        val now = System.nanoTime()
        // The local check runs first, so an instance still inside its own interval never uses up
        // the global permit; losing the permit race also counts as suppressed.
        if (now < nextWarning || !acquireGlobalPermit(now)) {
            suppressed++
            return
        }
        nextWarning = now + LOCAL_INTERVAL_NS
        logger.warn {
            "${message().take(2048)}, suppressed=$suppressed"
        }
        suppressed = 0
    }

    companion object {
        private const val LOCAL_INTERVAL_NS = 30_000_000_000L
        private const val GLOBAL_INTERVAL_NS = 1_000_000_000L
        private val nextGlobalWarning = AtomicLong(Long.MIN_VALUE)

        /**
         * Only one audio-mapping diagnostic process-wide per second.
         * The initial value forces the first diagnostic in a process immediately.
         */
        private fun acquireGlobalPermit(now: Long): Boolean {
            val next = nextGlobalWarning.get()
            // If two threads read the same next value, only one compareAndSet succeeds and only
            // that thread logs.
            return now >= next && nextGlobalWarning.compareAndSet(next, now + GLOBAL_INTERVAL_NS)
        }
    }
}
