package com.jaltatia.util.concurrent;

/**
 * <code>WorkItemOnAvailableExecutor<code> processes the <code>Runnable<code> that are enqueued and submitted by the callers 
 * in the form of <code>WorkItemOnAvailableAdapter<code>. When the decorated <code>Runnable<code> is enqueued 
 * the <code>WorkItemAvailable<code> <defined in the decorator> notify the caller when <code>Runnable<code> has been processed and the 
 * adapter was unhooked from the pool and the processing thread. 
 */
public interface WorkItemOnAvailableExecutor {
    /**
     * Adds a new non processed <code>Runnable<code> work item to Executer. If workItem implements 
     * <code>Future<code> then  it will have method <code>cancel<code> invoked in case of cancellation
     * @param workItem the work item
     * @param runOnce needs to execute once only.
     * @throws RejectedExecutionException if the queue is blocked and blockExecutionHandler trhow an 
     * exception
     */
    void add(Runnable workItem, boolean runOnce);
    
    /**
     * Adds a conditional work item that will be actually added 
     * when time comes.
     * @param available implementation of the <code>WorkItemAvailable<code>.
     * The method 
     * <code>onStart<code> will be invoked just before work item is submitted for execution and 
     * <code>onEnd<code> after work item has completed or canceled
     */
    void add(WorkItemAvailable available);
    
    /**
     * Adds a new non cancellable work item to Executor
     * @param workItem work item the work item
     * @throws RejectedExecutionException if the queue is blocked and blockExecutionHandler trhow an 
     * exception
     */
    void add(Runnable workItem);

    /**
     * Removes the given work item from the executor
     * @param workItem the work item
     */
    void remove(Runnable workItem);
    /**
     * Removes one queued work item if there are any. Work item 
     * will be garbagecollected
     */
    void remove();

    /**
     * Cancel unprocessed work items and interrupt all already processing work items
     */
    void shutdownNow();
    /**
     * Cancel unprocessed work items
     */
    void shutdown();
    /**
     * Method return <code>true<code> if executor has been shutdown or shutdownNow has been invoked 
     * @return true if it has been interrupted
     */ 
    boolean isInterrupted();  
    /**
     * Method return <code>true<code> if shutdownNow has been invoked on the 
     * Eexecution context @see <code>shutdownNow<code>
     */
    boolean isTerminated();
    
    /**
     * Returns pending work items count
     * @return pending work items count
     */ 
    int size();
}
