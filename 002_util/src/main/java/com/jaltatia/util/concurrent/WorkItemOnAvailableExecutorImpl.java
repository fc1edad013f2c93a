package com.jaltatia.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.DefaultChannelCapacity;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.resource.BaseResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds work items in a map and polls them from one daemon thread every _sleepTime ms. Each item
 * whose availability flag is set has the flag cleared and is handed to the pooled executor, so an
 * item is never queued twice while it is still waiting or running.
 */
public class WorkItemOnAvailableExecutorImpl implements WorkItemOnAvailableExecutor {

    /**
     * Keyed by the caller's object and guarded by its own monitor. A WorkItemAvailable maps to
     * itself; a plain Runnable maps to a proxy that manages the flag for it.
     */
    private final HashMap _workItems = new HashMap();
    private final Thread _thread;
    private final WorkItemQueueExecutor _executor;
    private final long _sleepTime;
    protected Log _logger;
    protected final String _name;

    private static final int SIMPLE_PROXY = 0;
    private static final int ONETIME_PROXY = 1;
    /**
     * Also the fallback for any interval of zero or less. With STOP_RETRY, shutdownNow waits at
     * most 50 x 20 = 1000 ms for the poll thread at this default.
     */
    private static final long DEFAULT_SLEEP = 20;

    // the number of sleep intervals the stop implementation will wait before force-closing the pool.
    private static final long STOP_RETRY = 50; // 50 times the _sleepTime;

    /**
     * Constructor.
     *
     * @param name                         Name of the <code>WorkItemOnAvailableExecutorImpl</code>
     * @param threadGroup                  Group for all threads created by this <code>WorkItemQueueExecutor</code>
     * @param poolMaxSize                  Max size of the pool
     * @param poolMinSize                  Min size of the pool
     * @param queueMaxCapacity             Queue capacity
     * @param onAvailablePollsleepInterval The interval in milliseconds between availability polls
     */
    public WorkItemOnAvailableExecutorImpl(String name, ThreadGroup threadGroup, int poolMaxSize, int poolMinSize, int queueMaxCapacity, long onAvailablePollsleepInterval) {

        _name = (name == null) ? getClass().getName() : name;
        _logger = LogFactory.getLog(_name);
        _executor = new WorkItemQueueExecutor(_name, threadGroup, poolMaxSize, poolMinSize, queueMaxCapacity);
        // A non-positive interval falls back to 20 ms. The check thread applies the same rule to
        // the value it is given.
        _sleepTime = (onAvailablePollsleepInterval > 0) ? onAvailablePollsleepInterval : DEFAULT_SLEEP;
        // createThread is overridable and is called from this constructor, so a subclass override
        // runs before the subclass's own fields are set. Polling starts as soon as the thread is
        // started here.
        _thread = createThread();
        _thread.start();
    }

    protected Thread createThread() {
        Thread thread = new WorkItemOnAvailableCheckThread(_sleepTime);
        // Daemon, so the poll thread alone does not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Constructor.
     *
     * @param name             Name of the <code>WorkItemOnAvailableExecutorImpl</code>
     * @param threadGroup      Group for all threads created by this <code>WorkItemQueueExecutor</code>
     * @param poolMaxSize      Max size of the pool
     * @param poolMinSize      Min size of the pool
     * @param queueMaxCapacity Queue capacity
     */
    public WorkItemOnAvailableExecutorImpl(String name, ThreadGroup threadGroup, int poolMaxSize, int poolMinSize, int queueMaxCapacity) {
        this(name, threadGroup, poolMaxSize, poolMinSize, queueMaxCapacity, DEFAULT_SLEEP);
    }

    /**
     * Constructor.
     *
     * @param name                         Name of the <code>WorkItemOnAvailableExecutorImpl</code>
     * @param threadGroup                  Group for all threads created by this <code>WorkItemQueueExecutor</code>
     * @param poolMaxSize                  Max size of the pool
     * @param onAvailablePollsleepInterval The interval in milliseconds between availability polls
     */
    public WorkItemOnAvailableExecutorImpl(String name, ThreadGroup threadGroup, int poolMaxSize, long onAvailablePollsleepInterval) {
        // Minimum pool size 0 and the library's default channel capacity.
        this(name, threadGroup, poolMaxSize, 0, DefaultChannelCapacity.get(), onAvailablePollsleepInterval);
    }

    /**
     * Constructor.
     *
     * @param name        Name of the <code>WorkItemOnAvailableExecutorImpl</code>
     * @param threadGroup Group for all threads created by this <code>WorkItemQueueExecutor</code>
     * @param poolMaxSize Max size of the pool
     */
    public WorkItemOnAvailableExecutorImpl(String name, ThreadGroup threadGroup, int poolMaxSize) {
        this(name, threadGroup, poolMaxSize, DEFAULT_SLEEP);
    }

    /**
     * Constructor.
     *
     * @param name                         Name of the <code>WorkItemOnAvailableExecutorImpl</code>
     * @param threadGroup                  Group for all threads created by this <code>WorkItemQueueExecutor</code>
     * @param onAvailablePollsleepInterval The interval in milliseconds between availability polls
     */
    public WorkItemOnAvailableExecutorImpl(String name, ThreadGroup threadGroup, long onAvailablePollsleepInterval) {
        // At most one worker thread.
        this(name, threadGroup, 1, 0, DefaultChannelCapacity.get(), onAvailablePollsleepInterval);
    }

    /**
     * Constructor.
     *
     * @param name        Name of the <code>WorkItemOnAvailableExecutorImpl</code>
     * @param threadGroup The group for all threads created by this queue
     */
    public WorkItemOnAvailableExecutorImpl(String name, ThreadGroup threadGroup) {
        this(name, threadGroup, DEFAULT_SLEEP);
    }

    protected Log getLogger() {
        return _logger;
    }

    // from WorkItemOnAvailableExecutor
    public void add(Runnable workitem) {
        add(workitem, false);
    }

    /**
     * Accepts a new work item that is check for availability.
     *
     * @param workitem work item that is checked for availability before being added to the worker queue.
     * @throws IllegalArgumentException If the <code>WorkItemAvailable</code> is <code>null</code>.
     */
    public void add(WorkItemAvailable workitem) {
        // A WorkItemAvailable is registered as its own key and value, with no proxy. Its flag is
        // left entirely to the item: nothing here sets it back after a run.
        synchronized (_workItems) {
            if (workitem == null) {
                throw new IllegalArgumentException(BaseResource.NULL_PARAMETER.format("WorkItem"));
            }
            _workItems.put(workitem, workitem);
        }
    }

    /**
     * Accepts a new work item that is check for availability.
     *
     * @param workitem work item that is checked for availability before being added to the worker queue.
     * @param runOnce  needs to execute once only.
     * @throws IllegalArgumentException If the <code>WorkItemAvailable</code> is <code>null</code>.
     */
    public void add(Runnable workitem, boolean runOnce) {
        synchronized (_workItems) {
            if (workitem == null) {
                throw new IllegalArgumentException(BaseResource.NULL_PARAMETER.format("WorkItem"));
            }
            int type = runOnce ? ONETIME_PROXY : SIMPLE_PROXY;
            // Adding the same Runnable again replaces its proxy. The new proxy starts available,
            // so the item can be queued again while an earlier run is still executing.
            _workItems.put(workitem, createWorkItemProxy(workitem, type));
        }
    }

    /**
     * Removes a work item from this availability check executor.
     *
     * @param workitem work item to be removed from this availability check executor
     */
    public void remove(Runnable workitem) {
        synchronized (_workItems) {
            // Does not stop a run that is already queued or executing. The poller skips the item
            // because its lookup in the live map now returns null.
            _workItems.remove(workitem);
        }
    }

    /**
     * Removes one work item, if there are any, from this availability check executor.
     */
    public void remove() {
        synchronized (_workItems) {
            // HashMap order, so which item is removed is unspecified.
            Iterator iter = _workItems.keySet().iterator();
            if (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
    }

    /**
     * Retrieves the number of work items registered with this availability check executor.
     *
     * @return the number of work items registered with this availability check executor
     */
    public int size() {
        synchronized (_workItems) {
            return _workItems.size();
        }
    }

    /**
     * Stops this WorkItemOnAvailableExecutor immediately.
     */
    public synchronized void shutdownNow() {
        // The interrupt wakes the poll thread from its sleep, and that ends its loop.
        _thread.interrupt();
        // Waits up to STOP_RETRY x _sleepTime for the poller to exit before the executor is shut
        // down.
        for (int i = 0; _thread.isAlive() && i < STOP_RETRY; i++) {
            try {
                Thread.sleep(_sleepTime);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status and stops waiting. The executor is still
                // shut down below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        _executor.shutdownNow();
    }

    /**
     * Stops polling and shuts down the underlying executor.
     */
    public synchronized void shutdown() {
        _thread.interrupt();
        // Unlike shutdownNow, this does not wait for the poll thread to exit before shutting down
        // the executor.
        _executor.shutdown();
    }

    /**
     * Indicates if the executor is interrupted
     *
     * @return true if stopped
     */
    public synchronized boolean isInterrupted() {
        return _thread.isInterrupted() || _executor.isInterrupted();
    }

    /**
     * @return true if all the work item of the pool are completed.
     */
    public boolean isTerminated() {
        // True only once both the poll thread and the executor have finished.
        return (!_thread.isAlive()) && (_executor.isTerminated());
    }

    /**
     * Any unknown type falls back to the simple proxy.
     */
    private WorkItemAvailable createWorkItemProxy(Runnable workitem, int type) {

        WorkItemAvailable proxy;

        switch (type) {
            case ONETIME_PROXY:
                proxy = new ExecuteOnceWorkitemProxy(workitem);
                break;
            case SIMPLE_PROXY: // fall thru
            default:
                proxy = new WorkItemAvailableProxy(workitem);
                break;
        }
        return proxy;
    }

    protected boolean isPollThreadInterruptedOrTerminated() {
        return !_thread.isAlive() || _thread.isInterrupted();
    }

    /**
     * The poller clears the flag when it queues the proxy. run sets it back even if the item
     * throws, so a simple item is queued again on every poll after each run until it is removed.
     */
    protected class WorkItemAvailableProxy implements WorkItemAvailable {
        private volatile boolean _available = true;
        private final Object _syncAvailable = new Object();
        protected Runnable _workitem;

        public WorkItemAvailableProxy(Runnable workitem) {
            _workitem = workitem;
            // Redundant with the field initializer, but it keeps a new proxy available whatever
            // the initializer says.
            setAvailable(true);
        }

        protected void setAvailable(boolean value) {
            synchronized (_syncAvailable) {
                _available = value;
            }
        }

        public boolean isAvailable() {
            synchronized (_syncAvailable) {
                return _available;
            }
        }

        public void toggleAvailable() {
            synchronized (_syncAvailable) {
                _available = !_available;
            }
        }

        public void run() {
            try {
                if (_workitem != null) {
                    _workitem.run();
                }
            } finally {
                setAvailable(true);
            }
        }
    }

    protected class ExecuteOnceWorkitemProxy extends WorkItemAvailableProxy {

        public ExecuteOnceWorkitemProxy(Runnable workitem) {
            super(workitem);
        }

        /**
         * After running, even on an exception, the item is removed by key rather than having its
         * flag reset, so it is never offered again. If the same Runnable was re-added during the
         * run, that newer registration is removed too.
         */
        public void run() {
            try {
                if (_workitem != null) {
                    _workitem.run();
                }
            } finally {
                remove(_workitem);
            }
        }
    }

    protected class WorkItemOnAvailableCheckThread extends Thread {
        // poll interval in milliseconds
        long _sleep = DEFAULT_SLEEP;
        /**
         * Cleared by stopPoll after an interrupt or an interrupted enqueue. It is checked between
         * items as well as between polls.
         */
        boolean _run = true;

        public WorkItemOnAvailableCheckThread(long sleep) {
            if (sleep > 0) {
                _sleep = sleep;
            }
        }

        protected void stopPoll() {
            _run = false;
        }

        public void run() {
            while (_run && (!Thread.currentThread().isInterrupted())) {
                try {
                    Thread.sleep(_sleep);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt status, so the _run flag is what
                    // ends the loop.
                    stopPoll();
                    break;
                }

                // snapshot
                HashMap workitems;
                synchronized (_workItems) {
                    // The copy is taken under the lock so the enqueueing below runs without
                    // holding it. Adds and removes made during iteration then cannot throw
                    // ConcurrentModificationException.
                    workitems = (HashMap) _workItems.clone();
                }

                // now check work items that are available
                iterateWorkItem(workitems.keySet());
            }
        }

        private void iterateWorkItem(Set keys) {

            for (Iterator iter = keys.iterator(); iter.hasNext() && _run; ) {
                queueAvailableWorkItem(iter);
            }
        }

        private void queueAvailableWorkItem(Iterator iter) {
            WorkItemAvailable workItem;
            synchronized (_workItems) {
                // Looks the key up again in the live map. An item removed since the snapshot
                // yields null and is skipped; a re-added item yields its current proxy.
                workItem = (WorkItemAvailable) _workItems.get(iter.next());
            }
            if ((workItem != null) && (workItem.isAvailable())) {
                try {
                    // The flag is cleared before enqueueing so the next poll does not queue the
                    // item again while it waits. Any exception other than InterruptedException
                    // leaves the flag cleared.
                    workItem.toggleAvailable();
                    _executor.enqueue(workItem);
                } catch (InterruptedException e1) {
                    // The item was never queued, so its flag is restored and a later poll can
                    // offer it again.
                    workItem.toggleAvailable();
                    stopPoll();
                } catch (Exception e) {
                    // do nothing...
                }
            }
        }
    } // End inner class WorkItemOnAvailableCheckThread


}
