package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemMultiQueueExecutor;
import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemQueuedScheduler;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.concurrent.WorkItemSchedulerImpl;
import com.jaltatia.util.manage.Managed;
import com.jaltatia.util.manage.ManagedStartupException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Session resource factory for HTTP connections
 *
 */
public class HttpSessionResourceFactory
                    implements Managed {
    /**
     * Session-based connection registry
     */
    private final Map _sessionConnections;

    /**
     * Thread group for all the object spawned by this factory
     */
    ThreadGroup _threadGroup;

    /**
     * Work item executor for processing inbound message handlers
     */
    WorkItemMultiQueueExecutor _inboundExecutor;
    
    /**
     * Work item executor for processing outbound flows
     */
    WorkItemMultiQueueExecutor _outboundExecutor;
    
    /**
     * Scheduler for delayed work items (e.g. session timeout events)
     */
    WorkItemScheduler _scheduler;
    
    /**
     * Constructor. Creates thread pools for inbound and outbound processing
     *
     * @param name Pool name
     * @param inboundPoolSize Inbound thread pool size
     * @param outboundPoolSize Outbound thread pool size
     * @param schedulerPoolSize Scheduler thread pool size. If not positive
     * a single-threaded scheduler is created
     */
    public HttpSessionResourceFactory(final String name,
                                      final int inboundPoolSize,
                                      final int outboundPoolSize,
                                      final int schedulerPoolSize) {
        // The name is required because it prefixes the thread group, both executors and the
        // scheduler.
        if (name == null) {
            throw new IllegalArgumentException("name");
        }

        // The map is synchronized because server connections register and unregister from
        // different threads. Iterating over it still needs a manual lock on the map.
        _sessionConnections = Collections.synchronizedMap(new HashMap());
        
        // Create thread group
        _threadGroup = new ThreadGroup(name + "-ThreadGroup");

        // Create inbound and outbound thread pools
        _inboundExecutor =
                new WorkItemMultiQueueExecutor(name + "-InboundExecutor",
                                               _threadGroup,
                                               inboundPoolSize);
        _outboundExecutor =
                new WorkItemMultiQueueExecutor(name + "-OutboundExecutor",
                                               _threadGroup,
                                               outboundPoolSize);
        
        // Create scheduler
        if (schedulerPoolSize > 0) {
            // A positive size selects a pooled scheduler. Zero or a negative size falls back to a
            // single scheduler thread named after the factory.
            _scheduler =
                new WorkItemQueuedScheduler(name + "-Scheduler", _threadGroup, schedulerPoolSize);
        } else {
            _scheduler =
                new WorkItemSchedulerImpl(name + "-Scheduler");        
        }
    }
    
    /**
     * Get session-based connections map
     *
     * @return Session connections map
     *
     * @see SessionConnection
     */
    public Map getSessions() {
        return _sessionConnections;
    }

    /**
     * Get thread group
     *
     * @return Thread group instance
     */
    public ThreadGroup getThreadGroup() {
        return _threadGroup;
    }
    
    /**
     * Get scheduler instance for internal connection generated work items
     *
     * @return WorkItemScheduler instance
     */
    public WorkItemScheduler getScheduler() {
        return _scheduler;
    }
    
    /**
     * Create inbound work item queue for session connections
     *
     * @param name Queue name. Used to uniquely identify the queue and its
     * associated internal worker thread
     *
     * @return New work item queue
     *
     * @throws InterruptedException If operation is interrupted
     */
    public WorkItemQueue createInboundQueue(final String name)
            throws InterruptedException {
        // Each call adds a new queue to the shared inbound executor. The name must be unique per
        // queue.
        return _inboundExecutor.createQueue(name);
    }

    /**
     * Create outbound work item queue for session connections
     *
     * @param name Queue name. Used to uniquely identify the queue and its
     * associated internal worker thread
     *
     * @return New work item queue
     *
     * @throws InterruptedException If operation is interrupted
     */
    public WorkItemQueue createOutboundQueue(final String name)
            throws InterruptedException {
        return _outboundExecutor.createQueue(name);
    }

    /**
     * Get inbound work item executor
     *
     * @return Work item executor instance
     */
    protected WorkItemMultiQueueExecutor getInboundExecutor() {
        return _inboundExecutor;
    }
    
    /**
     * Get outbound work item executor
     *
     * @return Work item executor instance
     */
    protected WorkItemMultiQueueExecutor getOutboundExecutor() {
        return _outboundExecutor;
    }

    /**
     * @see Managed#startup()
     */
    public void startup()
            throws ManagedStartupException {
        // Nothing to do
    }

    /**
     * @see Managed#shutdown()
     */
    public void shutdown() {
        // The scheduler is cancelled first so no session timeout fires into executors that are
        // stopping. clear() only empties the registry; it does not shut down the connections in
        // it.
        _scheduler.cancel();
        _inboundExecutor.shutdownNow();
        _outboundExecutor.shutdownNow();
        _sessionConnections.clear();
    }
}
