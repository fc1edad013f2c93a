package com.jaltatia.util.concurrent;

/**
 * The <code>MultiThreadedExecutor</code> interface contains methods that 
 * provide API to control the Executor lifetime and query its status.
 */
public interface MultiThreadedExecutor
{
    /**
     * Returns the current number of threads in the pool.
     *
     * @return Current pool size
     */
    public int poolSize();

    /**
     * Returns the maximum number of threads allowed in the pool.
     *
     * @return The maximum pool size.
     */
    public int poolMaxSize();

    /**
     * Returns the minimum number of threads to maintain in the pool.
     *
     * @return The minimum pool size.
     */
    public int poolMinSize();

    /**
     * Cancels all existing tasks and shuts down this executor.
     *
     * @see #shutdown()
     */
    void shutdownNow();

    /**
     * Shutdown this executor after processing elements in the queue.
     *
     * @see #shutdownNow()
     */
    void shutdown();

    /**
     * Returns true if the executor was interruped recently.
     */
    boolean isInterrupted();

    /**
     * Returns true if the executor was interruped and all task is complete.
     */
    boolean isTerminated();
}
