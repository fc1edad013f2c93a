/*
 * Checks StateMachine, which maps a StateTransitionKey of trigger and current state to a
 * StateTransition of the next state and an action. handle runs that action with the given object
 * and arguments and returns the next state. The second test checks that unknown keys, a handle
 * call from inside an action, and a null key are each refused, and that a key with the same value
 * twice cannot be built.
 */
package com.jaltatia.util.statemanagement;

import static org.junit.Assert.*;

import com.jaltatia.util.BasicEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class StateMachineTest {

   static final BasicEnum ANSWER = new BasicEnum(1, "answer");
   static final BasicEnum RINGING = new BasicEnum(10, "ringing");
   static final BasicEnum TALKING = new BasicEnum(11, "talking");

   @Test
   public void triggerRunsItsActionAndGivesTheNewState() throws Exception {
      final List seen = new ArrayList();
      StateMachine machine = new StateMachine(new HashMap());
      StateTransitionKey answer = new StateTransitionKey(ANSWER, RINGING);
      machine.set(answer, new StateTransition(TALKING, (obj, args) -> {
         seen.add(obj);
         seen.addAll(args);
      }));
      assertTrue(machine.canHandle(answer));
      // The action receives "call1" and the list ["x"], so seen becomes ["call1", "x"] and handle
      // returns TALKING.
      assertSame(TALKING, machine.handle(answer, "call1", Arrays.asList(new Object[] { "x" })));
      assertEquals(Arrays.asList(new Object[] { "call1", "x" }), seen);
   }

   @Test
   public void refusesUnknownTriggersReentryAndNullKeys() throws Exception {
      final StateMachine machine = new StateMachine(new HashMap());
      final StateTransitionKey answer = new StateTransitionKey(ANSWER, RINGING);
      StateTransitionKey again = new StateTransitionKey(ANSWER, TALKING);
      try {
         // No transition is set for this key yet, so the message names its trigger, answer, and
         // its state, talking.
         machine.handle(again, null, null);
         fail();
      } catch (IllegalStateException e) {
         assertTrue(e.getMessage().startsWith("Invalid state: answer not valid in state talking"));
      }
      machine.set(again, new StateTransition(TALKING, (obj, args) -> {}));
      // This action calls handle on the same machine from inside handle, which must be refused
      // with the one shared exception instance.
      machine.set(answer, new StateTransition(TALKING, (obj, args) -> machine.handle(answer, null, null)));
      try {
         machine.handle(answer, null, null);
         fail();
      } catch (StateMachineException e) {
         assertSame(StateMachineException.illegalThreadEntryException, e);
      }
      // After the refused re-entry, the machine still handles another key.
      assertSame(TALKING, machine.handle(again, null, null));
      try {
         machine.handle(null, null, null);
         fail();
      } catch (NullPointerException e) {
         assertEquals("Parameter transition key must not be null", e.getMessage());
      }
      try {
         // A key whose trigger and state are the same value is refused when it is built.
         new StateTransitionKey(RINGING, RINGING);
         fail();
      } catch (IllegalArgumentException expected) {
      }
   }
}
