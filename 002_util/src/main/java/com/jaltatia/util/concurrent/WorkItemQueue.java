package com.jaltatia.util.concurrent;

/**
 * This interface defines contract of a thread pool executor that supports a
 * queue so new work items can be added to the queue.
 */
public interface WorkItemQueue {


    /**
     * Adds a new work item to specified <code>WorkItemQueue</code>. The specified
     * work item will be added to the queue of pending work items and processed in
     * the FIFO order by the next available working thread.
     *
     * @param workItem the work item to be executed asynchonously using pool of
     *                 threads
     * @throws InterruptedException if thread was interrupted while waiting
     */
    void enqueue(Runnable workItem) throws InterruptedException;


    /**
     * Adds a new work item to specified <code>WorkItemQueue</code> and waits until
     * task is completed or its execution was aborted.
     *
     * @param workItem the work item to be executed synchronously using pool of
     *                 threads
     * @param timeout  the amount of time in milliseconds to wait for work
     *                 completion
     * @throws InterruptedException if thread was interrupted while waiting
     */
    void enqueueAndWait(Runnable workItem, long timeout) throws InterruptedException;


    /**
     * Adds a new work item to specified <code>WorkItemQueue</code> and waits until
     * task is completed or its execution was aborted.
     *
     * @param workItem the work item to be executed synchronously using pool of
     *                 threads
     * @throws InterruptedException if thread was interrupted while waiting
     */
    void enqueueAndWait(Runnable workItem) throws InterruptedException;


    /**
     * Returns currently size of the work item queue.
     *
     * @return number of work items in the queue
     */
    int size();


    /**
     * Returns <code>true</code> if work item queue is empty.
     *
     * @return <code>true</code> if work item queue is empty; and <code>false</code> otherwise.
     */
    boolean isEmpty();


    /**
     * Attempts to stop all actively executing tasks and halts the processing of waiting
     * tasks.
     */
    void shutdownNow();


    /**
     * Prevents the scheduling of a new work and causes the execution of all work items
     * already scheduled.
     */
    void shutdown();


    /**
     * Answers if this executor has been abruptlly stopped.
     *
     * @return <code>true</code> if this executor terminated abruptlly and <code>false</code> otherwise.
     */
    boolean isInterrupted();


    /**
     * Answers if this executor has been shut down successfully.
     *
     * @return <code>true</code> iff all work items scheduled prior to <code>shutdown</code>
     *         have finished execution, and no new task have been accepted.
     */
    boolean isTerminated();

}
