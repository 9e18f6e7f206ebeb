/*
 * Tests EndpointMessageBufferSender against a channel supplier read from a field and a send
 * function that records (channel, message) pairs, or throws while failing is set. The volatile
 * flags are changed on the test thread and read on the send task's thread. EndpointMessageSendTask
 * is one shared INSTANCE that some tests start, so every test stops it afterwards. Results are
 * read from the recorded list and from log lines caught by LogCapture.
 */
package org.jitsi.videobridge

import java.util.concurrent.CopyOnWriteArrayList
import org.jitsi.utils.logging2.Logger
import org.jitsi.videobridge.message.AudioSourcesMap
import org.jitsi.videobridge.message.BridgeChannelMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EndpointMessageBufferSenderTest {
    /**
     * Null means no channel yet, which keeps messages buffered.
     */
    @Volatile private var channel: Any? = null
    @Volatile private var failing = false
    /**
     * Copy-on-write, so the test thread can read the list while the task thread appends.
     */
    private val sent = CopyOnWriteArrayList<Pair<Any, BridgeChannelMessage>>()
    private val log = LogCapture("endpoint")
    private val bufferSender = EndpointMessageBufferSender(
        Logger("endpoint"),
        { channel },
        { dst, message ->
            check(!failing)
            // check throws IllegalStateException, which the failing-send test expects to come out
            // of trySendOut.
            sent += dst to message
        },
        AudioDiagnosticLogger(Logger("endpoint"))
    )
    private val first = AudioSourcesMap(listOf("first"))
    private val second = AudioSourcesMap(listOf("second"))

    @AfterEach
    fun stopTask() = EndpointMessageSendTask.INSTANCE.stop()

    @Test
    fun `only AudioSourcesMap is held until the send task finds a channel, then sent in order`() {
        // A message type other than AudioSourcesMap is refused, and enqueue returns false.
        assertFalse(bufferSender.enqueue(object : BridgeChannelMessage() {}))
        assertTrue(bufferSender.enqueue(first))
        assertTrue(bufferSender.enqueue(second))

        // One pass while the channel is still null sends nothing and keeps both messages for
        // later.
        EndpointMessageSendTask.INSTANCE.sendMessages()
        assertEquals(emptyList<Any>(), sent)

        channel = "channel"
        EndpointMessageSendTask.INSTANCE.start()
        // The list is wrapped in a one-element list, so awaitFirst checks the live list's size
        // again on every poll.
        awaitFirst(listOf(sent), "two messages sent") { it.size == 2 }
        assertEquals(listOf("channel" to first, "channel" to second), sent)
        // The debug state counts sent messages by type name; here both AudioSourcesMap messages
        // were sent.
        assertEquals(2, bufferSender.debugState["AudioSourcesMap"].asLong())
    }

    @Test
    fun `a message sent out directly goes behind the buffered ones`() {
        bufferSender.enqueue(first)
        // The channel is given directly. The message buffered earlier goes out first, then this
        // one.
        bufferSender.sendOutWithMessage("channel", second)

        assertEquals(listOf("channel" to first, "channel" to second), sent)
    }

    @Test
    fun `a failing send is reported and rethrown, and close drops the rest`() {
        failing = true
        bufferSender.enqueue(first)
        bufferSender.enqueue(second)
        channel = "channel"

        // The send exception comes out of trySendOut. The next line expects the failure to be
        // logged with a count of 1.
        assertThrows<IllegalStateException> { bufferSender.trySendOut() }
        log.await("AudioSourcesMap not sent: reason=send_exception, count=1")

        bufferSender.close()
        // Close reports the one message still held after the failed attempt.
        log.await("Undelivered messages: 1")
        failing = false
        // After close, even with a channel and a working send, nothing goes out.
        bufferSender.trySendOut()
        assertEquals(emptyList<Any>(), sent)
    }

    @Test
    fun `a send that throws in the task neither stops the task nor keeps the sender after close`() {
        failing = true
        channel = "channel"
        bufferSender.enqueue(first)
        // The task runs the failing send on its own thread; the log line shows the failure was
        // caught there.
        EndpointMessageSendTask.INSTANCE.start()
        log.await("AudioSourcesMap not sent: reason=send_exception, count=1")

        failing = false
        bufferSender.enqueue(second)
        // The task is still running after the failure, because it sends this later message by
        // itself.
        awaitFirst(listOf(sent), "the next message sent by the task") { it.size == 1 }
        // With no channel, the message enqueued next is still held when close runs.
        channel = null
        bufferSender.enqueue(first)
        bufferSender.close()

        // Reads the task's private field "listeners" by reflection to check that close
        // unregistered the sender. This depends on that field name.
        val listeners = EndpointMessageSendTask::class.java.getDeclaredField("listeners")
            .apply { isAccessible = true }.get(EndpointMessageSendTask.INSTANCE) as List<*>
        assertFalse(bufferSender in listeners)
    }
}
