package com.jaltatia.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogHelper;
import com.jaltatia.util.resource.BaseResource;

/**
 * <pre>
 * A <code>AbstractMultiThreadedQueueExecutor</code> executes multiple work 
 * items posted on a synchronized <code>Channel</code> using a thread pool of 
 * <code>PooledQueueExecutor</code>. 
 * The thread pool supports multiple threads to promote multiprocessing. The 
 * number of threads in the thread pool can be dynamically increased or 
 * decreased by the executor. Allow for the ability to set minimum.
 *
 * @see ResourceQueueExecutor
 * 
 * </pre>
 * 
 */
public abstract class AbstractMultiThreadedQueueExecutor
    implements MultiThreadedExecutor
{
    /**
     * The default wait time for work items to be executed 
     * by the executor in milliseconds after the executor 
     * was asked to shutdown. This is also the default wait 
     * time, when waiting for work item to complete.
     * <br>The default value for this property is 60000 milliseconds.
     */
    protected static final long DEFAULT_WAIT_TIME = 60000;

    /**
     * The minimum wait time for work items to be executed in millisecond.
     */
    protected static final long MIN_WAIT_TIME = 10;


    /**
     * The time interval in milliseconds between alarms. Default is 3600000 
     * milliseconds (1 hour).
     */
    protected static final long ALARM_INTERVAL = 3600000;

    /**
     * The default time threshold in milliseconds to be used for logging a 
     * warning message when the total time spent in processing a work item 
     * in the <code>WorkItemQueue</code> exceeds the threshold.
     * <br>The default value for this property is 60000 milliseconds.
     */
    protected static final long DEFAULT_QUEUE_TIME_THRESHOLD =  60000;

    /**
     * The default time threshold in milliseconds to be used for logging a 
     * warning message when the total time spent in executing a work item 
     * in the <code>WorkItemQueue</code> exceeds the threshold.
     * <br>The default value for this property is 30000 milliseconds.
     */
    protected static final long DEFAULT_EXECUTION_TIME_THRESHOLD =  30000;

    /**
     * The default thread name prefix of the worker thread created for the 
     * <code>WorkItemQueue</code>.
     */
    protected static final String DEFAULT_WORKITEMQUEUE_THREAD_NAME = "Thread-";

    /**
     * The time in milliseconds to wait for work items executed by the
     * executor ot be completed after the executor was asked to shutdown. This
     * is also the default wait time, when waiting for work item to complete.
     */
    private long _waitTime = DEFAULT_WAIT_TIME;

    /**
     * The time in milliseconds to be used for logging a warning message when 
     * the time spent in procssing the work item  by the executor reaches this 
     * threshold.
     */
    private long _queueTimeThreshold = DEFAULT_QUEUE_TIME_THRESHOLD;

    /**
     * The time in milliseconds to be used for sending alarm when the time spent
     * in procssing the work item by the executor reaches this threshold.
     */
    private long _execTimeThreshold = DEFAULT_EXECUTION_TIME_THRESHOLD; 

    /**
     * The group to which threads created by this executor thread factory 
     * belongs.
     */
    protected final ThreadGroup _threadGroup;

    /**
     * This field is used to update the name of threads as they are added to the
     * pool.  This is used to help debugging and is typically set to the name 
     * of derived class.
     */
    protected final String _name;

    /**
     * The total number of threads that have been created in this pooled 
     * executor.  It is used to rename the threads accordingly
     */
    protected int _threadIndex = 0;

    /**
     * The logger for printing all messages related to the executor.
     */
    protected Log _logger;

    /**
     * The alarm logger for printing alarms related to the executor.
     */
    protected Log _alarmLogger;

    /**
     * The timestamp when the last time alarm was sent out so as not 
     * to flood the logs with too many alarms.
     */
    private long _timeAlarmed;

    /**
     * This queue executor executes the work item posted to the <code>
     * AbstractMultiThreadedQueueExecutor</code>.
     */
    protected final PooledQueueExecutor _executor;

    /**
     * This is the master synchronized queue of ready work items. Work 
     * items are added from a different thread and dequeued by the executor.
     */
    protected final Channel _baseQueue;

    /**
     * The get logger assoicated with this queue executor. This allows 
     * the helper class <code>PooledQueueExecutor</code> (or a derived 
     * classes more specific to each executor) to access the logger and 
     * link its logging activity to the Logging of its associated parent 
     * executor of type <code>AbstractMultiThreadedQueueExecutor</code>.
     *
     * @return The logger or null if not found.
     */
    protected Log getLogger()
    {
        return _logger;
    }

    /**
     * The alarm logger associated with the queue executor. This allows 
     * the helper class <code>PooledQueueExecutor</code> (or a derived 
     * classes more specific to each executor) to access the logger and 
     * link its logging activity to the Logging of its associated parent 
     * executor of type <code>AbstractMultiThreadedQueueExecutor</code>.
     *
     * @return The logger or null if not found.
     */
    protected Log getAlarmLogger()
    {
        return _alarmLogger;
    }

    /**
     * Handles exceptions thrown while executing the work item. 
     * The exceptions are caught and logged.
     *
     * @param throwable The exception being caught
     */
    protected void handleThrowable(Throwable throwable)
    {
        // Failures from work items arrive here from WorkItemWrapper.run, which does not rethrow
        // them, so this log entry is their only trace. Nothing is recorded when error logging is
        // off.
        if(getLogger().isErrorEnabled())
        {
            getLogger().error(BaseResource.CAUGHT_EXCEPTION,throwable);
        }
    }

    /**
     * Constructor.
     *
     * @param name The name of the executor queue
     * @param baseQueue The base queue of work items.
     * @param threadGroup The grouop to which the threads, in this queue's
     * thread pool, should belong.
     * @param poolMaxSize The maximum size of the thread pool. This is the 
     * maximum number of threads that can be created in the thread pool.
     * @param poolMinSize The minimum size of the thread pool. This is the
     * minimum number of threads which should be kept in the thread pool.
     *
     * @exception IllegalArgumentException if the base queue is null.
     */
    protected AbstractMultiThreadedQueueExecutor(String name,
        Channel baseQueue,
        ThreadGroup threadGroup,
        int poolMaxSize,
        int poolMinSize)
    {
        // A null name falls back to the concrete class name. The logger below and every worker
        // thread name use the same fallback.
        if (name != null)
            _name = name;
        else
            _name = getClass().getName();

        LogHelper logHelper = new LogHelper(name!=null?name:getClass().getName());
        _logger = logHelper.getLogger();
        _alarmLogger = logHelper.getLogger(LogHelper.ALARM);
        _timeAlarmed = 0;

        // A null group is accepted here. Thread then places new workers in the security manager's
        // group or the creating thread's group.
        _threadGroup = threadGroup;

        if( baseQueue == null )
            throw new IllegalArgumentException(
                BaseResource.NULL_PARAMETER.format("baseQueue"));

        _baseQueue = baseQueue;

        // createPooledQueueExecutor can be overridden and runs while this constructor is still
        // executing, so an override must not rely on fields of a subclass, which are not yet
        // initialized.
        _executor = createPooledQueueExecutor(_baseQueue, poolMaxSize);

        // Set the thread factory for this executor pool.  This keeps all
        // threads created by this executor associated with it.
        _executor.setThreadFactory(new ExecutorThreadFactory());

        // Set the blocked handler for this executor pool. When the 
        // queue is blocked, the default is to put the work item on 
        // an internal handoff channel and wait (for up to value of 
        // _waitTime)
        _executor.setBlockedExecutionHandler(
            _executor.getWaitWhenBlockedHandler());

        // Set the min size only if it is greater than 0 so that the
        // default min size is used if not explicitly set
        if (poolMinSize > 0)
        {
            // Set the min pool size not more than the max pool size
            _executor.setMinimumPoolSize(
                poolMinSize < poolMaxSize ? poolMinSize : poolMaxSize );
        }
    }

    /**
     * Get the thread group associated with this queue executor.
     */
    protected ThreadGroup getThreadGroup()
    {
        return _threadGroup;
    }

    /**
     * Get the next logical thread break counter.  Note that this name is used
     * to as a part of the thread name to help in debugging.
     */
    protected synchronized int nextThreadIndex()
    {
        // Synchronized so that threads created concurrently never share an index. The first call
        // returns 1.
        return ++_threadIndex;
    }

    /**
     * Get the current wait time in milliseconds (ms). This is the time
     * this Executor will wait for for new work items to be ready to be 
     * processed after it was asked to shutdown. This is also the default 
     * time that a client has to wait for a particular work item it 
     * posted to complete. 
     *
     * @return The wait time in milliseconds.
     *
     * @see #setWaitTime(long)
     */
    public long getWaitTime()
    {
        return _waitTime;
    }

    /**
     * Set the wait time in milliseconds (ms). If this executor was asked to 
     * shutdown then this is how long it will keep watining for an incoming
     * work items. This is also the default time that a client has to wait
     * for a particular work item it posted to complete.
     *
     * @param waitTime The wait time in milliseconds.
     *
     * @see #getWaitTime()
     */
    public void setWaitTime(long waitTime)
    {
        _waitTime = waitTime;
    }

    /**
     * Get the current keep alive time in milliseconds (ms).
     *
     * @return The keep alive time in milliseconds.
     *
     * @see #setKeepAliveTime(long)
     */
    public long getKeepAliveTime()
    {
        return _executor.getKeepAliveTime();
    }

    /**
     * Set the keep alive time in milliseconds (ms).  Time value that an idle 
     * thread will wait for a new task to arrive before terminating. Idle 
     * time that exceeds this value results in thread termination. Values
     * less than or equal to zero indicate that threads should never 
     * terminate.
     *
     * @param msecs The keep alive time in milliseconds.
     *
     * @see #getKeepAliveTime()
     */
    public void setKeepAliveTime(long msecs)
    {
        _executor.setKeepAliveTime(msecs);
    }


    /**
     * Creates threads and attaches them to this queue. This forces this
     * executor to start processing work items in the base queue.  This
     * effectively is never done except for special cases.
     *
     * @return The number of new threads that were created.  If the call was 
     * unsuccessful, 0 is returned.
     */
    public int createThreads()
    {
        // Threads are otherwise created only when work is posted; this starts up to the minimum
        // pool size at once.
        return _executor.createThreads( _executor.getMinimumPoolSize() );
    }

    /**
     * Get the current threshold for the time spent in processing a work 
     * iten in the <code>WorkItemQueue</code> at which the executor 
     * logs a warning message. The default threshold is the value of
     * the property <code>DEFAULT_QUEUE_TIME_THRESHOLD</code>.
     *
     * @return The current queue time threshold in milliseconds.
     * 
     * @see #DEFAULT_QUEUE_TIME_THRESHOLD
     */
    public long getQueueTimeThreshold()
    {
        return _queueTimeThreshold;
    }

    /**
     * Set the threshold for the time spent in processing a work item in the
     * <code>WorkItemQueue</code> at which the executor logs a warning message. 
     * The default threshold is the value of the property 
     * <code>DEFAULT_QUEUE_TIME_THRESHOLD</code>.
     *
     * @param queueTimeThreshold  The current queue time threshold in milliseconds.
     * 
     * @see #DEFAULT_QUEUE_TIME_THRESHOLD
     */
    public void setQueueTimeThreshold(long queueTimeThreshold)
    {
        
        _queueTimeThreshold = queueTimeThreshold;
    }

    /**
     * Get the current threshold for the time spent in executing a work 
     * item in the <code>WorkItemQueue</code> at which the executor 
     * sends an alarm message. The default threshold is the value of
     * the property <code>DEFAULT_EXECUTION_TIME_THRESHOLD</code>.
     *
     * @return The current execution time threshold in milliseconds.
     * 
     * @see #DEFAULT_EXECUTION_TIME_THRESHOLD
     */
    public long getExecTimeThreshold()
    {
        return _execTimeThreshold;
    }

    /**
     * Set the threshold for the time spent in executing a work item in the
     * <code>WorkItemQueue</code> at which the executor sends an alarm.
     *
     * @param execTimeThreshold  The current execution time threshold in milliseconds.
     * 
     * @see #DEFAULT_EXECUTION_TIME_THRESHOLD
     */
    public void setExecTimeThreshold(long execTimeThreshold)
    {
        _execTimeThreshold = execTimeThreshold;
    }


    /**
     * Returns the name of this executor.
     */
    public String getName()
    {
         return _name;
    }

    /**
     * Returns the current number of threads in the pool.
     *
     * @return Current pool size
     */
    public int poolSize()
    {
        return _executor.getPoolSize();
    }

    /**
     * Returns the maximum number of threads allowed in the pool.
     *
     * @return The maximum pool size.
     */
    public int poolMaxSize()
    {
        return _executor.getMaximumPoolSize();
    }

    /**
     * Returns the minimum number of threads in the pool.
     *
     * @return The minimum pool size.
     */
    public int poolMinSize()
    {
        return _executor.getMinimumPoolSize();
    }

    /**
     * Cancels all existing work items in the queue and shutdown 
     * this executor. Note that it is using the abort blocked handler 
     * instead of the default.
     *
     * @see #shutdown()
     */
    public void shutdownNow() 
    {
        // shutdownNow installs the given handler. Once shut down, the pool hands every newly
        // posted item straight to that handler, so with the abort handler later posts fail with
        // BlockedHandlerException, which putNewElementToQueue callers see as InterruptedException.
        shutdownNow(_executor.getAbortWhenBlockedHandler());
    }

    /**
     * Cancels all existing work items in the queue and shutdown 
     * this executor.
     *
     * @param blockedHandler The queue executor blocked handler. Suggested 
     * handlers include discard, discard-oldest, or abort handlers. None
     * of these handlers guarantees that work items will be performed 
     * before shutting down the queue. Use shutdown() for that.
     *
     * @see #shutdown()
     */
    protected void shutdownNow(PooledExecutor.BlockedExecutionHandler blockedHandler)
    {
        _executor.shutdownNow(blockedHandler);

        try
        {
            // Wait for the pool to terminate
            _executor.awaitTerminationAfterShutdown(getWaitTime());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt status so the caller can still see that its thread was
            // interrupted during the wait.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Shutdown this executor after processing all elements of the queue 
     * currently present in the master queue and waiting workers in 
     * channel hand off
     *
     * @see #shutdownNow()
     */
    public void shutdown()
    {
        shutdown(_executor.getAbortWhenBlockedHandler());
    }

    /**
     * Shutdown this executor after processing all elements of the queue 
     * currently present in the master queue and waiting workers in 
     * channel hand off
     *
     * @param blockedHandler The queue executor blocked handler. Suggested 
     * handlers include discard, discard-oldest, or abort handlers. None
     * of these handlers guarantees that work items will not be performed 
     * after shutting down the queue. Use shutdownNow() for that.
     * 
     * @see #shutdownNow()
     */
    protected void shutdown(PooledExecutor.BlockedExecutionHandler blockedHandler)
    {
        // Returns without waiting; queued items keep running on the pool threads after this call.
        _executor.shutdownAfterProcessingCurrentlyQueuedTasks(blockedHandler);
    }

    /**
     * Returns true if the executor was shutdown.
     */
    public boolean isInterrupted()
    {
        // True as soon as either shutdown method has been called, even while items are still
        // running.
        return _executor.isInterrupted();
    }
    /**
     * Returns true if the executor was shutdown and no work items are present.
     */
    public boolean isTerminated()
    {
        return _executor.isTerminatedAfterShutdown();
    }

    /**
     * Add an element to the WorkItemQueue of the queue executor. 
     * If the executor rejects the element, an
     * <code>InterruptedException</code> is thrown to ask the caller
     * to stop trying to add more work items to the master queue.
     *
     * @param element to be added to the queue. Note that this work 
     * item has to be schduled for progress by the worker thread
     * at some point.
     *
     * @exception IllegalArgumentException if the element is null.
     */
    protected void putNewElementToQueue(Runnable element)
        throws InterruptedException
    {
        if (element == null)
        {
            throw new IllegalArgumentException(
                BaseResource.NULL_PARAMETER.format("Element"));
        }
        
        // Every unchecked failure from execute leaves this method as InterruptedException carrying
        // only the message. That includes BlockedHandlerException from the abort or wait handlers.
        // An InterruptedException from a blocked offer passes through unchanged.
        try
        {
            // See the pooled executor class for an explanation of
            // why execute is used here versus the put methods.
            _executor.execute(element);
        }
        catch (RuntimeException rte)
        {
            // If the pooled executor was interrupted, then
            // throw an InterruptedException for the sake
            // of that method signature that throws that
            // type of exception (versus turning that bit
            // of code around).
            if (_executor.isInterrupted())
            {
                // Checked first so that a post after shutdown reports the shutdown rather than the
                // handler's message.
                throw new InterruptedException("Pooled Executor is interrupted");
            }

            // Just rethrow an interrupted exception with the 
            // otherwise unknown runtime exception.
            throw new InterruptedException(rte.getMessage());
        }
    }

    /**
     * The factory method that creates the pooled queue executor to be 
     * used for all threads in the queue.
     *
     * @param baseQueue The base queue of work items.
     * @param poolMaxSize The maximum size of the thread pool. This is the 
     * maximum number of threads that can be created in the thread pool.
     *
     * @return A pooled queue executor.
     */
    protected PooledQueueExecutor createPooledQueueExecutor(
        Channel baseQueue, int poolMaxSize)
    {
        // Create a new instance of the pooled queue executor with
        // the given base queue and workers (max threads).
        return new PooledQueueExecutor(baseQueue, poolMaxSize);
    }

    /**
     * A <code>PooledQueueExecutor</code> is a 
     * light weight wrapper around the <code>PooledExecutor</code>
     * (note that it keeps track of whether or not it should exit) 
     * in order to provide a clean and structured shutdown of 
     * this work item queue.
     *
     * @see ResourceQueueExecutor
     */
    protected class PooledQueueExecutor extends PooledExecutor
    {
        /**
         * Create a new instance of <code>PooledQueueExecutor</code> on the
         * given channel.
         *
         * @param channel the channel of work items.
         * @param maxWorkers the maximum number of worker threads required.
         */
        public PooledQueueExecutor(Channel channel, int maxWorkers)
        {
            // The executor only creates threads when a new work item
            // is posted. To create the minimum number of threads, the 
            // calling code (most likely the enclosing class of this work item
            // queue) has to call the create threads predefined method.
            super(channel,maxWorkers);
        }

        /**
         * Return true if this <code>WorkItemQueue</code> was shutdown. 
         * 
         * @return true if this queue was shutdown; false otherwise.
         */
        public synchronized boolean isInterrupted()
        {
            return shutdown_;
        }

        /**
         * Await completion of currently queued tasks after shutdown.
         * When shut down in <code>SHUTDOWN_AFTER_PROCESSING_CURRENT_TASKS </code> 
         * mode, this method can be used to block until all such tasks 
         * are complete.
         *
         * @param msecs the maximum time to wait
         *
         * @return true if no work items remain queued; false if the wait
         * time expired first
         */
        public synchronized boolean awaitWorkCompletionAfterShutdown(long msecs) 
            throws InterruptedException 
        {
            // Only valid after a shutdown; an earlier call throws IllegalStateException. The
            // method holds this pool's monitor, and wait() releases it between checks.
            if (!shutdown_) throw new IllegalStateException();

            // If the current number of threads in the pool are 0, then
            // no thread is left to complete the work items, so the
            // result depends only on whether any are still queued.
            if ( poolSize_ == 0)
            {
                // With no threads left nothing will drain the hand-off channel, so waiting could
                // not change the answer.
                return (handOff_.peek() == null);
            }

            // If we have work items and the current pool size is greater
            // than zero, then it may be the case that some threads 
            // should complete work items.  Thus we wait on this executor
            // until we are notified.
            if (handOff_.peek() == null)
                return true;
            else if (msecs <= 0)
                return false; // no wait allowed

            // The polling schedule starts with short 10 ms waits, then waits a tenth of msecs at a
            // time, then makes one wait for the remaining time. Example for msecs 1000 (half 500,
            // tenth 100): 10 ms waits until more than 100 ms have passed, then 100 ms waits until
            // more than 500 ms have passed, then at 510 ms a single 490 ms wait.
            long waitTime = MIN_WAIT_TIME;
            long halfTime = msecs / 2;
            long tenthTime = msecs / 10;
            long start = System.currentTimeMillis();
            for (;;)
            {
                // A timed wait returns the same way on notify and on timeout, so every exit is
                // decided by the checks that follow it.
                this.wait(waitTime);
                if (poolSize_ == 0)
                    return (handOff_.peek() == null);
                else if (handOff_.peek() == null)
                    return true;
                long finish = System.currentTimeMillis();
                long deltaTime = finish - start;
                // Gives up once msecs have elapsed since the first check, even if items are still
                // queued.
                if (deltaTime >= msecs)
                    return false;
                else if (deltaTime > halfTime)
                    waitTime = msecs - deltaTime;
                else if (deltaTime > tenthTime)
                    waitTime = tenthTime;
            }
        }

        /**
         * Supports discard when blocked policy. The work item is discarded
         * when the queue is too full and hence the execution is blocked.
         *
         * @return <code>DiscardWhenBlockedHandler</code> discards the work item.
         */
        public PooledExecutor.BlockedExecutionHandler getDiscardWhenBlockedHandler()
        {
            // Return the discard queue executor handler for this queue.
            return new DiscardWhenBlockedHandler();
        }


        /**
         * Internal <code>DiscardWhenBlockedHandler</code> class. This discard
         * queue executor handler is run by a calling thread when the pooled 
         * queue executor is full, to discard the work item.
         */
        protected class DiscardWhenBlockedHandler
            implements PooledExecutor.BlockedExecutionHandler
        {
            /**
             * Blocked handler that logs a message if debug logging is
             * enabled for this executor and then discards the work item.
             */
            public boolean blockedAction(Runnable command)
            {
                // Returning true tells the pool the item was handled. execute then returns
                // normally and the item is dropped with no error reaching the poster. The debug
                // text is only built when debug logging is enabled.
                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug(
                        "Executor queue is blocked; discarding new work item - "
                        + command.toString() );
                }
                
                return true;
            }
        }

        /**
         * Supports abort when blocked policy. This handler will throw a 
         * <code>BlockedHandlerException</code> when the queue is too full 
         * and hence the execution is blocked.
         *
         * @return <code>AbortWhenBlockedHandler</code> throws an exception, 
         * informing the caller of the queue executor.
         */
        public PooledExecutor.BlockedExecutionHandler getAbortWhenBlockedHandler()
        {
            // Return the abort queue executor handler for this queue.
            return new AbortWhenBlockedHandler();
        }


        /**
         * Internal <code>AbortWhenBlockedHandler</code> class. This abort
         * queue executor handler is run by a calling thread when the pooled 
         * queue executor is full, to indicate that the work item is rejected
         * (by throwing an instance of <code>BlockedHandlerException</code>).
         */
        protected class AbortWhenBlockedHandler
            implements PooledExecutor.BlockedExecutionHandler
        {
            /**
             * Reject handler that throws an exception to (hopefully) notify
             * the caller that this work item was not accepted.
             */
            public boolean blockedAction(Runnable command)
            {
                // This exception is unchecked, so it unwinds out of execute; putNewElementToQueue
                // turns it into InterruptedException.
                throw new BlockedHandlerException("Pooled Executor is blocked");
            }
        }

        /**
         * Return a new executor queue handler that will wait for a default 
         * time period and if after that time the work item is still not able 
         * to be accepted, the queue executor handler will throw an exception.
         *
         * @return <code>WaitWhenBlockedHandler</code> to wait a default time
         * for a thread to be made and then throw an exception.
         */
        public PooledExecutor.BlockedExecutionHandler getWaitWhenBlockedHandler()
        {
            // A new handler is made on each call. It reads getWaitTime() on every blocked post, so
            // a later setWaitTime also applies to the handler installed in the constructor.
            return new WaitWhenBlockedHandler();
        }


        /**
         * The <code>WaitWhenBlockedHandler</code> class.
         */
        protected class WaitWhenBlockedHandler
            implements PooledExecutor.BlockedExecutionHandler
        {
            /**
             * Accept command handler that waits. This is the behaviour of this
             * is to take the command passed in it and offer to the queue. If the
             * queue still can't take it up after the default wait time, then it 
             * throws an exception to (hopefully) notify the caller that this work 
             * item was not accepted.
             */
            public boolean blockedAction(Runnable command) throws InterruptedException
            {
                // Just offer.  Use the default wait time.
                if (handOff_.offer(command, AbstractMultiThreadedQueueExecutor.this.getWaitTime()))
                    return true;
                else
                    throw new BlockedHandlerException("Pooled Executor is blocked");
            }
        }
    }

    /**
     * An exception used by the nested queue executors in this class.
     * It is thrown when the nested queue executor is not able to 
     * accept the work item.
     */
    public class BlockedHandlerException extends RuntimeException
    {
        /**
         * Constructs an <code>Exception</code> with no detail message.
         */
        public BlockedHandlerException()
        {
            super();
        }

        /**
         * Constructs an <code>Exception</code> with the given specified 
         * detail message.
         * 
         * @param s the detail message.
         */
        public BlockedHandlerException(String s)
        {
            super(s);
        }
    }
    /**
     * A <code>ThreadFactory</code> creates daemon threads that have unique
     * names based on the executor name.
     */
    protected class ExecutorThreadFactory implements ThreadFactory
    {
        /**
         * Encloses the newly created runnable in a thread and returns it.
         * The name of the newly created thread is updated to use the 
         * name of the queue executor and a new thread index. Threads are
         * always set to be daemons in this factory.
         *
         * @see com.jaltatia.util.concurrent.AbstractMultiThreadedQueueExecutor#nextThreadIndex
         */
        public Thread newThread(Runnable command)
        {
            // Contruct the new thread name using the queue name
            // and the thread index retreived during the next thread index
            // call.
            StringBuffer threadName = new StringBuffer();
            // Example: an executor named "Ingest" gets threads named "Ingest_Thread-1",
            // "Ingest_Thread-2" and so on. The index is taken even when the group fallback below
            // is used, so names stay unique per executor.
            threadName.append(getName());
            threadName.append("_");
            threadName.append(DEFAULT_WORKITEMQUEUE_THREAD_NAME);
            threadName.append(String.valueOf(nextThreadIndex()));

            Thread thread;
            // Creating a thread in a given group can throw SecurityException under a security
            // manager. The fallback passes a null group, so the thread joins the security
            // manager's group or the creating thread's group instead.
            try
            {
                // Create threads in the group passed in the associated
                // parent executor constructor.
                thread = new Thread(getThreadGroup(),
                    command,
                    threadName.toString());
            }
            catch( SecurityException se )
            {
                // just don't set the thread group.
                thread = new Thread(null, command, threadName.toString());
            }

            // Now set the thread to be a daemon. This is because there is no
            // reason to keep these threads running when the JVM wants to 
            // go down.
            thread.setDaemon(true);
            // Daemon workers do not keep the JVM alive, so items still running or queued at JVM
            // exit are abandoned.
            return thread;
        }
    }

    /**
     * The base class for work items posted to AbstractMultiThreadedQueueExecutor 
     * This wrapper allows for work items to be tracked with respect to the
     * time it is in queue and the time it is getting processed.
     */
    protected class WorkItemWrapper implements Runnable 
    {
        /**
         * The work item.
         */
        private Runnable _workItem;

        /**
         * The flag to mark this work item as processed
         */
        private boolean _isProcessed;

        /**
         * The flag to mark the callers of this work item as notified
         */
        private boolean _isNotified;

        /**
         * System time in milliseconds at which the work item was created.
         */
        private long _timeCreated;

        /**
         * System time in milliseconds at which the work item was dequeued
         * from the <code>AbstractMultiThreadedQueueExecutor</code>.
         */
        private long _timeDequeued;

        /**
         * System time in milliseconds at which the execution of the work item 
         * was finished.
         */
        private long _timeExecuted;

        /**
         * Constructor for the wrapper class that sets the work item to be 
         * wrappeds.
         *
         * @param workItem the Work item to be processed. cannot be null
         * 
         * @exception IllegalArgumentException if workItem is null
         */
        public WorkItemWrapper(Runnable workItem)
        {
            // Rejected at construction so that run() never dereferences a null item.
            if( workItem == null )
                throw new IllegalArgumentException(
                    BaseResource.NULL_PARAMETER.format("workItem"));

            _workItem = workItem;

            // Set the flags, if required in the subcalsses
            _isProcessed = false;

            // Queue time is measured from construction, not from posting, so a wrapper built long
            // before it is posted counts that gap as queue time.
            _timeCreated = System.currentTimeMillis();

            // These times are used and set when the work item is executed.
            _timeDequeued = 0;
            // The timings stay 0 until run() sets them, and checkThreshold runs only after both
            // are set.
            _timeExecuted = 0;
        }

        /**
         * Get the work item encapsulated in this wrapper.
         */
        public Runnable getWorkItem()
        {
            return _workItem;
        }

        /**
         * This method processes the work item by executing the code 
         * in the Work implementation class.
         *
         * @see #cancel()
         */
        public void run()
        {
            // This is the time in milliseconds at which the work item was 
            // dequeued from the work item queue.
            _timeDequeued = System.currentTimeMillis();
            try
            {
                // markProcessed follows run() so that isProcessed stays false when the item
                // throws. Any Throwable, Errors included, is logged and not rethrown, so the
                // worker thread keeps serving the queue.
                _workItem.run();
                markProcessed();
            }
            catch( Throwable t)
            {
                handleThrowable(t);
            }
            finally
            {
            // Notify the threads waiting on completion. This must be done so
            // that even when the work item fails threads waiting
            // can be notified.
            notifyCaller();

            // This is the time in millisecond at which the execution of the 
            // work item has been finished (with or without an exception).
            _timeExecuted = System.currentTimeMillis();

            // Check the time thresholds
            checkThreshold();
            }
        }


        /**
         * Cancels the work item by waking all threads waiting for its
         * completion.
         *
         * @see com.jaltatia.util.concurrent.AbstractMultiThreadedQueueExecutor.WorkItemWrapper#run()
         */
        public void cancel()
        {
            // Notify the threads waiting on completion. This must be done so
            // that even when the work item is cancelled threads waiting
            // can be notified.
            notifyCaller();
        }

        /**
         * Return true if this work item has been completed.  Otherwise,
         * false is returned.
         *
         * @return true if this work work item has been completed.  Otherwise,
         * false is returned.
         */
        public synchronized boolean isProcessed()
        {
            // This is true only once the item's run() has returned normally. A waiter released by
            // timeout, cancel or a thrown error sees false here, which is how it tells those cases
            // apart. cancel only releases waiters and does not take the item off the queue, so the
            // item can still run later.
            return _isProcessed;
        }

        /**
         * Mark this work item as processed successfully.
         */
        private synchronized void markProcessed()
        {
            _isProcessed = true;
        }

        /**
         * Waits for a maximum period of time specified by the given wait time
         * for the work item to be processed or cancelled. This 
         * method returns at once if the callers were already notified.
         * If a client thread is interrupted, the interruption is ignored.
         *
         * @param waitTime wait no longer than this while waiting for the work 
         * item, in milliseconds.
         */
        public synchronized void waitForWorkCompletion(long waitTime)
        {
            // An interrupt ends the wait early, and the thread's interrupt status is left cleared.
            try
            {
                // waitTime must not be negative, because Object.wait rejects a negative timeout
                // with IllegalArgumentException and nothing here catches it. A waitTime of zero
                // waits until notified, with no deadline. If notifyCaller has already run, this
                // returns at once, since _isNotified is never reset.
                long end = System.currentTimeMillis() + waitTime;
                while (!_isNotified)
                {
                    // wait can return early on a spurious wakeup, so the loop re-checks the flag
                    // and waits again only for the time left. Example: with waitTime 500 and a
                    // wakeup without notification at 200 ms, it waits 300 ms more.
                    wait(waitTime);
                    if (waitTime > 0 && (waitTime = end - System.currentTimeMillis()) <= 0)
                        break;
                }
            }
            catch (InterruptedException e)
            {
                // Just ignore the exception.
            }
        }

        /**
         * Waits for the work item to be processed or cancelled, for up to
         * the executor's wait time. This method simply calls
         * <code>waitForWorkCompletion(long)</code> with
         * <code>getWaitTime()</code> as parameter.
         * 
         * @see #waitForWorkCompletion(long)
         */
        public void waitForWorkCompletion()
        {
            waitForWorkCompletion(getWaitTime());
        }

        /**
         * Notifies the caller that the work is complete (rather a logical 
         * point to complete it). Note that it is not necessarily completed 
         * (processed successfully). This wakes all threads waiting for
         * completion of this work item, so that no caller waits for ever
         * for a work item which will not be executed.
         *
         * @see #waitForWorkCompletion(long)
         */
        private synchronized void notifyCaller()
        {
            // Release all threads waiting on completion
            _isNotified = true;
            // notifyAll is used because several threads may be waiting on the same work item.
            notifyAll();
        }

        /**
         * Runs on the worker thread after the item has finished, whether it succeeded or threw.
         * Example: created at 1000, dequeued at 1250 and finished at 1400 gives 250 ms queue time
         * and 150 ms execution time. Reaching either threshold, with equality counting, logs a
         * warning.
         */
        private void checkThreshold()
        {
            long timeInQueue = _timeDequeued - _timeCreated;
            long timeExecuted = _timeExecuted - _timeDequeued;

            // The thresholds are read here, so a setter change applies to items that finish after
            // the change.
            if ((timeInQueue < _queueTimeThreshold) && 
                (timeExecuted < _execTimeThreshold))
            {
                if (getLogger().isTraceEnabled())
                {
                    getLogger().trace("Completed execution of the work item "
                        + _workItem + 
                        ". Queue time = " + timeInQueue +
                        ", Execution time = " + timeExecuted + " milliseconds");
                }
            }
            else
            {
                if (getLogger().isWarnEnabled())
                {
                    getLogger().warn(
                        "Reached the time threshold limit executing the work item "
                        + _workItem + 
                        ". Queue time/Threshold = " + timeInQueue + "/" + 
                        _queueTimeThreshold + ", Execution time/Threshold = " + 
                        timeExecuted + "/" + _execTimeThreshold + " milliseconds");
                }

                // To avoid flooding of alarms, raise at most one alarm for
                // each AbstractMultiThreadedQueueExecutor (and hence for all its 
                // work items) every 3600000 millisecond (1 hour)
                if ((_timeExecuted - _timeAlarmed) > ALARM_INTERVAL )
                {
                    // _timeAlarmed belongs to the enclosing executor, so the hourly limit is
                    // shared by all of its work items. It starts at 0, so the first breach always
                    // raises an alarm. Example: after an alarm at time T, a breach at T+30 min
                    // only warns and a breach at T+61 min alarms again.
                    _timeAlarmed = _timeExecuted;
                    if (getAlarmLogger().isWarnEnabled())
                    {
                        getAlarmLogger().warn("Executor '"+ getName() +"' " +
                            "Reached the time threshold limit executing the work item "
                            + _workItem + 
                            ". Queue time/Threshold = " + timeInQueue + "/" + 
                            _queueTimeThreshold + ", Execution time/Threshold = " + 
                            timeExecuted + "/" + _execTimeThreshold + " milliseconds");
                    }
                }
            }
        }

    }
}
