package com.jaltatia.util.statemanagement.statistic;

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
         super("agent", first, "login", map, 3);
      }
   }

   @Test
   public void settingTheSameConditionAgainKeepsItsRunningTime() throws Exception {
      Stats stats = new Stats(IDLE, new TransitionMap());
      Thread.sleep(40);
      stats.setCondition(IDLE, "again");
      Thread.sleep(40);
      assertEquals(2, stats.getConditionCount(IDLE));
      assertTrue(stats.getConditionCumulativeTime(IDLE) >= 80);
   }
}
