/*
 * Samples the sizes of registered queues, schedulers and executors on a background daemon thread
 * and writes a trace line for each one whose size reaches a threshold. Callers register a target
 * through an add method, which wraps it in a SizeContainer subclass that knows how to read that
 * target's size. The wrappers are grouped by type id in one shared SizeContainers registry, and
 * every access to it synchronizes on that registry. startup launches the QueuePoller thread when
 * logging is enabled and the poll timeout is positive. shutdown stops the poller and empties the
 * registry.
 */
package com.jaltatia.util.logging;

import com.jaltatia.util.ConfigParams;
import com.jaltatia.util.Session;
import com.jaltatia.util.SessionEnvironment;
import com.jaltatia.util.concurrent.WorkItemOnAvailableExecutor;
import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemQueueExecutor;
import com.jaltatia.util.concurrent.WorkItemQueuedScheduler;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.dispatcher.DispatcherQueue;
import com.jaltatia.util.manage.Managed;
import com.jaltatia.util.manage.ManagedStartupException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueueSizeLogger {
    /**
     * Eager singleton built at class load; building it also runs the QueuePoller constructor,
     * which reads the poll timeout and threshold from ConfigParams once.
     */
    private final static QueueSizeLogger _instance = new QueueSizeLogger();
    public static final String ENABLED_NAME = "queuesizelogger.enabled";
    public static final boolean ENABLED_DEFAULT = false;
    public static final String POLLTIMEOUT_NAME = "queuesizelogger.polltimeout";
    public static final int POLLTIMEOUT_DEFAULT = 5000; // in milliseconds
    public static final String QUEUESIZETHRESHOLD_NAME = "queuesizelogger.queuesizethreshold";
    /**
     * With the default of 1, any target holding at least one item is logged and empty ones (size
     * 0) are skipped.
     */
    public static final int QUEUESIZETHRESHOLD_DEFAULT = 1;
    public static final String TRACKPERUSERFLAG_NAME = "queuesizelogger.trackperuser";
    public static final boolean TRACKPERUSERFLAG_DEFAULT = false;

    /**
     * A single poller object is kept for the logger's lifetime; each startup gives it a fresh
     * thread rather than a new poller.
     */
    private final QueuePoller _queuePollerThread;
    private final SizeContainers _sizeContainers = new SizeContainers();
    /**
     * Read and written only inside the synchronized startup and shutdown, so a second startup
     * without an intervening shutdown is detected.
     */
    private boolean _isStarted = false;

    public static QueueSizeLogger getInstance() {
        return _instance;
    }

    public QueueSizeLogger() {
        _queuePollerThread = new QueuePoller(_sizeContainers);
    }
                
    public void addSizeContainer(SizeContainer sc) {
        // Non-per-user containers are accepted whenever logging is enabled; per-user ones only
        // when per-user tracking is also on. For example, peruser=true with trackperuser=false is
        // silently ignored. Both flags are re-read from ConfigParams on every call.
        if (isEnabled() && (!sc.isPerUser() || (sc.isPerUser() == isTrackPerUserEnabled()))) {
            synchronized (_sizeContainers) {
                _sizeContainers.addSizeContainer(sc);
            }
        }
    }

    public void removeSizeContainer(SizeContainer sc) {
        // The same filter is applied at removal time, so it must give the same answer as when the
        // container was added, or the container stays registered.
        if (isEnabled() && (!sc.isPerUser() || (sc.isPerUser() == isTrackPerUserEnabled()))) {
            synchronized (_sizeContainers) {
                _sizeContainers.removeSizeContainer(sc);
            }
        }
    }

    /**
     * The started flag is set even when the poller is not launched (disabled or timeout <= 0), so
     * a second call still fails until shutdown.
     */
    public synchronized void startup() throws ManagedStartupException{
        if(_isStarted) {
            throw new ManagedStartupException("already started");
        }
        if (isEnabled() && getPollTimeout() > 0) {
            _queuePollerThread.startup();
        }
        _isStarted = true;
    }
    
    /**
     * Stopping the poller only raises its flag; its thread exits after finishing its current
     * sleep, so up to one poll timeout later. The finally block resets the started flag even if
     * stopping or clearing throws.
     */
    public synchronized void shutdown() {
        try {
            if (isEnabled() &&  getPollTimeout() > 0) {
                _queuePollerThread.shutdown();
            }		
            synchronized (_sizeContainers) {
                _sizeContainers.clear();
            }
        } finally {
            _isStarted = false;       
        }
    }

    /**
     * Looked up on each call rather than cached, so a configuration change affects later
     * registrations and start/stop decisions.
     */
    public boolean isEnabled() {
        return ConfigParams.getInstance().getBoolParam(ENABLED_NAME, ENABLED_DEFAULT);
    }

    public boolean isTrackPerUserEnabled() {
        return ConfigParams.getInstance().getBoolParam(TRACKPERUSERFLAG_NAME, TRACKPERUSERFLAG_DEFAULT);
    }

    /**
     * Comes from the poller, which starts with the configured value and can be changed by
     * setPollTimeout; the running thread picks up a new value at its next sleep.
     */
    public long getPollTimeout() {
        return _queuePollerThread.getPollTimeout();
    }

    public void setPollTimeout(long pollTimeout) {
        _queuePollerThread.setPollTimeout(pollTimeout);
    }

    public void setQueueSizeThreshold(long queueSizeThreshold) {
        _queuePollerThread.setQueueSizeThreshold(queueSizeThreshold);
    }

    /**
     * containers() builds a new HashSet under the lock, so the caller can iterate the result
     * without holding the registry lock.
     */
    public Set getSizeContainers() {
        synchronized (_sizeContainers) {
            return _sizeContainers.containers();
        }
    }

    public void addDispatcherQueue(String name, DispatcherQueue queue, boolean peruser) {
        // Each call builds a fresh wrapper; removal still finds the registered one because
        // equality is by wrapper class and wrapped object, not by name.
        addSizeContainer(new DispatcherQueueContainer(name, queue, peruser));
    }

    public void removeDispatcherQueue(String name, DispatcherQueue queue, boolean peruser) {
        removeSizeContainer(new DispatcherQueueContainer(name, queue, peruser));
    }

    public void addWorkItemScheduler(String name, WorkItemScheduler queue, boolean peruser) {
        addSizeContainer(new WorkItemSchedulerContainer(name, queue, peruser));
    }

    public void removeWorkItemScheduler(String name, WorkItemScheduler queue, boolean peruser) {
        removeSizeContainer(new WorkItemSchedulerContainer(name, queue, peruser));
    }

    public void addWorkItemQueuedScheduler(String name, WorkItemQueuedScheduler queue, boolean peruser) {
        addSizeContainer(new WorkItemQueuedSchedulerContainer(name, queue, peruser));
    }

    public void removeWorkItemQueuedScheduler(String name, WorkItemQueuedScheduler queue, boolean peruser) {
        removeSizeContainer(new WorkItemQueuedSchedulerContainer(name, queue, peruser));
    }

    public void addWorkItemSchedulerTaskCount(String name, WorkItemScheduler queue, boolean peruser) {
        // Registers a task-count view of a scheduler; it can coexist with the queue-size view of
        // the same scheduler because the two wrapper classes never compare equal.
        addSizeContainer(new WorkItemSchedulerTaskCountContainer(name, queue, peruser));
    }

    public void removeWorkItemSchedulerTaskCount(String name, WorkItemScheduler queue, boolean peruser) {
        removeSizeContainer(new WorkItemSchedulerTaskCountContainer(name, queue, peruser));
    }

    public void addWorkItemQueueExecutor(String name, WorkItemQueueExecutor queue, boolean peruser) {
        addSizeContainer(new WorkItemQueueExecutorContainer(name, queue, peruser));
    }

    public void removeWorkItemQueueExecutor(String name, WorkItemQueueExecutor queue, boolean peruser) {
        removeSizeContainer(new WorkItemQueueExecutorContainer(name, queue, peruser));
    }

    public void addWorkItemOnAvailableExecutor(String name, WorkItemOnAvailableExecutor queue, boolean peruser) {
        addSizeContainer(new WorkItemOnAvailableExecutorContainer(name, queue, peruser));
    }

    public void removeWorkItemOnAvailableExecutor(String name, WorkItemOnAvailableExecutor queue, boolean peruser) {
        removeSizeContainer(new WorkItemOnAvailableExecutorContainer(name, queue, peruser));
    }

    public void addWorkItemQueue(String name, WorkItemQueue queue, boolean peruser) {
        addSizeContainer(new WorkItemQueueContainer(name, queue, peruser));
    }

    public void removeWorkItemQueue(String name, WorkItemQueue queue, boolean peruser) {
        removeSizeContainer(new WorkItemQueueContainer(name, queue, peruser));
    }

    private static class QueuePoller implements Runnable, Managed {
        private long _pollTimeout;
        private long _queueSizeThreshold;

        private static final String LOG_NAME = "com.jaltatia.ic.application.RuntimeLoggerImpl.QueuePoller";
        private final Log _logger = LogFactory.getLog(LOG_NAME);
        private boolean _shutdown = false;
        private Thread _thread;

        private final SizeContainers _scs;

        QueuePoller(SizeContainers scs) {
            _scs = scs;
            // Both values are read once here; later configuration changes reach the poller only
            // through setPollTimeout and setQueueSizeThreshold.
            _pollTimeout = ConfigParams.getInstance().getIntParam(POLLTIMEOUT_NAME, POLLTIMEOUT_DEFAULT);
            _queueSizeThreshold = ConfigParams.getInstance().getIntParam(QUEUESIZETHRESHOLD_NAME, QUEUESIZETHRESHOLD_DEFAULT);
            // Read only to be reported in the startup log lines below.
            boolean perUserFlag = ConfigParams.getInstance().getBoolParam(TRACKPERUSERFLAG_NAME, TRACKPERUSERFLAG_DEFAULT);

            if (_logger.isInfoEnabled()) {
                _logger.info("Size Poller: " + POLLTIMEOUT_NAME + "=" + _pollTimeout);
            }
            if (_logger.isInfoEnabled()) {
                _logger.info("Size Poller: " + QUEUESIZETHRESHOLD_NAME + "=" + _queueSizeThreshold);
            }
            if (_logger.isInfoEnabled()) {
                _logger.info("Size Poller: " + TRACKPERUSERFLAG_NAME + "=" + perUserFlag);
            }
        }
                        
        /**
         * Each cycle takes a snapshot of the registry under its lock, then calls size() on every
         * container outside the lock, so slow size() calls do not block registration. An interrupt
         * only cuts the sleep short and loops back to the shutdown check. Any other Throwable ends
         * the thread after logging it.
         */
        public void run() {
            _logger.trace("Thread Started...");
            try {
                while (!isShutdown()) {
                    try {
                        Set containers;
                        synchronized (_scs) {
                            containers = _scs.containers();
                        }
                        Iterator it = containers.iterator();
                        while (it.hasNext()) {
                            SizeContainer p = (SizeContainer)it.next();
                            int size = p.size();
                            // size() is called for every container, but a line is written only
                            // when the size is at least the threshold and trace is enabled. With
                            // threshold 1, a dispatcher queue holding 3 items gives
                            // "Size|3|DispatcherQueue|<name>"; one holding 0 is skipped.
                            if (size >= _queueSizeThreshold && _logger.isTraceEnabled()) {
                                // Makes the wrapped object the session source so the log line is
                                // attributed to it; the previous session is restored in finally
                                // even if logging fails.
                                Session old = SessionEnvironment.setSource(p.getObject());
                                try {
                                    StringBuffer log = new StringBuffer("Size|");
                                    log.append(size).append('|');
                                    log.append(p.getId()).append('|');
                                    log.append(p.getName());
                                    _logger.trace(log);
                                } finally {
                                    SessionEnvironment.setSession(old);
                                }
                            }
                        } 
                        // Reads the timeout through the synchronized getter, so a value set from
                        // another thread is seen on the next cycle.
                        Thread.sleep(getPollTimeout());
                    }
                    catch(InterruptedException e) {
                    }
                }
            } catch (Throwable t) {
                _logger.error("Caught exception", t);
            }
            _logger.trace("Thread Stopped");
        }

        public synchronized void setQueueSizeThreshold(long threshold) {
            _queueSizeThreshold = threshold;
        }

        public synchronized void setPollTimeout(long timeout) {
            _pollTimeout = timeout;
        }

        private synchronized long getPollTimeout() {
            return _pollTimeout;
        }

        /**
         * Clears any earlier shutdown request and starts a new daemon thread named after this
         * class, so it does not keep the JVM alive. Recording it in _thread makes any older poller
         * thread fail the isShutdown check and exit.
         */
        public synchronized void startup() throws ManagedStartupException {
            _shutdown = false;
            Thread thisThread = new Thread(this ,getClass().getName());
            thisThread.setDaemon(true);
            _thread = thisThread;
            thisThread.start();
        }

        /**
         * Only raises the flag; the loop sees it at its next check.
         */
        public synchronized void shutdown() {
            _shutdown = true;
        }

        private synchronized boolean isShutdown() {
            // True when shutdown was requested or the calling thread is not the latest one
            // started, so a thread left over from an earlier startup stops itself.
            return _shutdown || _thread != Thread.currentThread();
        }
    }

    /**
     * Wraps one monitored object together with a type id, a display name and a per-user flag.
     * Identity is the concrete wrapper class plus the wrapped object; id and name play no part.
     * The wrapped object must not be null, because hashCode and equals dereference it.
     */
    public abstract static class SizeContainer {
        private final String _id;
        private final String _name;
        private final Object _object;
        private final boolean _peruser;

        public SizeContainer(String id, String name, Object object, boolean peruser) {
            _id = id;
            _name = name;
            _object = object;
            _peruser = peruser;
        }

        public String getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public Object getObject() {
            return _object;
        }

        public boolean isPerUser() {
            return _peruser;
        }

        public abstract int size();

        public int hashCode() {
            return _object.hashCode();
        }

        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            // Compares class names, so different wrapper types around the same object are distinct
            // registry entries.
            if (!getClass().getName().equals(o.getClass().getName())) {
                return false;
            }
            SizeContainer that = (SizeContainer)o;
            return _object.equals(that._object);
        }
    }

    /**
     * Maps each type id to the list of containers registered under it.
     */
    protected static class SizeContainers {
        protected final Map _sizeContainers = new HashMap();

        void addSizeContainer(SizeContainer sc) {
            String id = sc.getId();
            List containers = (List)_sizeContainers.get(id);
            if (containers == null) {
                containers = new ArrayList();
                _sizeContainers.put(id, containers);
            }
            // Relies on equals, so re-adding the same object with the same wrapper type is ignored
            // even under a different name; the first name is kept.
            if (!containers.contains(sc)) {
                containers.add(sc);
            }
        }

        void removeSizeContainer(SizeContainer sc) {
            String id = sc.getId();
            List containers = (List)_sizeContainers.get(id);
            if (containers != null) {
                containers.remove(sc);
                // Drops empty lists so the map only holds ids that still have containers.
                if (containers.size() == 0) {
                    _sizeContainers.remove(id);
                }
            }
        }

        /**
         * Flattens all lists into one new set; entries that are equal by class and object collapse
         * into one.
         */
        Set containers() {
            Set set = new HashSet();
            Collection coll = _sizeContainers.values();
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                List containers = (List)it.next();
                set.addAll(containers);
            }
            return set;
        }

        /**
         * Empties each list before dropping the map entries.
         */
        void clear() {
            Collection coll = _sizeContainers.values();
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                List containers = (List)it.next();
                containers.clear();
            }
            _sizeContainers.clear();
	}
    }

    private static class DispatcherQueueContainer extends SizeContainer {
        DispatcherQueueContainer(String name, DispatcherQueue queue, boolean peruser) {
            // The constructor fixes the object's type, so the cast in size() always matches.
            super("DispatcherQueue", name, queue, peruser);
        }

        public int size() {
            return ((DispatcherQueue)getObject()).size();
        }
    }

    private static class WorkItemSchedulerContainer extends SizeContainer {
        WorkItemSchedulerContainer(String name, WorkItemScheduler queue, boolean peruser) {
            super("WorkItemScheduler", name, queue, peruser);
        }

        public int size() {
            return ((WorkItemScheduler)getObject()).getQueueSize();
        }
    }

    private static class WorkItemQueuedSchedulerContainer extends SizeContainer {
        WorkItemQueuedSchedulerContainer(String name, WorkItemQueuedScheduler queue, boolean peruser) {
            super("WorkItemQueuedScheduler", name, queue, peruser);
        }

        public int size() {
            return ((WorkItemQueuedScheduler)getObject()).getQueueSize();
        }
    }

    private static class WorkItemSchedulerTaskCountContainer extends SizeContainer {
        WorkItemSchedulerTaskCountContainer(String name, WorkItemScheduler queue, boolean peruser) {
            // Shares the "WorkItemScheduler" id, and so the same registry list, with
            // WorkItemSchedulerContainer, but reports getWorkItemSize instead of getQueueSize.
            super("WorkItemScheduler", name, queue, peruser);
        }

        public int size() {
            return ((WorkItemScheduler)getObject()).getWorkItemSize();
        }
    }

    private static class WorkItemQueueExecutorContainer extends SizeContainer {
        WorkItemQueueExecutorContainer(String name, WorkItemQueueExecutor queue, boolean peruser) {
            super("WorkItemQueueExecutor", name, queue, peruser);
        }

        public int size() {
            return ((WorkItemQueueExecutor)getObject()).size();
        }
    }

    private static class WorkItemOnAvailableExecutorContainer extends SizeContainer {
        WorkItemOnAvailableExecutorContainer(String name, WorkItemOnAvailableExecutor queue, boolean peruser) {
            super("WorkItemOnAvailableExecutor", name, queue, peruser);
        }

        public int size() {
            return ((WorkItemOnAvailableExecutor)getObject()).size();
        }
    }

    private static class WorkItemQueueContainer extends SizeContainer {
        WorkItemQueueContainer(String name, WorkItemQueue queue, boolean peruser) {
            super("WorkItemQueue", name, queue, peruser);
        }

        public int size() {
            // Reports the work item queue's size() directly, like the dispatcher and executor
            // wrappers above.
            return ((WorkItemQueue)getObject()).size();
        }
    }
}
