package org.jitsi.videobridge;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.jitsi.metrics.CounterMetric;
import org.jitsi.utils.logging2.Logger;
import org.jitsi.utils.stats.BucketStats;
import org.jitsi.videobridge.message.AudioSourcesMap;
import org.jitsi.videobridge.message.BridgeChannelMessage;
import org.jitsi.videobridge.metrics.VideobridgeMetricsContainer;

/**
 * Holds outgoing messages while no transport channel is available. Only AudioSourcesMap messages
 * are buffered. The queue is flushed by EndpointMessageSendTask every tick, or ahead of the next
 * message passed to sendOutWithMessage.
 */
public class EndpointMessageBufferSender
    implements AutoCloseable
{
    public static final CounterMetric messagesOnNoTransport = VideobridgeMetricsContainer.getInstance()
            .registerCounter("messages_on_no_transport",
                    "Number of messages trying to send when no transport is available.");

    /**
     * These are shared by all instances. The enqueued count is bumped before the offer, so it also
     * counts offers rejected when the queue is full; dequeued counts only timestamped entries.
     */
    private static final AtomicLong bufferEnqueued = new AtomicLong(0);
    private static final AtomicLong bufferDequeued = new AtomicLong(0);

    /**
     * Measures the difference between the buffer enqueue and dequeue
     * timestamps.
     */
    private static final BucketStats bufferDurationStats = new BucketStats(
            List.of(0L, 10L, 50L, 100L,
                    500L, 1000L, 5000L, 10000L,
                    30000L, Long.MAX_VALUE),
            "", "");

    private final Logger logger;
    private final Supplier<Object> activeTransportChannelSupplier;
    private final BiConsumer<Object, BridgeChannelMessage> sender;
    private final AudioDiagnosticLogger audioDiagnostics;
    /**
     * Messages ready to be sent out.
     */
    private final BlockingQueue<BridgeChannelMessageWithTimestamp> queue = new ArrayBlockingQueue<>(100);
    /**
     * Ensures only one thread drains the queue at a time. Callers use tryLock, so they never block
     * on it.
     */
    private final ReentrantLock sendOutLock = new ReentrantLock();

    /**
     * Keyed by message class simple name. The count is taken before sending, so a send that throws
     * still counts.
     */
    private final Map<String, AtomicLong> sentMessagesCounts = new ConcurrentHashMap<>();


    public EndpointMessageBufferSender(Logger parentLogger, Supplier<Object> activeTransportChannelSupplier,
            BiConsumer<Object, BridgeChannelMessage> sender, AudioDiagnosticLogger audioDiagnostics)
    {
        this.logger = parentLogger.createChildLogger(this.getClass().getName());
        this.activeTransportChannelSupplier = activeTransportChannelSupplier;
        this.sender = sender;
        this.audioDiagnostics = audioDiagnostics;
    }

    /**
     * Enqueue the message into the buffer,
     * @return true if the message was added to the buffer and should not be sent out. Return false otherwise (the
     * message type does not support buffering, or there was some error, e.g. buffer full).
     */
    public boolean enqueue(BridgeChannelMessage message)
    {
        // Counted for every call, including message types that are then rejected for buffering.
        messagesOnNoTransport.inc();
        if (!isAcceptableForBuffer(message))
        {
            return false;
        }

        bufferEnqueued.incrementAndGet();

        // Need to add listener first, to avoid the case when the message is enqueued and the queue seems not empty,
        // but is actually not being flushed any more.
        if (this.queue.isEmpty())
        {
            EndpointMessageSendTask.INSTANCE.addListener(this);
        }

        return offerMessage(message, true);
    }

    /**
     * withTimestamp is false for messages queued only to preserve ordering behind the buffer;
     * those are left out of the duration stats and the dequeued count.
     */
    private boolean offerMessage(BridgeChannelMessage message, boolean withTimestamp)
    {
        BridgeChannelMessageWithTimestamp messageWithTimestamp =
                withTimestamp ? BridgeChannelMessageWithTimestamp.now(message) :
                        BridgeChannelMessageWithTimestamp.messageOnly(message);
        boolean result = this.queue.offer(messageWithTimestamp);
        if (!result)
        {
            logger.warn("No capacity for message to enqueue left");
        }
        return result;
    }

    /**
     * Attempts to send messages out of the queue.
     */
    public void trySendOut()
    {
        // This is an unlocked fast path; a stale answer only delays the flush to the next tick.
        if (this.queue.isEmpty())
        {
            return;
        }

        boolean locked = this.sendOutLock.tryLock();
        if (!locked)
        {
            // No point in waiting, if we didn't get the lock, someone else will send out as well
            return;
        }
        try
        {
            // A null channel leaves everything queued and the listener registered, so the next
            // tick retries.
            Object dst = activeTransportChannelSupplier.get();
            if (dst != null)
            {
                sendOut(dst);
            }
            // Otherwise, deal with this later
        }
        finally
        {
            sendOutLock.unlock();
        }
    }

    /**
     * Attempts to send the specified message out. This can either send out this message, and flush the queue (keeping
     * the message ordering), or if sending out is not currently possible because sending is currently in process in
     * another thread, it will be enqueued and sent out later.
     * @param dst the transport channel, which should not be null (use {@link #enqueue} or {@link #trySendOut}, which
     * would keep the message in queue until a transport channel is available.
     * @param message the message to send.
     */
    public void sendOutWithMessage(Object dst, BridgeChannelMessage message)
    {
        // An empty queue means there is no order to preserve. If the queue is full, the message
        // goes out directly, ahead of the messages still queued.
        if (this.queue.isEmpty() || !offerMessage(message, false))
        {
            // There is nothing to flush, or the message could not be queued: send it out immediately
            doSendMessage(dst, message);
            return;
        }

        // Acquire the lock, sending out can be currently in process in another thread, from either trySendOut or
        // sendOutWithMessage.
        boolean locked = this.sendOutLock.tryLock();
        // The message is already in the queue, so it is left for whichever thread drains the queue
        // next.
        if (!locked)
        {
            // Don't send it out, it will be sent from the buffer later.
            return;
        }

        try
        {
            sendOut(dst);
        }
        finally
        {
            sendOutLock.unlock();
        }
    }

    /**
     * Send out the queue to the given destination.
     * Message order is kept: the messages are taken from a queue, which is the same as how they were enqueued.
     * @param dst the destination to send to.
     */
    private void sendOut(Object dst)
    {
        // The loop runs until the queue is empty, so messages added during the flush go out in the
        // same pass.
        while (!this.queue.isEmpty())
        {
            BridgeChannelMessageWithTimestamp polled = this.queue.poll();
            if (polled == null)
            {
                // This is possible if multiple consumer threads are polling.
                break;
            }

            // A null timestamp means the entry came from sendOutWithMessage.
            if (polled.getTimestamp() != null)
            {
                bufferDurationStats.addValue(Duration.between(polled.getTimestamp(), Instant.now()).toMillis());
                bufferDequeued.incrementAndGet();
            }

            // If the sender throws, the loop stops, the rest stays queued, and the listener stays
            // registered. The lock is still released by the caller's finally.
            doSendMessage(dst, polled.getMessage());
        }

        // Once drained, the periodic task no longer needs to poll this sender.
        EndpointMessageSendTask.INSTANCE.removeListener(this);
    }

    private void doSendMessage(Object dst, BridgeChannelMessage msg)
    {
        this.sentMessagesCounts
                .computeIfAbsent(msg.getClass().getSimpleName(), k -> new AtomicLong())
                .incrementAndGet();

        try
        {
            this.sender.accept(dst, msg);
        }
        catch (RuntimeException e)
        {
            // A failed mapping is reported before the exception propagates to the caller.
            if (msg instanceof AudioSourcesMap)
            {
                this.audioDiagnostics.mappingNotSent((AudioSourcesMap) msg, "send_exception");
            }

            throw e;
        }
    }

    private boolean isAcceptableForBuffer(BridgeChannelMessage message)
    {
        return message instanceof AudioSourcesMap;
    }

    /**
     * For debug purposes only.
     */
    public ObjectNode getDebugState()
    {
        ObjectNode debugState = JsonNodeFactory.instance.objectNode();
        sentMessagesCounts.forEach((k, v) -> debugState.put(k, v.get()));
        return debugState;
    }

    /**
     * For debug purposes only.
     */
    public static ObjectNode getBufferDebugState()
    {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.set("buffer_duration", bufferDurationStats.toJson(BucketStats.Format.Separate));
        result.put("buffer_enqueued", bufferEnqueued.get());
        result.put("buffer_dequeued", bufferDequeued.get());
        return result;
    }

    /**
     * Deregisters first so the task stops polling, then drops whatever is still buffered and logs
     * how many messages were lost.
     */
    @Override
    public void close()
    {
        EndpointMessageSendTask.INSTANCE.removeListener(this);
        int size = this.queue.size();
        this.queue.clear();
        if (size > 0)
        {
            logger.warn("Undelivered messages: " + size);
        }
    }

    /**
     * timestamp is null for entries queued only to keep ordering; see messageOnly.
     */
    public static class BridgeChannelMessageWithTimestamp
    {
        private final BridgeChannelMessage message;
        private final Instant timestamp;

        private BridgeChannelMessageWithTimestamp(BridgeChannelMessage message, Instant timestamp)
        {
            this.message = message;
            this.timestamp = timestamp;
        }

        public BridgeChannelMessage getMessage()
        {
            return message;
        }

        public Instant getTimestamp()
        {
            return timestamp;
        }

        public static BridgeChannelMessageWithTimestamp now(BridgeChannelMessage message)
        {
            return new BridgeChannelMessageWithTimestamp(message, Instant.now());
        }

        public static BridgeChannelMessageWithTimestamp messageOnly(BridgeChannelMessage message)
        {
            return new BridgeChannelMessageWithTimestamp(message, null);
        }
    }
}
