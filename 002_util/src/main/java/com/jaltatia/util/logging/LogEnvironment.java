/*
 * Exposes a login id, a client id and a log level.
 */
package com.jaltatia.util.logging;

public interface LogEnvironment {
   String getLoginId();

   String getClientId();

   LogLevel getLogLevel();
}
