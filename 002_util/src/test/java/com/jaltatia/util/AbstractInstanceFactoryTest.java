package com.jaltatia.util;

import static org.junit.Assert.*;

import com.jaltatia.util.AbstractInstanceFactory.SimpleIdentifier;
import com.jaltatia.util.status.StatusManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;

/**
 * Checks that a cached factory maps interface names to implementation classes and hands back one
 * instance per name, that setInstance swaps the implementation, and that an uncached factory
 * builds a new object on every call. Failures from getInstance arrive as IllegalStateException
 * with the real error as the cause, while ClassRepository throws ClassNotFoundException directly.
 */
public class AbstractInstanceFactoryTest {

   static final SimpleIdentifier LIST = new SimpleIdentifier("java.util.List");

   static class Factory extends AbstractCachedInstanceFactory {
      /**
       * Runnable is mapped to ArrayList, which is not a Runnable, so that lookup has to fail with
       * a cast error.
       */
      protected Map getInitialInterfaces() {
         Map classes = new HashMap();
         classes.put("java.util.List", "java.util.ArrayList");
         classes.put("com.jaltatia.util.status.StatusManager", "com.jaltatia.util.status.StatusManagerImpl");
         classes.put("java.lang.Runnable", "java.util.ArrayList");
         return classes;
      }
   }

   @Test
   public void createsImplementationsByInterfaceName() throws Exception {
      Factory factory = new Factory();
      Object list = factory.getInstance(LIST);
      assertEquals(ArrayList.class, list.getClass());
      assertSame(list, factory.getInstance(LIST));
      // For StatusManager the factory returns the same object as StatusManagerImpl.getInstance(),
      // not a fresh one.
      assertSame(StatusManagerImpl.getInstance(),
         factory.getInstance(new SimpleIdentifier("com.jaltatia.util.status.StatusManager")));
      // Replacing the mapping also replaces the cached ArrayList, so the next lookup gives a
      // LinkedList.
      factory.setInstance(LIST, "java.util.LinkedList");
      assertEquals(LinkedList.class, factory.getInstance(LIST).getClass());
      AbstractInstanceFactory uncached = new AbstractInstanceFactory() {
         protected Map getInitialInterfaces() {
            return new Factory().getInitialInterfaces();
         }
      };
      assertNotSame(uncached.getInstance(LIST), uncached.getInstance(LIST));
      ClassRepository repository = ClassRepository.getInstance();
      assertSame(ArrayList.class, repository.getClass("java.util.ArrayList"));
   }

   @Test
   public void refusesUnknownNamesAndWrongImplementations() {
      Factory factory = new Factory();
      try {
         factory.getInstance(new SimpleIdentifier("java.lang.Runnable"));
         fail();
      } catch (IllegalStateException e) {
         // ArrayList cannot be cast to Runnable, so the cause is a ClassCastException.
         assertTrue(e.getCause() instanceof ClassCastException);
      }
      try {
         factory.getInstance(new SimpleIdentifier("java.util.Set"));
         fail();
      } catch (IllegalStateException e) {
         // A name with no mapping gives a cause whose message names the missing interface.
         assertEquals("No class for java.util.Set", e.getCause().getMessage());
      }
      try {
         ClassRepository.getInstance().getClass("com.jaltatia.util.Missing");
         fail();
      } catch (ClassNotFoundException expected) {
      }
   }
}
