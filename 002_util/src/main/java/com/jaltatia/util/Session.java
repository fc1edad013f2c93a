/*
 * Extends the log environment with a locale and a force24Hour flag.
 */
package com.jaltatia.util;

import com.jaltatia.util.logging.LogEnvironment;

import java.util.Locale;

public interface Session extends LogEnvironment {
   Locale getLocale();
   
   boolean force24Hour();
}
