package org.jitsi.videobridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jitsi.videobridge.util.TaskPools;

/**
 * Keeps track of {@link EndpointMessageBufferSender}s to periodically attempt sending out messages.
 */
public class EndpointMessageSendTask
{
    /**
     * This is a single process-wide poller shared by every EndpointMessageBufferSender.
     */
    public static final EndpointMessageSendTask INSTANCE = new EndpointMessageSendTask();

    private final List<EndpointMessageBufferSender> listeners = new ArrayList<>();
    private ScheduledFuture<?> task;

    private EndpointMessageSendTask()
    {
    }

    public void addListener(EndpointMessageBufferSender listener)
    {
        synchronized (listeners)
        {
            // A sender whose last send threw is still listed while its queue is empty, and its
            // next enqueue adds it again; one entry lets one removeListener release it.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(EndpointMessageBufferSender listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    public void sendMessages()
    {
        List<EndpointMessageBufferSender> copy;
        synchronized (listeners)
        {
            // The snapshot lets trySendOut, which calls removeListener, run outside this lock
            // without modifying the list being iterated.
            copy = new ArrayList<>(listeners);
        }

        for (EndpointMessageBufferSender listener : copy)
        {
            try
            {
                listener.trySendOut();
            }
            catch (RuntimeException e)
            {
                // An exception leaving this periodic task would cancel all of its later runs; what
                // the failing sender still holds is tried again on the next tick.
            }
        }
    }

    public void start()
    {
        if (task != null)
        {
            return;
        }
        // The first run is immediate, then once per second. Repeated start calls are ignored while
        // a task exists.
        task = TaskPools.SCHEDULED_POOL.scheduleAtFixedRate(
                this::sendMessages, 0, 1, TimeUnit.SECONDS);
    }

    public void stop()
    {
        if (task != null)
        {
            // Passing false lets a pass already in progress finish.
            task.cancel(false);
            task = null;
        }

        synchronized (listeners)
        {
            listeners.clear();
        }
    }
}
