/*
 * Checks that SimpleLifecycle allows a path of states, counts each entry, and rejects bad
 * transitions, checks and null with the base resource's messages. assertMessage is shared with
 * StatisticListTest.
 */
package com.jaltatia.util.statemanagement;

import static com.jaltatia.util.statemanagement.SimpleLifecycle.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SimpleLifecycleTest {

   @Test
   public void walksTheLifecycleAndCountsEachState() {
      SimpleLifecycle life = new SimpleLifecycle();
      // setState gives back the state it replaced.
      assertSame(UNINITIALIZED, life.setState(INITIALIZING));
      life.setState(INITIALIZED);
      life.setState(RUNNING);
      life.setState(BUSY);
      assertSame(BUSY, life.setState(RUNNING));
      life.checkState(RUNNING);
      // RUNNING was entered at two points, so its count is 2, and UNINITIALIZED counts 1 although
      // only the constructor set it.
      assertEquals(Integer.valueOf(2), life.stateFrequencies().get(RUNNING));
      assertEquals(Integer.valueOf(1), life.stateFrequencies().get(UNINITIALIZED));
   }

   @Test
   public void invalidStateTransitionOrNullGiveTheBaseResourceMessage() {
      final SimpleLifecycle life = new SimpleLifecycle();
      assertMessage("Invalid transition from uninitialized to running", () -> life.setState(RUNNING));
      assertMessage("Invalid state: uninitialized", () -> life.checkState(RUNNING));
      assertMessage("Parameter New State must not be null", () -> life.setState(null));
      assertMessage("Invalid state: elsewhere", () -> new SimpleLifecycle(new LifecycleState("elsewhere")));
      // None of the failed calls changed the state.
      assertSame(UNINITIALIZED, life.getState());
   }

   /**
    * fail throws an AssertionError, which is not a RuntimeException, so it escapes the catch and
    * fails the test when r throws nothing.
    */
   public static void assertMessage(String message, Runnable r) {
      try {
         r.run();
         fail(message);
      } catch (RuntimeException e) {
         assertEquals(message, e.getMessage());
      }
   }
}
