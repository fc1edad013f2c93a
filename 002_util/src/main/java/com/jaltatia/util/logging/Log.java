/*
 * Logger contract with an enabled check for each level from trace to fatal, and message methods,
 * some also taking a Throwable.
 */
package com.jaltatia.util.logging;

public interface Log {
   boolean isTraceEnabled();
   boolean isDebugEnabled();
   boolean isInfoEnabled();
   boolean isWarnEnabled();
   boolean isErrorEnabled();
   boolean isFatalEnabled();

   /**
    * trace and info have no Throwable variant.
    */
   void trace(Object message);
   void debug(Object message);
   void debug(Object message, Throwable t);
   void info(Object message);
   void warn(Object message);
   void warn(Object message, Throwable t);
   void error(Object message);
   void error(Object message, Throwable t);
   void fatal(Object message);
   void fatal(Object message, Throwable t);
}
