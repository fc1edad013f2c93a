/*
 * Tests how Container and ManagedContainer order the start and stop of their Managed children.
 * Child appends start or stop with its name to _log and fails on cue: the name bad throws
 * ManagedStartupException on start, the name stuck throws on stop, and a given RuntimeException is
 * thrown on start. Each test can therefore compare the whole call sequence with one expected list.
 */
package com.jaltatia.util.manage;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContainerTest {

   /**
    * Empty at the start of every test, because JUnit creates a new instance for each test method.
    */
   final List _log = new ArrayList();

   class Child implements Managed {
      final String _name;
      final RuntimeException _startFault;

      Child(String name, RuntimeException startFault) {
         _name = name;
         _startFault = startFault;
      }

      public void startup() throws ManagedStartupException {
         _log.add("start " + _name);
         if ("bad".equals(_name))
            throw new ManagedStartupException(_name);
         if (_startFault != null)
            throw _startFault;
      }

      public void shutdown() {
         _log.add("stop " + _name);
         if ("stuck".equals(_name))
            throw new IllegalStateException(_name);
      }
   }

   /**
    * Builds children without a start fault, though the names bad and stuck still fail because of
    * their names.
    */
   List children(String... names) {
      List list = new ArrayList();
      for (int i = 0; i < names.length; i++)
         list.add(new Child(names[i], null));
      return list;
   }

   @Test
   public void managedContainerStartsInOrderAndStopsInReverse() throws Exception {
      ManagedContainer container = new ManagedContainer();
      container.addChild(new Child("a", null));
      container.addChild(new Child("b", null));
      container.startup();
      container.shutdown();
      // The second shutdown adds nothing to the log, so children are stopped only once.
      container.shutdown();
      assertEquals(Arrays.asList(new Object[] { "start a", "start b", "stop b", "stop a" }), _log);
   }

   @Test
   public void failedStartStopsTheStartedOnesInReverse() throws Exception {
      try {
         // bad fails on start, so c is never started, and only a and b, which did start, are
         // stopped, with b first.
         new Container().startup(children("a", "b", "bad", "c"));
         fail();
      } catch (ManagedStartupException expected) {
      }
      List runtime = children("d");
      // e throws an unchecked exception on start, which reaches the caller unchanged after d has
      // been stopped.
      runtime.add(new Child("e", new IllegalStateException()));
      try {
         new Container().startup(runtime);
         fail();
      } catch (IllegalStateException expected) {
      }
      assertEquals(Arrays.asList(new Object[] { "start a", "start b", "start bad", "stop b", "stop a",
         "start d", "start e", "stop d" }), _log);
   }

   @Test
   public void shutdownGoesOnPastAFailingChild() {
      // stuck throws on stop, yet a is still stopped afterwards and the exception does not reach
      // the caller.
      new Container().shutdown(children("stuck", "a"));
      assertEquals(Arrays.asList(new Object[] { "stop stuck", "stop a" }), _log);
   }

   @Test
   public void managedContainerAfterAFailedStartHasNothingToStop() {
      ManagedContainer container = new ManagedContainer();
      container.addChild(new Child("a", null));
      container.addChild(new Child("bad", null));
      try {
         container.startup();
         fail();
      } catch (ManagedStartupException expected) {
      }
      // a was already stopped by the failed start, so this shutdown adds nothing to the log.
      container.shutdown();
      assertEquals(Arrays.asList(new Object[] { "start a", "start bad", "stop a" }), _log);
      try {
         // A null child is refused with NullPointerException and this exact message.
         container.addChild(null);
         fail();
      } catch (NullPointerException e) {
         assertEquals("Parameter child must not be null", e.getMessage());
      }
   }
}
