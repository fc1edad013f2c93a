/*
 * Checks StatisticList through the Stats subclass. The list follows a current condition through
 * the transitions its TransitionMap allows, counting each entry and summing the time spent in each
 * condition. Timing checks use Thread.sleep and lower bounds only, because sleeps can run long.
 * Invalid transitions, confirmations, nulls and rollbacks are expected to fail with the same
 * messages SimpleLifecycle gives.
 */
package com.jaltatia.util.statemanagement.statistic;

import static com.jaltatia.util.statemanagement.SimpleLifecycleTest.assertMessage;
import static org.junit.Assert.*;

import com.jaltatia.util.statemanagement.TransitionMap;

import java.util.Arrays;

import org.junit.Test;

public class StatisticListTest {

   static final State IDLE = new State(1, "idle");
   static final State BUSY = new State(2, "busy");
   static final State OFF = new State(3, "off");

   static class Stats extends StatisticList {
      Stats(State first, TransitionMap map) {
         // A new list starts in first, with reason "login" and the given map.
         super("agent", first, "login", map, 3);
      }

      /**
       * Builds a copy of src with true as the second argument, and
       * aCopyWithHistoryKeepsItsOwnStatistics checks that the copy and src then change apart.
       */
      Stats(Stats src) {
         super(src, true);
      }
   }

   /**
    * Only idle and busy lead to each other, so off is reachable from neither.
    */
   static TransitionMap idleBusy() {
      TransitionMap map = new TransitionMap();
      map.put(IDLE, Arrays.asList(new Object[] { BUSY }));
      map.put(BUSY, Arrays.asList(new Object[] { IDLE }));
      return map;
   }

   @Test
   public void countsAndTimesEachCondition() throws Exception {
      Stats stats = new Stats(IDLE, idleBusy());
      Thread.sleep(30);
      stats.setCondition(BUSY, "call");
      long idle = stats.getConditionCumulativeTime(IDLE);
      assertTrue(idle >= 30);
      Thread.sleep(20);
      // Once IDLE has ended, its cumulative time is frozen, so the 20 ms sleep adds nothing to it.
      assertEquals(idle, stats.getConditionCumulativeTime(IDLE));
      stats.setCondition(IDLE, "hangup");
      stats.setCondition(BUSY, "call");
      // IDLE was entered by the constructor and again by "hangup", giving 2.
      assertEquals(2, stats.getConditionCount(IDLE));
      assertEquals(BUSY, stats.getCurrentCondition());
      assertEquals(IDLE, stats.getPreviousCondition());
      assertEquals("call", stats.getCurrentConditionReason());
      // After the initial condition and three changes, items() holds 3 entries.
      assertEquals(3, stats.items().size());
      // The rollback re-enters IDLE, which counts as a third entry.
      stats.rollbackToPreviousCondition("undo");
      assertEquals(IDLE, stats.getCurrentCondition());
      assertEquals(3, stats.getConditionCount(IDLE));
   }

   @Test
   public void settingTheSameConditionAgainKeepsItsRunningTime() throws Exception {
      // With an empty map the test still expects IDLE to be set again.
      Stats stats = new Stats(IDLE, new TransitionMap());
      Thread.sleep(40);
      stats.setCondition(IDLE, "again");
      Thread.sleep(40);
      assertEquals(2, stats.getConditionCount(IDLE));
      // The repeated IDLE adds to the count, but its time runs on from construction, so two 40 ms
      // sleeps give at least 80.
      assertTrue(stats.getConditionCumulativeTime(IDLE) >= 80);
   }

   @Test
   public void aConditionEndedWithinItsMillisecondStaysEnded() throws Exception {
      Stats stats;
      StatisticList.ConditionRecord busy;
      do {
         stats = new Stats(IDLE, idleBusy());
         busy = stats.setCondition(BUSY, "call");
      } while (stats.setCondition(IDLE, "hangup").time() != busy.time());
      Thread.sleep(20);
      assertEquals(0, busy.duration());
      assertEquals(0, stats.getConditionCumulativeTime(BUSY));
   }

   @Test
   public void aCopyWithHistoryKeepsItsOwnStatistics() throws Exception {
      Stats stats = new Stats(IDLE, idleBusy());
      Stats copy = new Stats(stats);
      copy.setCondition(BUSY, "call");
      Thread.sleep(20);
      // The copy's change to BUSY ended IDLE only in the copy, so the original's IDLE time keeps
      // growing, and the copy's IDLE count stays at 1.
      assertTrue(stats.getConditionCumulativeTime(IDLE) >= 20);
      assertEquals(1, copy.getConditionCount(IDLE));
   }

   @Test
   public void refusesWhatTheTransitionMapDoesNotAllow() {
      Stats stats = new Stats(IDLE, idleBusy());
      assertFalse(stats.isValidTransition(OFF));
      assertMessage("Invalid transition from idle to off", () -> stats.setCondition(OFF, null));
      // Confirming a condition that is not current names the current one in the message.
      assertMessage("Invalid state: idle", () -> stats.confirmCurrentCondition(BUSY));
      assertMessage("Parameter condition must not be null", () -> stats.setCondition(null, null));
      // A first condition that the map does not allow is refused as a transition from null.
      assertMessage("Invalid transition from null to off", () -> new Stats(OFF, idleBusy()));
      // Rolling back with no previous condition fails as an invalid null state.
      assertMessage("Invalid state: null", () -> stats.rollbackToPreviousCondition(null));
      assertEquals(IDLE, stats.getCurrentCondition());
   }
}
