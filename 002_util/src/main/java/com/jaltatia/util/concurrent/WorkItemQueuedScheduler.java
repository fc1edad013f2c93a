package com.jaltatia.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.DefaultChannelCapacity;

import com.jaltatia.util.ConfigParams;
import com.jaltatia.util.resource.BaseResource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is designed to construct configurable work item scheduler that handles worker threads to
 * schedule and execute runnable tasks. Each task can be scheduled once or at fixed rate. All tasks are running in the
 * separate deamon thread and dispatched to the thread pool. Queue holds all tasks that are
 * waiting to be executed. Once their scheduled time expires, they are added to the queue and
 * executed within pool of threads. All tasks are executed in one by one FIFO order.
 */
public class WorkItemQueuedScheduler extends AbstractMultiThreadedQueueExecutor implements WorkItemScheduler {

   /**
    * Default scheduler flag indicating to failure to stop a scheduler when
    * failures exceed configured threshold. <code>false</code>
    */
   public final static boolean DEFAULT_SCHEDULER_FAILURES_FLAG = false;


   /**
    * Configuration parameter name for setting is scheduler should be canceled
    * on specified number of failures within pre-configured time interval.
    */
   public final static String PROP_SCHEDULER_FAILURES_ALLOWED = "scheduler.failures.allowed";


   /**
    * Default value for the scheduler failures allowed <code>100</code>
    */
   public final static int DEFAULT_SCHEDULER_FAILURES_ALLOWED = 100;


   /**
    * Configuration parameter name for setting number of invocations
    * of the same scheduled work item during which scheduler failures
    * limit can be exceeded to cancel its execution.
    */
   public final static String PROP_SCHEDULER_FAILURES_INTERVAL = "scheduler.failures.interval";


   /**
    * Default value for the scheduler failures measurment interval
    */
   public final static int DEFAULT_SCHEDULER_FAILURES_INTERVAL = 200;


   /**
    * The timer thread only hands items to the pool. The items themselves run on pool threads.
    */
   private final Timer _timer;
   private final HashMap _workItems;
   private final boolean _stopOnFailures;
   private final int _failuresAllowed;
   private final int _failuresMeasurmentInterval;


   /**
    * Constructor.
    *
    * @param name             Name of the <code>WorkItemQueuedScheduler</code>
    * @param threadGroup      Group for all threads created by this <code>WorkItemQueuedScheduler</code>
    * @param poolMaxSize      Max size of the pool
    * @param poolMinSize      Min size of the pool
    * @param queueCapacity    Queue capacity
    */
   public WorkItemQueuedScheduler(String name, ThreadGroup threadGroup, int poolMaxSize, int poolMinSize, int queueCapacity) {

      super(name, new BoundedLinkedQueue(queueCapacity), threadGroup, poolMaxSize, poolMinSize);
      // The abort handler makes a full queue surface as the BlockedHandlerException caught in
      // TimerTaskProxy.run, rather than holding up the timer thread.
      _executor.setBlockedExecutionHandler(_executor.getAbortWhenBlockedHandler());
      // Daemon timer, so scheduled items alone do not keep the JVM running.
      _timer = new Timer(true);
      _workItems = new HashMap();
      // Always false, so the failure-based cancelling in TimerTaskProxy.run never fires in this
      // class.
      _stopOnFailures = DEFAULT_SCHEDULER_FAILURES_FLAG;

      ConfigParams params = ConfigParams.getInstance();
      // Read once at construction. Later configuration changes do not affect this instance.
      _failuresAllowed = params.getIntParam(PROP_SCHEDULER_FAILURES_ALLOWED, DEFAULT_SCHEDULER_FAILURES_ALLOWED);
      _failuresMeasurmentInterval = params.getIntParam(PROP_SCHEDULER_FAILURES_INTERVAL, DEFAULT_SCHEDULER_FAILURES_INTERVAL);
   }


   /**
    * Shorthand form for <code>WorkItemQueuedScheduler(name, threadGroup, size, size, DefaultChannelCapacity.get())</code>.
    *
    * @param name        Name of the <code>WorkItemQueuedScheduler</code>
    * @param threadGroup Group for all threads created by this <code>WorkItemQueuedScheduler</code>
    * @param poolSize    The size of the pool
    */
   public WorkItemQueuedScheduler(String name, ThreadGroup threadGroup, int poolSize) {

      this(name, threadGroup, poolSize, poolSize, DefaultChannelCapacity.get());
   }


   /**
    * Shorthand form for <code>WorkItemQueuedScheduler(name, threadGroup, 1, 1, DefaultChannelCapacity.get())</code>.
    *
    * @param name The name of the <code>WorkItemQueuedScheduler</code>
    * @param threadGroup The group for all threads created by this <code>WorkItemQueuedScheduler</code>
    */
   public WorkItemQueuedScheduler(String name, ThreadGroup threadGroup) {

      this(name, threadGroup, 1, 1, DefaultChannelCapacity.get());
   }


   // from WorkItemScheduler
   public void schedule(Runnable workItem, Date time) {

      // Every call creates a new proxy, so the same Runnable can be scheduled again. Scheduling it
      // again cancels the earlier registration.
      _timer.schedule(registerWorkItem(workItem, true), time);
   }


   // from WorkItemScheduler
   public void schedule(Runnable workItem, Date firstTime, long period) {

      _timer.schedule(registerWorkItem(workItem, false), firstTime, period);
   }


   // from WorkItemScheduler
   public void schedule(Runnable workItem, long delay) {

      _timer.schedule(registerWorkItem(workItem, true), delay);
   }


   // from WorkItemScheduler
   public void schedule(Runnable workItem, long delay, long period) {

      _timer.schedule(registerWorkItem(workItem, false), delay, period);
   }


   // from WorkItemScheduler
   public void scheduleAtFixedRate(Runnable workItem, Date firstTime, long period) {

      _timer.scheduleAtFixedRate(registerWorkItem(workItem, false), firstTime, period);
   }


   // from WorkItemScheduler
   public void scheduleAtFixedRate(Runnable workItem, long delay, long period) {

      _timer.scheduleAtFixedRate(registerWorkItem(workItem, false), delay, period);
   }


   // from WorkItemScheduler
   public boolean cancel(Runnable workItem) {

      return unregisterWorkItem(workItem);
   }


   // from WorkItemScheduler
   public void cancel() {

      // Cancelling the whole scheduler is a full shutdownNow. The Timer cannot be reused after it
      // is cancelled, so later schedule calls fail.
      shutdownNow();
   }


   /**
    * Stops this <code>WorkItemQueuedScheduler</code> immediately.
    */
   public void shutdownNow() {

      // The timer is cancelled first so no new executions reach the pool while it shuts down.
      _timer.cancel();
      super.shutdownNow(_executor.getDiscardWhenBlockedHandler());
      synchronized (_workItems) {
         _workItems.clear();
      }
   }


   /**
    * Stops this <code>WorkItemQueuedScheduler</code>.
    */
   public void shutdown() {

      _timer.cancel();
      super.shutdown(_executor.getDiscardWhenBlockedHandler());
      synchronized (_workItems) {
         _workItems.clear();
      }
   }


   /**
    * Retrieves the number of work items currently in the work queue of this task scheduler.
    *
    * @return the number of work items currently in the work queue of this task scheduler
    */
   public int getQueueSize() {

      return ((BoundedLinkedQueue)_baseQueue).size();
   }


   /**
    * Retrieves the number of work items registered with this task scheduler.
    *
    * @return the number of work items registered with this task scheduler
    */
   public int getWorkItemSize() {

      synchronized (_workItems) {
         return _workItems.size();
      }
   }


   /**
    * Registers <code>WorkItem</code> in the next work item execution.
    *
    * @param workItem work item to be registered.
    * @param once whether the work item is executed only once.
    */
   protected TimerTask registerWorkItem(Runnable workItem, boolean once) {

      if (workItem == null) {
         throw new IllegalArgumentException(BaseResource.NULL_PARAMETER.format("WorkItem"));
      }
      TimerTask proxy;
      // Creation and replacement happen under one lock, so each Runnable has at most one live
      // registration. The one it replaces is cancelled.
      synchronized(_workItems) {
         proxy = createNewTimerTaskProxy(workItem, once);
         TimerTask replaced = (TimerTask)_workItems.put(workItem, proxy);
         if (replaced != null) {
            replaced.cancel();
         }
      }
      return proxy;
   }


   /**
    * Unregisters <code>WorkItem</code> from this task scheduler.
    *
    * @param workItem A work item to remove.
    */
   protected boolean unregisterWorkItem(Runnable workItem) {

      TimerTask proxy;
      synchronized (_workItems) {
         proxy = (TimerTask)_workItems.remove(workItem);
      }
      if (proxy != null) {
         // TimerTask.cancel returns false if a one-time task has already run or the task was
         // already cancelled.
         return proxy.cancel();
      }
      return false;
   }


   /**
    * Returns a map of registered work items. Each work item is represented as
    * a proxied <code>TimerTask</code>, so they can be easilly canceled at any time.
    *
    * @return <code>Map</code> of registered work items.
    */
   protected Map getWorkItems() {

      synchronized (_workItems) {
         // A copy, so callers can iterate without holding the lock.
         return new HashMap(_workItems);
      }
   }


   /**
    * Creates a proxied <code>TimerTask</code> that is performed at exipiration time. This method
    * can be overwritten to create different implementation of the timer tasks.
    *
    * @param workItem Work item to be executed as timer task.
    * @param once whether the work item is executed only once.
    */
   protected TimerTask createNewTimerTaskProxy(Runnable workItem, boolean once) {

      return new TimerTaskProxy(workItem, once);
   }


   /**
    * Runs on the single timer thread, so its counters are only ever touched from that thread.
    */
   protected class TimerTaskProxy extends TimerTask {

      private final Runnable _workItem;
      private final boolean _once;
      private int _counter;
      private int _failureCounter;


      public TimerTaskProxy(Runnable workItem, boolean once) {

         _workItem = workItem;
         _once = once;
         _counter = 0;
         _failureCounter = 0;
      }


      public void run() {

         // Check if number of failures exceeded during scheduled work item execution
         if (++_counter > _failuresMeasurmentInterval) {
            _counter = 0;
            _failureCounter = 0;
         }

         try {
            // A new wrapper is made for each firing, so every execution is tracked on its own.
            _executor.execute(new WorkItemWrapper(_workItem));
         }
         catch (BlockedHandlerException bhe) {
            // Post-increment: with the default 100, the 101st blocked run in a window is the one
            // that cancels the item.
            if (_stopOnFailures && _failureCounter++ >= _failuresAllowed) {
               getLogger().fatal("Too many failures. Cancelling scheduled work item - " + _workItem, bhe);
               // Removes the registration and cancels this task, so the timer stops firing it
               // after this run.
               WorkItemQueuedScheduler.this.cancel(_workItem);
            }
            else {
               getLogger().error("Executor queue is blocked; skipping scheduled work item execution - " + _workItem, bhe);
            }
         }
         catch (InterruptedException ie) {
            // Nothing is rethrown, because an exception escaping a TimerTask stops the Timer and
            // every task scheduled on it.
            handleThrowable(ie);
         }
         catch (Throwable t) {
            handleThrowable(t);
         }
         if (_once) {
            synchronized (_workItems) {
               // The two-argument remove only drops the entry if it still maps to this proxy, so a
               // re-registration made since then is kept.
               _workItems.remove(_workItem, this);
            }
         }
      }
   }

}
