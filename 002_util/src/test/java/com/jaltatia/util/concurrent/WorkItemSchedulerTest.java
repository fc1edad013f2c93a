/*
 * Exercises two schedulers through the same calls: schedule with a delay for one run, schedule
 * with a delay and a period (or scheduleAtFixedRate) for repeated runs, cancel(item) to drop an
 * item, and cancel() or shutdownNow() to stop the scheduler itself. Every wait is a CountDownLatch
 * await bounded to five seconds, so a scheduler that never runs an item fails the test instead of
 * hanging it. The helper workItemsSeenByAPeriodicItemAfterAOneShotRan runs one fixed sequence
 * against either implementation, so the check that a finished one-shot item is dropped is shared.
 */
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
      // The one-shot latch needs a single run and the periodic latch three, so the repeating item
      // must fire at least three times before its await succeeds.
      CountDownLatch once = new CountDownLatch(1), periodic = new CountDownLatch(3);
      s.schedule(once::countDown, 10);
      Runnable tick = periodic::countDown;
      s.schedule(tick, 0, 10);
      // Because of the short-circuit &&, the periodic latch is awaited only after the one-shot
      // item has run.
      assertTrue(once.await(5, SECONDS) && periodic.await(5, SECONDS));
      // The first cancel finds the item and returns true; the second returns false because the
      // item is already gone.
      assertTrue(s.cancel(tick));
      assertFalse(s.cancel(tick));
      // cancel() with no argument stops the scheduler itself, so its timer does not outlive the
      // test.
      s.cancel();
   }

   @Test
   public void schedulerImplCancelsAnItemScheduledTwice() throws Exception {
      WorkItemSchedulerImpl s = new WorkItemSchedulerImpl("sched");
      final CountDownLatch ran = new CountDownLatch(1), marker = new CountDownLatch(1);
      Runnable tick = ran::countDown;
      // The same Runnable is scheduled twice, and a single cancel(tick) below is expected to
      // remove both entries.
      s.schedule(tick, 50, 1000);
      s.schedule(tick, 50, 1000);
      assertTrue(s.cancel(tick));
      // The marker's 100 delay is longer than the cancelled items' 50, so when the marker has run,
      // a count still at 1 shows that neither copy of tick ran.
      s.schedule(marker::countDown, 100);
      assertTrue(marker.await(5, SECONDS));
      assertEquals(1, ran.getCount());
      s.cancel();
   }

   @Test
   public void schedulerImplForgetsAOneShotItemOnceItHasRun() throws Exception {
      assertEquals(1, workItemsSeenByAPeriodicItemAfterAOneShotRan(new WorkItemSchedulerImpl("sched")));
   }

   static int workItemsSeenByAPeriodicItemAfterAOneShotRan(WorkItemScheduler s) throws Exception {
      CountDownLatch once = new CountDownLatch(1), periodic = new CountDownLatch(1);
      // This is a one-element array because the lambda can capture only effectively final locals,
      // and it still has to hand back the size it saw.
      final int[] seen = new int[1];
      s.schedule(once::countDown, 0);
      // Waiting here makes sure the one-shot item has finished before the periodic item takes its
      // count.
      assertTrue(once.await(5, SECONDS));
      Runnable tick = () -> {
         // The size is read while the periodic item is running, so the item counts itself: 1 means
         // the finished one-shot item was dropped, and 2 would mean it was kept.
         seen[0] = s.getWorkItemSize();
         periodic.countDown();
      };
      s.schedule(tick, 0, 1000);
      assertTrue(periodic.await(5, SECONDS));
      assertTrue(s.cancel(tick));
      s.cancel();
      return seen[0];
   }

   @Test
   public void schedulerImplKeepsItsTimerPastAThrowingItem() throws Exception {
      final CountDownLatch handled = new CountDownLatch(2);
      // handleThrowable is overridden to count the exceptions the scheduler passes to it; reaching
      // 2 shows the timer kept firing after the first throw.
      WorkItemSchedulerImpl s = new WorkItemSchedulerImpl("sched") {
         protected void handleThrowable(Throwable t) {
            handled.countDown();
         }
      };
      s.schedule(() -> { throw new IllegalStateException("boom"); }, 0, 10);
      assertTrue(handled.await(5, SECONDS));
      try {
         // A null item is refused with IllegalArgumentException, and the call is made after the
         // throwing item has run to show the scheduler still accepts calls.
         s.schedule(null, 10);
         fail();
      } catch (IllegalArgumentException expected) {
      }
      s.cancel();
   }

   @Test
   public void queuedSchedulerRunsItemsOnItsPool() throws Exception {
      // The third argument asks for two pool threads, and the thread names checked below start
      // with the first argument.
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
      // The repeating item counts as one work item while it is scheduled, and the count drops to
      // zero once it is cancelled.
      assertEquals(1, s.getWorkItemSize());
      assertTrue(done.await(5, SECONDS));
      assertTrue(s.cancel(tick));
      assertEquals(0, s.getWorkItemSize());
      synchronized (names) {
         // Only the first recorded name is checked; a pool thread is expected to be named after
         // the scheduler, followed by _Thread-.
         assertTrue(names.get(0).toString().startsWith("queued_Thread-"));
      }
      s.shutdownNow();
   }

   @Test
   public void queuedSchedulerForgetsAOneShotItemOnceItHasRun() throws Exception {
      assertEquals(1, workItemsSeenByAPeriodicItemAfterAOneShotRan(new WorkItemQueuedScheduler("queued", null)));
   }

   @Test
   public void queuedSchedulerHandsAThrowingItemToHandleThrowableAndKeepsItsThread() throws Exception {
      final CountDownLatch handled = new CountDownLatch(2);
      // handleThrowable is overridden so the test can count the failures the queued scheduler
      // hands over.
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
         // The same Thread object ran both failing runs, so the thrown exception did not cost the
         // pool its worker.
         assertSame(threads.get(0), threads.get(1));
      }
      s.shutdownNow();
   }
}
