/*
 * Six fixed levels with codes from 0 for TRACE to 5 for FATAL, rising with severity; the private
 * constructor allows no others.
 */
package com.jaltatia.util.logging;

import com.jaltatia.util.BasicEnum;

public class LogLevel extends BasicEnum {
   public static final LogLevel TRACE = new LogLevel(0, "TRACE");
   public static final LogLevel DEBUG = new LogLevel(1, "DEBUG");
   public static final LogLevel INFO = new LogLevel(2, "INFO");
   public static final LogLevel WARN = new LogLevel(3, "WARN");
   public static final LogLevel ERROR = new LogLevel(4, "ERROR");
   public static final LogLevel FATAL = new LogLevel(5, "FATAL");

   private LogLevel(int code, String name) {
      super(code, name);
   }
}
