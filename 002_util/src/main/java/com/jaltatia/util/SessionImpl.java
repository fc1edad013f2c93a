/*
 * Session built on the log environment that adds a locale fixed at construction. force24Hour
 * always reports false.
 */
package com.jaltatia.util;

import com.jaltatia.util.logging.LogEnvironmentImpl;
import com.jaltatia.util.logging.LogLevel;

import java.util.Locale;

public class SessionImpl extends LogEnvironmentImpl implements Session {
   private final Locale  _locale;
   private final boolean _force24Hour;
   
   public SessionImpl(String loginId, String clientId) {
      // Uses DEFAULT_USER_LOGLEVEL and the JVM default locale as read when this object is built.
      this(loginId, clientId, DEFAULT_USER_LOGLEVEL, Locale.getDefault());
   }
   
   public SessionImpl(String loginId, String clientId, LogLevel level, Locale locale) {
      super(loginId, clientId, level);
      _locale = locale;
      _force24Hour = false;
   }

// Implementation of Session

   public Locale getLocale() {
      return _locale;
   }
   
   public boolean force24Hour() {
      return _force24Hour;
   }
   
}
