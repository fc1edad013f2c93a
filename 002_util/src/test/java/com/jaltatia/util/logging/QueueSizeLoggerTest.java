/*
 * Tests QueueSizeLogger, which is switched on through system properties and then polls the
 * DispatcherQueue and WorkItemQueueExecutor objects registered with it, logging one
 * Size|count|type|name line per queue. The first test fills two queues behind a blocked task and
 * waits until both expected lines have been logged. The second test checks which registrations are
 * kept, depending on the enabled setting and on the third argument of addDispatcherQueue.
 */
package com.jaltatia.util.logging;

import com.jaltatia.util.ConfigParams;
import com.jaltatia.util.concurrent.WorkItemQueueExecutor;
import com.jaltatia.util.dispatcher.DispatcherQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class QueueSizeLoggerTest {
    // the JDK logger behind the poller's commons-logging log
    private static final Logger _pollerLog = Logger.getLogger("com.jaltatia.ic.application.RuntimeLoggerImpl.QueuePoller");

    @BeforeClass
    public static void switchOn() {
        // These are set before any test builds a QueueSizeLogger; the poll timeout of 20 makes the
        // poller log well within the five second wait.
        System.setProperty(QueueSizeLogger.ENABLED_NAME, "true");
        System.setProperty(QueueSizeLogger.POLLTIMEOUT_NAME, "20");
    }

    @Test
    public void pollerLogsSizesOfRegisteredQueues() throws Exception {
        // There is one line per queue: events has 2 waiting tasks and work has 1.
        final List expected = Arrays.asList("Size|2|DispatcherQueue|events", "Size|1|WorkItemQueueExecutor|work");
        final Set logged = Collections.synchronizedSet(new HashSet());
        final CountDownLatch allLogged = new CountDownLatch(1);
        // A set is used because the poller logs the same lines repeatedly, and the latch is
        // released once both expected lines have been seen.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
                if (logged.containsAll(expected)) allLogged.countDown();
            }
            public void flush() {}
            public void close() {}
        };
        // FINEST, so that no poller message is filtered out by its level.
        _pollerLog.setLevel(Level.FINEST);
        _pollerLog.addHandler(handler);
        final CountDownLatch gate = new CountDownLatch(1);
        Runnable held = () -> {
            try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
        };
        DispatcherQueue events = new DispatcherQueue("events", null);
        WorkItemQueueExecutor work = new WorkItemQueueExecutor("work", null);
        for (int i = 0; i < 3; i++) events.enqueue(held);   // one runs, two wait
        // Two tasks go to the executor: one runs and blocks on the gate, and one waits, giving a
        // size of 1.
        for (int i = 0; i < 2; i++) work.enqueue(held);
        QueueSizeLogger sizeLogger = new QueueSizeLogger();
        sizeLogger.addDispatcherQueue("events", events, false);
        sizeLogger.addWorkItemQueueExecutor("work", work, false);
        sizeLogger.startup();
        try {
            assertTrue(allLogged.await(5, TimeUnit.SECONDS));
        } finally {
            // The poller is stopped before the gate opens, and the handler is removed because the
            // logger is static and shared with other tests.
            sizeLogger.shutdown();
            gate.countDown();
            _pollerLog.removeHandler(handler);
        }
    }

    @Test
    public void queuesAreTakenOnlyWhenEnabledAndPerUserOnesOnlyWhenTracked() {
        QueueSizeLogger sizeLogger = new QueueSizeLogger();
        DispatcherQueue queue = new DispatcherQueue("queue", null);
        // Registered with true as the third argument; the empty result below shows that this
        // registration was not kept.
        sizeLogger.addDispatcherQueue("per user", queue, true);
        // Switched off only around the disabled call and switched back on in finally, so later
        // calls still see it enabled.
        ConfigParams.getInstance().setParam(QueueSizeLogger.ENABLED_NAME, "false");
        try {
            sizeLogger.addDispatcherQueue("disabled", queue, false);
        } finally {
            ConfigParams.getInstance().setParam(QueueSizeLogger.ENABLED_NAME, "true");
        }
        assertTrue(sizeLogger.getSizeContainers().isEmpty());
        sizeLogger.addDispatcherQueue("enabled", queue, false);
        assertEquals(1, sizeLogger.getSizeContainers().size());
        // Removing with the same name, queue and flag takes the entry out again.
        sizeLogger.removeDispatcherQueue("enabled", queue, false);
        assertTrue(sizeLogger.getSizeContainers().isEmpty());
    }
}
