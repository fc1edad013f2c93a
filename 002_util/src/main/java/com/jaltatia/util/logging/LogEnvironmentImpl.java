/*
 * Holds a login id, client id and level given once at construction and returns them unchanged.
 */
package com.jaltatia.util.logging;

public class LogEnvironmentImpl implements LogEnvironment {
   /**
    * INFO is offered as a default, but the constructor keeps whatever level it is given, null
    * included.
    */
   public static final LogLevel DEFAULT_USER_LOGLEVEL = LogLevel.INFO;

   private final String _loginId;
   private final String _clientId;
   private final LogLevel _level;

   public LogEnvironmentImpl(String loginId, String clientId, LogLevel level) {
      _loginId = loginId;
      _clientId = clientId;
      _level = level;
   }

// Implementation of LogEnvironment

   public String getLoginId() {
      return _loginId;
   }

   public String getClientId() {
      return _clientId;
   }

   public LogLevel getLogLevel() {
      return _level;
   }
}
