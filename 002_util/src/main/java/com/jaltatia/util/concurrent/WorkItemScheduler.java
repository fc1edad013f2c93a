package com.jaltatia.util.concurrent;

import java.util.Date;

/**
 * Interface that defines methods for task scheduling.
 */
public interface WorkItemScheduler {

   /**
    * Schedules one-time execution of new work item. Each subsequent task scheduling using this
    * method will be FIFO queued.
    *
    * @param workItem work item to schedule for execution
    * @param time time of the first execution
    */
   void schedule(Runnable workItem, Date time);


   /**
    * Schedules recurrent execution of new work item at fixed rate and time. Each subsequent task scheduling using this
    * method will be FIFO queued.
    *
    * @param workItem work item to schedule for execution
    * @param firstTime time of the first execution
    * @param period number of milliseconds between next executions
    */
   void schedule(Runnable workItem, Date firstTime, long period);


   /**
    * Schedules one-time execution of new work item. Each subsequent task scheduling using this
    * method will be FIFO queued.
    *
    * @param workItem work item to schedule for execution
    * @param delay delay in milliseconds before task is to be executed
    */
   void schedule(Runnable workItem, long delay);


   /**
    * Schedules recurrent execution of new work item at fixed rate and time. Each subsequent task scheduling using this
    * method will be FIFO queued.
    *
    * @param workItem work item to schedule for execution
    * @param delay delay in milliseconds before task is to be executed
    * @param period number of milliseconds between next executions
    */
   void schedule(Runnable workItem, long delay, long period);


   /**
    * Schedules recurrent execution of new work item at fixed rate and time. Each subsequent task scheduling using this
    * method will be FIFO queued.
    *
    * @param workItem work item to schedule for execution
    * @param firstTime time of the first execution
    * @param period number of milliseconds between next executions
    */
   void scheduleAtFixedRate(Runnable workItem, Date firstTime, long period);


   /**
    * Schedules recurrent execution of new work item at fixed rate and time. Each subsequent task scheduling using this
    * method will be FIFO queued.
    *
    * @param workItem work item to schedule for execution
    * @param delay delay in milliseconds before task is to be executed
    * @param period number of milliseconds between next executions
    */
   void scheduleAtFixedRate(Runnable workItem, long delay, long period);


   /**
    * Cancels scheduling of specified work item.
    * 
    * @param workItem work item to be canceled
    * @return true if the task has not finished its execution and scheduling
    *         of the task has been canceled.
    */
   boolean cancel(Runnable workItem);


   /**
    * Cancels scheduler immediately.
    */
   void cancel();


   /**
    * Retrieves the number of work items currently in the work queue of this task scheduler.
    *
    * @return the number of work items currently in the work queue of this task scheduler
    */
   int getQueueSize();


   /**
    * Retrieves the number of work items registered with this task scheduler.
    *
    * @return the number of work items registered with this task scheduler
    */
   int getWorkItemSize();

}
