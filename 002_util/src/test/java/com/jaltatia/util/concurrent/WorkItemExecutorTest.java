package com.jaltatia.util.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Checks the single-queue, multi-queue and on-available executors: items run, order within a queue
 * is kept, failures are handed to handleThrowable, and work is refused after shutdown.
 */
public class WorkItemExecutorTest {

   /**
    * The list is locked because pool threads may add at the same time; the latch lets the test
    * wait until every item has run.
    */
   static Runnable add(final List list, final Object item, final CountDownLatch done) {
      return () -> {
         synchronized (list) {
            list.add(item);
         }
         done.countDown();
      };
   }

   @Test
   public void queueExecutorRunsWorkItemsOnItsPool() throws Exception {
      WorkItemQueueExecutor executor = new WorkItemQueueExecutor("pool", null, 2);
      List done = new ArrayList();
      CountDownLatch all = new CountDownLatch(5);
      for (int i = 0; i < 5; i++)
         executor.enqueue(add(done, Integer.valueOf(i), all));
      assertTrue(all.await(5, SECONDS));
      // Waits until this item has run (up to 5000 ms), so the list then holds the five earlier
      // items plus "waited", six in all.
      executor.enqueueAndWait(add(done, "waited", new CountDownLatch(1)), 5000);
      assertTrue(done.contains("waited"));
      assertEquals(6, done.size());
      executor.shutdownNow();
   }

   @Test
   public void queueExecutorHandsAThrowingItemToHandleThrowableAndGoesOn() throws Exception {
      final List thrown = new ArrayList();
      WorkItemQueueExecutor executor = new WorkItemQueueExecutor("pool", null) {
         protected void handleThrowable(Throwable t) {
            thrown.add(t.getMessage());
         }
      };
      try {
         // The failing item makes enqueueAndWait throw InterruptedException, its message says the
         // item was not processed, and the exception itself goes to handleThrowable.
         executor.enqueueAndWait(() -> { throw new IllegalStateException("boom"); }, 5000);
         fail();
      } catch (InterruptedException e) {
         assertEquals("Pooled Executor is interrupted. Work Item was not processed", e.getMessage());
      }
      List done = new ArrayList();
      // The executor goes on after a failed item and runs the next one.
      executor.enqueueAndWait(add(done, "next", new CountDownLatch(1)), 5000);
      assertEquals("next", done.get(0));
      assertEquals("boom", thrown.get(0));
      executor.shutdownNow();
   }

   @Test(timeout = 5000)
   public void waitingForAnAlreadyCompletedWorkItemReturnsAtOnce() throws Exception {
      WorkItemQueueExecutor executor = new WorkItemQueueExecutor("pool", null);
      // The wrapper is run directly; waitForWorkCompletion must return at once, which the 5000 ms
      // test timeout checks against the 60000 ms wait.
      AbstractMultiThreadedQueueExecutor.WorkItemWrapper workItem = executor.new WorkItemWrapper(() -> {});
      workItem.run();
      workItem.waitForWorkCompletion(60000);
      assertTrue(workItem.isProcessed());
      executor.shutdownNow();
   }

   @Test
   public void executorsRefuseWorkAfterShutdown() throws Exception {
      WorkItemQueueExecutor executor = new WorkItemQueueExecutor("pool", null);
      try {
         // A null item is refused before any shutdown.
         executor.enqueue(null);
         fail();
      } catch (IllegalArgumentException e) {
         assertEquals("Parameter workItem must not be null", e.getMessage());
      }
      executor.shutdown();
      // After shutdown() the executor reports itself interrupted and refuses new work with
      // InterruptedException.
      assertTrue(executor.isInterrupted());
      try {
         executor.enqueue(() -> {});
         fail();
      } catch (InterruptedException expected) {
      }
      WorkItemMultiQueueExecutor multi = new WorkItemMultiQueueExecutor("multi", null);
      WorkItemQueue queue = multi.createQueue("q");
      // A single queue of a multi-queue executor can be shut down on its own.
      queue.shutdown();
      try {
         queue.enqueue(() -> {});
         fail();
      } catch (InterruptedException expected) {
      }
      multi.shutdownNow();
      try {
         // No new queues are accepted after shutdownNow().
         multi.createQueue("late");
         fail();
      } catch (InterruptedException expected) {
      }
   }

   @Test
   public void multiQueueExecutorKeepsEachQueueInOrderOnASharedPool() throws Exception {
      WorkItemMultiQueueExecutor executor = new WorkItemMultiQueueExecutor("multi", null, 2);
      WorkItemQueue a = executor.createQueue("a");
      WorkItemQueue b = executor.createQueue("b", 3);
      List doneA = new ArrayList(), doneB = new ArrayList(), expected = new ArrayList();
      CountDownLatch all = new CountDownLatch(40);
      // Twenty items go to each queue; each list must end up in enqueue order even though both
      // queues share the pool.
      for (int i = 0; i < 20; i++) {
         expected.add(Integer.valueOf(i));
         a.enqueue(add(doneA, Integer.valueOf(i), all));
         b.enqueue(add(doneB, Integer.valueOf(i), all));
      }
      assertTrue(all.await(5, SECONDS));
      assertEquals(expected, doneA);
      assertEquals(expected, doneB);
      assertEquals(2, executor.getNumberOfQueues());
      executor.shutdownNow();
   }

   @Test
   public void multiQueueExecutorGrowsItsPoolWhenMorePendingQueuesThanItsMaximumCanTake() throws Exception {
      WorkItemMultiQueueExecutor executor = new WorkItemMultiQueueExecutor("multi", null, 2, 1, 1, 0, null);
      final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
      CountDownLatch pending = new CountDownLatch(3);
      // This item keeps one worker busy until release is counted down.
      executor.createQueue("busy").enqueue(() -> {
         started.countDown();
         try {
            release.await();
         } catch (InterruptedException e) {
         }
      });
      assertTrue(started.await(5, SECONDS));
      WorkItemQueue[] queues = { executor.createQueue("a"), executor.createQueue("b"), executor.createQueue("c") };
      for (int i = 0; i < queues.length; i++)
         queues[i].enqueue(pending::countDown);
      executor.createQueue("late");
      boolean ran = pending.await(5, SECONDS);
      // The blocked worker is released and the executor stopped before the result is asserted, so
      // a failure does not leave a thread waiting.
      release.countDown();
      executor.shutdownNow();
      assertTrue(ran);
   }

   @Test
   public void onAvailableExecutorRerunsAnItemUntilRemovedAndAOneTimeItemOnce() throws Exception {
      WorkItemOnAvailableExecutorImpl executor = new WorkItemOnAvailableExecutorImpl("avail", null, 5);
      CountDownLatch reruns = new CountDownLatch(3), once = new CountDownLatch(1);
      Runnable again = reruns::countDown;
      // An item added without the flag is run again and again, so the latch of 3 reaches zero; the
      // item added with true runs only once.
      executor.add(again);
      executor.add(once::countDown, true);
      assertTrue(reruns.await(5, SECONDS) && once.await(5, SECONDS));
      executor.remove(again);
      // Polls for up to five seconds until the executor holds no items, since the one-time item
      // leaves after it has run.
      for (long end = System.currentTimeMillis() + 5000; executor.size() > 0 && System.currentTimeMillis() < end;)
         Thread.sleep(5);
      assertEquals(0, executor.size());
      try {
         executor.add((Runnable)null);
         fail();
      } catch (IllegalArgumentException e) {
         assertEquals("Parameter WorkItem must not be null", e.getMessage());
      }
      executor.shutdownNow();
   }

   @Test
   public void onAvailableExecutorRemoveTakesOneWorkItem() throws Exception {
      WorkItemOnAvailableExecutorImpl executor = new WorkItemOnAvailableExecutorImpl("avail", null, 5);
      // Two separate items; remove() with no argument takes out one, leaving one.
      executor.add(new CountDownLatch(1)::countDown);
      executor.add(new CountDownLatch(1)::countDown);
      executor.remove();
      assertEquals(1, executor.size());
      executor.shutdownNow();
   }
}
