/*
 * Formats a message from parameters, with or without a given locale.
 */
package com.jaltatia.util.resource;

import java.util.Locale;

public interface JaltatiaResource {
   String format(Object[] params, Locale locale);

   String format(Object[] params);
}
