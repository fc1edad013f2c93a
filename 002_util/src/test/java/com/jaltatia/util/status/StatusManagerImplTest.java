/*
 * Checks that StatusManagerImpl's getStatus joins the lists of its registered providers in the
 * order they were added, and that removing a provider drops its entries.
 */
package com.jaltatia.util.status;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StatusManagerImplTest {

   @Test
   public void gathersTheStatusOfEachRegisteredProvider() {
      StatusManagerImpl manager = new StatusManagerImpl();
      // The provider is kept in a variable so the same instance can be passed to
      // removeStatusProvider.
      StatusProvider queue = () -> Arrays.asList(new Object[] { "queue ok" });
      manager.addStatusProvider(queue);
      manager.addStatusProvider(() -> Arrays.asList(new Object[] { "db ok", "db slow" }));
      assertEquals(Arrays.asList(new Object[] { "queue ok", "db ok", "db slow" }), manager.getStatus());
      manager.removeStatusProvider(queue);
      assertEquals(Arrays.asList(new Object[] { "db ok", "db slow" }), manager.getStatus());
   }
}
