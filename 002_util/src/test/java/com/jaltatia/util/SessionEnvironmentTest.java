package com.jaltatia.util;

import static org.junit.Assert.*;

import com.jaltatia.util.logging.LogLevel;

import java.util.Locale;

import org.junit.Test;

/**
 * Checks that a session set on one thread is seen only on that thread.
 */
public class SessionEnvironmentTest {

   @Test
   public void keepsOneSessionPerThread() throws Exception {
      Session session = SessionEnvironment.createSession("agent7", "desk3", LogLevel.DEBUG, Locale.FRANCE);
      Session old = SessionEnvironment.setSession(session);
      try {
         assertSame(session, SessionEnvironment.getSession());
         final Session[] seen = { session };
         // Another thread has no session, so seen[0] is overwritten with null.
         Thread other = new Thread(() -> seen[0] = SessionEnvironment.getSession());
         other.start();
         other.join(5000);
         assertNull(seen[0]);
         assertEquals("agent7", SessionEnvironment.getSession().getLoginId());
         assertEquals(Locale.FRANCE, SessionEnvironment.getSession().getLocale());
      } finally {
         // setSession returns the session it replaces, which also restores the thread's earlier
         // session.
         assertSame(session, SessionEnvironment.setSession(old));
      }
   }
}
