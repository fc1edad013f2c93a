/*
 * Caches one Log per name in a static map. The first request for a name creates a wrapper around
 * that name's commons-logging logger, and every later request for the name returns the same
 * wrapper.
 */
package com.jaltatia.util.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Log per name; the output goes on to commons-logging.
 */
public class LogFactory {
   /**
    * Guarded by its own monitor in getLog, so two threads asking for a new name at once still end
    * up sharing one wrapper.
    */
   private static final Map _logs = new HashMap();

   public static Log getLog(String name) {
      synchronized (_logs) {
         Log log = (Log)_logs.get(name);
         if (log == null) {
            log = new CommonsLog(org.apache.commons.logging.LogFactory.getLog(name));
            _logs.put(name, log);
         }
         return log;
      }
   }

   /**
    * No instances; only the static getLog is used.
    */
   private LogFactory() {}

   /**
    * Each method forwards unchanged to the commons-logging method of the same name and arguments.
    */
   private static class CommonsLog implements Log {
      private final org.apache.commons.logging.Log _log;

      CommonsLog(org.apache.commons.logging.Log log) {
         _log = log;
      }

      public boolean isTraceEnabled() { return _log.isTraceEnabled(); }
      public boolean isDebugEnabled() { return _log.isDebugEnabled(); }
      public boolean isInfoEnabled() { return _log.isInfoEnabled(); }
      public boolean isWarnEnabled() { return _log.isWarnEnabled(); }
      public boolean isErrorEnabled() { return _log.isErrorEnabled(); }
      public boolean isFatalEnabled() { return _log.isFatalEnabled(); }

      public void trace(Object message) { _log.trace(message); }
      public void debug(Object message) { _log.debug(message); }
      public void debug(Object message, Throwable t) { _log.debug(message, t); }
      public void info(Object message) { _log.info(message); }
      public void warn(Object message) { _log.warn(message); }
      public void warn(Object message, Throwable t) { _log.warn(message, t); }
      public void error(Object message) { _log.error(message); }
      public void error(Object message, Throwable t) { _log.error(message, t); }
      public void fatal(Object message) { _log.fatal(message); }
      public void fatal(Object message, Throwable t) { _log.fatal(message, t); }
   }
}
