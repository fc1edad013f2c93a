package com.jaltatia.util.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class WorkItemSchedulerTest {

   @Test
   public void schedulerImplRunsOnceAndAtARateUntilCancelled() throws Exception {
      WorkItemSchedulerImpl s = new WorkItemSchedulerImpl("sched");
      CountDownLatch once = new CountDownLatch(1), periodic = new CountDownLatch(3);
      s.schedule(once::countDown, 10);
      Runnable tick = periodic::countDown;
      s.schedule(tick, 0, 10);
      assertTrue(once.await(5, SECONDS) && periodic.await(5, SECONDS));
      assertTrue(s.cancel(tick));
      assertFalse(s.cancel(tick));
      s.cancel();
   }

   @Test
   public void schedulerImplKeepsItsTimerPastAThrowingItem() throws Exception {
      final CountDownLatch handled = new CountDownLatch(2);
      WorkItemSchedulerImpl s = new WorkItemSchedulerImpl("sched") {
         protected void handleThrowable(Throwable t) {
            handled.countDown();
         }
      };
      s.schedule(() -> { throw new IllegalStateException("boom"); }, 0, 10);
      assertTrue(handled.await(5, SECONDS));
      try {
         s.schedule(null, 10);
         fail();
      } catch (IllegalArgumentException expected) {
      }
      s.cancel();
   }

   @Test
   public void queuedSchedulerRunsItemsOnItsPool() throws Exception {
      WorkItemQueuedScheduler s = new WorkItemQueuedScheduler("queued", null, 2);
      final List names = new ArrayList();
      final CountDownLatch done = new CountDownLatch(3);
      Runnable tick = () -> {
         synchronized (names) {
            names.add(Thread.currentThread().getName());
         }
         done.countDown();
      };
      s.scheduleAtFixedRate(tick, 0, 10);
      assertEquals(1, s.getWorkItemSize());
      assertTrue(done.await(5, SECONDS));
      assertTrue(s.cancel(tick));
      assertEquals(0, s.getWorkItemSize());
      synchronized (names) {
         assertTrue(names.get(0).toString().startsWith("queued_Thread-"));
      }
      s.shutdownNow();
   }

   @Test
   public void queuedSchedulerHandsAThrowingItemToHandleThrowableAndKeepsItsThread() throws Exception {
      final CountDownLatch handled = new CountDownLatch(2);
      WorkItemQueuedScheduler s = new WorkItemQueuedScheduler("queued", null) {
         protected void handleThrowable(Throwable t) {
            handled.countDown();
         }
      };
      final List threads = new ArrayList();
      s.schedule(() -> {
         synchronized (threads) {
            threads.add(Thread.currentThread());
         }
         throw new IllegalStateException("boom");
      }, 0, 10);
      assertTrue(handled.await(5, SECONDS));
      synchronized (threads) {
         assertSame(threads.get(0), threads.get(1));
      }
      s.shutdownNow();
   }
}
