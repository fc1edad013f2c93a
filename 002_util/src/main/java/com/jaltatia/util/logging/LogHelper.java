package com.jaltatia.util.logging;

/**
 * Gives the logger of a name and its alarm logger ("ALARM." + name).
 */
public class LogHelper {
   public static final String ALARM = "ALARM";

   private final String _name;

   public LogHelper(String name) {
      _name = name;
   }

   public Log getLogger() {
      return LogFactory.getLog(_name);
   }

   public Log getLogger(String kind) {
      return LogFactory.getLog(kind + "." + _name);
   }
}
