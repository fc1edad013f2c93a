package com.jaltatia.util;

import static org.junit.Assert.*;

import com.jaltatia.util.resource.BaseResource;

import java.io.IOException;
import java.util.Locale;

import org.junit.Test;

/**
 * Checks that an exception's message is formatted from a resource and its parameters, that a cause
 * is kept, and that a null resource is refused.
 */
public class JaltatiaExceptionTest {

   @Test
   public void messageComesFromTheResourceWithItsParameters() {
      Object[] params = { "idle", "busy" };
      JaltatiaException e = new JaltatiaException(BaseResource.INVALID_TRANSITION, params);
      // Changing the array after construction must leave the message as it was.
      params[0] = "changed";
      assertEquals("Invalid transition from idle to busy", e.getMessage());
      assertEquals("Invalid transition from idle to busy", e.getLocalizedMessage(Locale.US));
      IOException cause = new IOException("down");
      // A cause alone gives the resource text without parameters.
      JaltatiaException plain = new JaltatiaException(BaseResource.CAUGHT_EXCEPTION, cause);
      assertEquals("Caught exception", plain.getMessage());
      assertSame(cause, plain.getCause());
      try {
         new JaltatiaException(null);
         fail();
      } catch (NullPointerException expected) {
      }
   }
}
