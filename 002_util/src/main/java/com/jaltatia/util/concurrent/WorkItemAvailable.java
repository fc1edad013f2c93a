package com.jaltatia.util.concurrent;

/**
 * The interface that defines the characteristics of a work item 
 * with respect to dynamic availability changes.  The work item is used
 * to turn on or off the availability of workers servicing work items
 * in the queue with respect to the work item's state
 *
 *
 */
public interface WorkItemAvailable extends Runnable
{
    /**
     * This method checks if the work item is available: keep thread awake.
     *
     * @return true if the work item is available (do not suspend); false otherwise
     */
    public boolean isAvailable();

    /**
     * This method switches the availability of the work item.
     */
    public void toggleAvailable();
}
