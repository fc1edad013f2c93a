package com.jaltatia.util.concurrent;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is designed to construct work item scheduler that handles the timers to register and trigger
 * runnable tasks to execute. Each task can be scheduled once or at fixed rate. All tasks are running in the
 * same timer thread.
 */
public class WorkItemSchedulerImpl implements WorkItemScheduler {

    private final Timer _timer;
    private final HashMap _workItems;
    protected final String _name;
    protected Log _logger;


    /**
     * Constructor.
     *
     * @param name the name of the <code>WorkItemScheduler</code>
     */
    public WorkItemSchedulerImpl(String name) {

        if (name != null) {
            _name = name;
        }
        else {
            _name = getClass().getName();
        }
        _logger = LogFactory.getLog(_name);
        _timer = new Timer(true);
        _workItems = new HashMap();
    }


    // from WorkItemScheduler
    public void schedule(Runnable workItem, Date time) {

        _timer.schedule(registerWorkItem(workItem), time);
    }


    // from WorkItemScheduler
    public void schedule(Runnable workItem, Date firstTime, long period) {

        _timer.schedule(registerWorkItem(workItem), firstTime, period);
    }


    // from WorkItemScheduler
    public void schedule(Runnable workItem, long delay) {

        _timer.schedule(registerWorkItem(workItem), delay);
    }


    // from WorkItemScheduler
    public void schedule(Runnable workItem, long delay, long period) {

        _timer.schedule(registerWorkItem(workItem), delay, period);
    }


    // from WorkItemScheduler
    public void scheduleAtFixedRate(Runnable workItem, Date firstTime, long period) {

        _timer.scheduleAtFixedRate(registerWorkItem(workItem), firstTime, period);
    }


    // from WorkItemScheduler
    public void scheduleAtFixedRate(Runnable workItem, long delay, long period) {

        _timer.scheduleAtFixedRate(registerWorkItem(workItem), delay, period);
    }


    // from WorkItemScheduler
    public boolean cancel(Runnable workItem) {

        return unregisterWorkItem(workItem);
    }


    // from WorkItemScheduler
    public void cancel() {

        _timer.cancel();
        synchronized (_workItems) {
            _workItems.clear();
        }
    }


    // from WorkItemScheduler
    public int getQueueSize() {

        return 0;
    }


    // from WorkItemScheduler
    public int getWorkItemSize() {

        synchronized (_workItems) {
            return _workItems.size();
        }
    }


    /**
     * Registers <code>Runnable</code> to execute next.
     *
     * @param workItem work item to register.
     * @return timer task to be run
     */
    protected TimerTask registerWorkItem(Runnable workItem) {

        if (workItem == null) {
            throw new IllegalArgumentException("Work item must be presented");
        }

        TimerTask timertask;
        synchronized (_workItems) {
            timertask = createNewTimerTaskProxy(workItem);
            _workItems.put(workItem, timertask);
        }
        return timertask;
    }


    /**
     * Unregisters <code>WorkItem</code> from this task scheduler.
     *
     * @param workItem a work item to remove.
     * @return true if the task has been canceled.
     */
    protected boolean unregisterWorkItem(Runnable workItem) {

        TimerTask proxy;
        synchronized (_workItems) {
            proxy = (TimerTask)_workItems.remove(workItem);
        }
        if (proxy != null) {
            return proxy.cancel();
        }
        return false;
    }


    /**
     * Returns a map of registered work items. Each work item is represented as
     * a proxied timer task, so they can be easilly canceled at any time.
     *
     * @return <code>Map</code> of registered work items.
     */
    protected Map getWorkItems() {

        synchronized (_workItems) {
            return new HashMap(_workItems);
        }
    }


    /**
     * Creates a proxied <code>TimerTask</code> that is performed at exipiration time. This method
     * can be overwritten to create different implementation of the timer tasks.
     *
     * @param workItem Work item to be executed as timer task.
     * @return a work item wrapped into timer task.
     */
    protected TimerTask createNewTimerTaskProxy(Runnable workItem) {

        return new TimerTaskProxy(workItem);
    }


    protected class TimerTaskProxy extends TimerTask {

        private final Runnable _workItem;

        public TimerTaskProxy(Runnable workItem) {

            _workItem = workItem;
        }


        public void run() {

            try {
                _workItem.run();
            }
            catch (Throwable t) {
                handleThrowable(t);
            }
        }
    }

    protected void handleThrowable(Throwable t) {

        t.printStackTrace();
    }

    protected Log getLogger() {

        return _logger;
    }

}
