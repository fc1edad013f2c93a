package com.jaltatia.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.DefaultChannelCapacity;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class represents multi-threaded <code>BoundedLinkedQueueExecutor</code>. Several
 * parameters such as queue size, pool size are configurable.
 */
public class WorkItemQueueExecutor extends AbstractMultiThreadedQueueExecutor implements WorkItemQueue {

   /**
    * Constructor.
    *
    * @param name name of this executor
    * @param threadGroup group for all threads created by this queue
    * @param poolMaxSize max size of this thread pool
    * @param poolMinSize min size of this thread pool
    * @param queueMaxCapacity work item queue capacity
    */
   public WorkItemQueueExecutor(String name, ThreadGroup threadGroup, int poolMaxSize, int poolMinSize, int queueMaxCapacity) {
      // The queue capacity bounds how many work items can be pending at once.
      super(name, new BoundedLinkedQueue(queueMaxCapacity), threadGroup, poolMaxSize, poolMinSize);
   }


   /**
    * Shorthand form for <code>WorkItemQueueExecutor(name, threadGroup, size, size, DefaultChannelCapacity.get())</code>.
    *
    * @param name name of this executor
    * @param threadGroup group for all threads created by this queue
    * @param poolSize size of this thread pool ( fixed size )
    */
   public WorkItemQueueExecutor(String name, ThreadGroup threadGroup, int poolSize) {
      // Fixed-size pool: the minimum and maximum are equal.
      this(name, threadGroup, poolSize, poolSize, DefaultChannelCapacity.get());
   }


   /**
    * Shorthand form for <code>WorkItemQueueExecutor(name, threadGroup, 1, 1, DefaultChannelCapacity.get())</code>.
    *
    * @param name name of the executor
    * @param threadGroup group for all threads created by this queue
    */
   public WorkItemQueueExecutor(String name, ThreadGroup threadGroup) {
      this(name, threadGroup, 1, 1, DefaultChannelCapacity.get());
   }


   /**
    * Adds a new work item to this executor.
    *
    * @param workItem a work item to add
    * @throws InterruptedException if thread was interrupted while waiting
    */
   public void enqueue(Runnable workItem) throws InterruptedException {

      // Each item is wrapped, so the wrapper's processed and cancelled state is what
      // enqueueAndWait and shutdownNow act on.
      WorkItemWrapper workItemWrapper = new WorkItemWrapper(workItem);
      putNewElementToQueue(workItemWrapper);
   }


   /**
    * Adds a new work item to this work item reactor and waits utill it is completed or its execution was
    * aborted.
    *
    * @param workItem a work item to add
    * @param timeout a time interval in milliseconds to wait the work item to be completed
    * @throws InterruptedException if thread was interrupted while waiting
    */
   public void enqueueAndWait(Runnable workItem, long timeout) throws InterruptedException {

      WorkItemWrapper workItemWrapper = new WorkItemWrapper(workItem);

      // The wrapper's monitor is taken before the item is queued. A completion signal sent under
      // the same monitor therefore cannot fall between the put and the wait.
      synchronized (workItemWrapper) {

         putNewElementToQueue(workItemWrapper);
         workItemWrapper.waitForWorkCompletion(timeout);

         // A timeout and a cancellation both end here, so callers get InterruptedException for
         // either and cannot tell them apart by type.
         if (!workItemWrapper.isProcessed()) {
            throw new InterruptedException("Pooled Executor is interrupted. Work Item was not processed");
         }
      }
   }


   /**
    * Adds a new work item to this work item reactor and waits utill it is completed.
    *
    * @param workItem a work item to add
    * @throws InterruptedException if thread was interrupted while waiting
    */
   public void enqueueAndWait(Runnable workItem) throws InterruptedException {

      // Uses the inherited default wait time as the timeout.
      enqueueAndWait(workItem, getWaitTime());
   }


   /**
    * Retrieves the number of work items currently in the work queue.
    *
    * @return number of work items queued for processing
    */
   public int size() {

      return ((BoundedLinkedQueue)_baseQueue).size();
   }


   /**
    * Returns <code>true</code> if work item queue is empty.
    *
    * @return <code>true</code> if work item queue is empty; and <code>false</code> otherwise.
    */
   public boolean isEmpty() {

      return ((BoundedLinkedQueue)_baseQueue).isEmpty();
   }


   /**
    * Stops this work item reactor abruptly.
    */
   public void shutdownNow() {

      super.shutdownNow(_executor.getAbortWhenBlockedHandler());

      // Remove any unprocessed work items and interrrupt waiting threads
      Collection unprocessedWorkItems = _executor.drain();
      for (Iterator it = unprocessedWorkItems.iterator(); it.hasNext();) {
         WorkItemWrapper workItemWrapper = (WorkItemWrapper)it.next();
         // Tolerates null entries in the drained collection.
         if (workItemWrapper != null) {
            workItemWrapper.cancel();
         }
      }
      unprocessedWorkItems.clear();
   }


   /**
    * Stops this work item reactor after completion of all pending
    * work items.
    */
   public void shutdown() {

      super.shutdown(_executor.getAbortWhenBlockedHandler());
   }


   /**
    * Wait for work completion. This method blocks until all enqueued work
    * items complete executing or until the current thread is interrupted.
    *
    * @param timeout max wait time in milliseconds.
    * @return <code>true</code> if work is completed; and <code>false</code> otherwise.
    */
   public boolean awaitCompletion(long timeout) {

      try {
         return _executor.awaitWorkCompletionAfterShutdown(timeout);
      }
      catch (InterruptedException ie) {
         // Restores the interrupt status for the caller and reports the work as not completed.
         Thread.currentThread().interrupt();
         return false;
      }
   }


   /**
    * Wait for termination. This method blocks until all enqueued work
    * items complete executing and the thread pool is terminated or until the current thread is interrupted.
    *
    * @param timeout max wait time in milliseconds.
    * @return <code>true</code> if thread pool is terminated; and <code>false</code> otherwise.
    */
   public boolean awaitTermination(long timeout) {

      try {
         return _executor.awaitTerminationAfterShutdown(timeout);
      }
      catch (InterruptedException ie) {
         Thread.currentThread().interrupt();
         return false;
      }
   }


   /**
    * Wait for termination using default timeout.
    *
    * @return <code>true</code> if thread pool is terminated; and <code>false</code> otherwise.
    */
   public boolean awaitTermination() {

      return awaitTermination(getWaitTime());
   }

}
