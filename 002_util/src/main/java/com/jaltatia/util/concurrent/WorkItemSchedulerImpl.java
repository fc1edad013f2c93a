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

    /**
     * Every work item runs directly on this one timer thread, so a slow item delays all the
     * others.
     */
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
        // Daemon timer, so scheduled items alone do not keep the JVM running.
        _timer = new Timer(true);
        _workItems = new HashMap();
    }


    // from WorkItemScheduler
    public void schedule(Runnable workItem, Date time) {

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

        // A cancelled Timer cannot schedule again, so this scheduler is unusable after this call.
        _timer.cancel();
        synchronized (_workItems) {
            _workItems.clear();
        }
    }


    // from WorkItemScheduler
    public int getQueueSize() {

        // There is no queue: items run on the timer thread itself, so this is always 0.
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
     * @param once whether the work item is executed only once.
     * @return timer task to be run
     */
    protected TimerTask registerWorkItem(Runnable workItem, boolean once) {

        if (workItem == null) {
            throw new IllegalArgumentException("Work item must be presented");
        }

        TimerTask timertask;
        synchronized (_workItems) {
            timertask = createNewTimerTaskProxy(workItem, once);
            // Only one live registration per Runnable. The timer task it replaces is cancelled and
            // does not fire again.
            TimerTask replaced = (TimerTask)_workItems.put(workItem, timertask);
            if (replaced != null) {
                replaced.cancel();
            }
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
            // Returns false if a one-time task has already run or was already cancelled.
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
     * @param once whether the work item is executed only once.
     * @return a work item wrapped into timer task.
     */
    protected TimerTask createNewTimerTaskProxy(Runnable workItem, boolean once) {

        return new TimerTaskProxy(workItem, once);
    }


    protected class TimerTaskProxy extends TimerTask {

        private final Runnable _workItem;
        private final boolean _once;

        public TimerTaskProxy(Runnable workItem, boolean once) {

            _workItem = workItem;
            _once = once;
        }


        public void run() {

            // Every Throwable is caught, because one escaping TimerTask.run would cancel the Timer
            // and stop every scheduled item.
            try {
                _workItem.run();
            }
            catch (Throwable t) {
                handleThrowable(t);
            }
            if (_once) {
                synchronized (_workItems) {
                    // Removes the entry only if it still maps to this proxy, so a newer
                    // registration of the same Runnable survives.
                    _workItems.remove(_workItem, this);
                }
            }
        }
    }

    /**
     * Prints to standard error by default. Override it to route failures elsewhere, such as to
     * getLogger().
     */
    protected void handleThrowable(Throwable t) {

        t.printStackTrace();
    }

    protected Log getLogger() {

        return _logger;
    }

}
