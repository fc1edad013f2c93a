/*
 * Keeps a current Session for each thread in one ThreadLocal on a private singleton. setSource is
 * delegated to a replaceable handler that returns null by default. Setting and reading the handler
 * lock the same singleton.
 */
package com.jaltatia.util;

import com.jaltatia.util.logging.LogLevel;

import java.util.Locale;

public class SessionEnvironment {
   private static final SessionEnvironment _instance = new SessionEnvironment();
   
   public static void setSetterHandler(SetterHandler handler) {
      synchronized (_instance) {
         _instance._setterHandler = handler;
      }
   }
   
   /**
    * Returns the previous session so a caller can restore it afterwards: keep old = setSession(s),
    * then call setSession(old). Passing null clears the thread's session.
    */
   public static Session setSession(Session session) {
      Session old;
      synchronized (Thread.currentThread()) {
         old = (Session)_instance._env.get();
         _instance._env.set(session);
      }
      return old;
   }
   
   public static Session getSession() {
      synchronized (Thread.currentThread()) {
         return (Session)_instance._env.get();
      }
   }
   
   public static Session setSource(Object source) {
      // The result comes from the handler alone; this method does not call setSession itself.
      return _instance.getSetterHandler().setSource(source);
   }
   
   public static Session createSession(String loginId, String clientId, LogLevel level, Locale locale) {
      // The new session is not attached to any thread until it is passed to setSession.
      return new SessionImpl(loginId, clientId, level, locale);
   }
   
   private final ThreadLocal _env = new ThreadLocal();

   private SessionEnvironment() {}
   
// Private methods
   
   private synchronized SetterHandler getSetterHandler() {
      // This synchronized method locks the same object as setSetterHandler, so a newly set handler
      // is seen by later setSource calls.
      return _setterHandler;
   }
   
// Implementation of SetterHandler
   
   private static class NoOpSetterHandler implements SetterHandler {
      public Session setSource(Object source) {
         return null;
      }
   }
  
// Private data
   
   private SetterHandler _setterHandler = new NoOpSetterHandler();

// Nested classes
   
   public interface SetterHandler {
      Session setSource(Object source);
   }
}
