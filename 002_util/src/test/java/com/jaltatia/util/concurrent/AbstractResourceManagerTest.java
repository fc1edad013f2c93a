package com.jaltatia.util.concurrent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AbstractResourceManagerTest {

   /**
    * A pool whose resources are named c1, c2 and so on in order of creation, and which records
    * every resource it destroys.
    */
   static class Connections extends AbstractResourceManager {
      int _made;
      List _destroyed;

      Connections(int maxSize, int minSize, int deviation) {
         super("connections", maxSize, minSize, deviation);
      }

      protected Object createResource() {
         return "c" + (++_made);
      }

      protected void destroyResource(Object resource) {
         if (_destroyed == null)
            _destroyed = new ArrayList();
         _destroyed.add(resource);
      }
   }

   @Test
   public void poolsResourcesUpToTheMaximumAndSharesTheLeastBusy() {
      // At most two resources: a gets c1 and b gets c2; c gets c1 when each has one user, and a
      // asking again keeps c1. Releasing b, c2's only user, destroys c2.
      Connections pool = new Connections(2, 0, 0);
      assertEquals("c1", pool.assign("a"));
      assertEquals("c2", pool.assign("b"));
      assertEquals("c1", pool.assign("c"));
      assertEquals("c1", pool.assign("a"));
      assertEquals(2, pool.size());
      pool.deassign("b");
      assertEquals(Arrays.asList(new Object[] { "c2" }), pool._destroyed);
      assertEquals(1, pool.size());
   }

   @Test
   public void deviationMinimumAndLimits() {
      // One resource is made at once to meet the minimum. With a deviation of 2, a and b share c1
      // and c, the third user, gets a new c2; after all users leave, the pool shrinks back to one.
      Connections pool = new Connections(0, 1, 2);
      assertEquals(1, pool.size());
      assertEquals("c1", pool.assign("a"));
      assertEquals("c1", pool.assign("b"));
      assertEquals("c2", pool.assign("c"));
      pool.deassign("a");
      pool.deassign("b");
      pool.deassign("c");
      assertEquals(1, pool.size());
      try {
         // All three limits at zero are refused.
         new Connections(0, 0, 0);
         fail();
      } catch (IllegalArgumentException expected) {
      }
   }
}
