/*
 * Message constants, each a MessageFormat pattern filled in on request. The format overloads pass
 * down to the one that takes a locale, using the default locale when none is given.
 */
package com.jaltatia.util.resource;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * The library's own messages, each a MessageFormat pattern.
 */
public class BaseResource implements JaltatiaResource {
   public static final BaseResource NULL_PARAMETER =
      new BaseResource("Parameter {0} must not be null");
   public static final BaseResource WRONG_DATATYPE =
      new BaseResource("Wrong data type: {0}");
   public static final BaseResource INVALID_STATE =
      new BaseResource("Invalid state: {0}");
   public static final BaseResource INVALID_TRANSITION =
      new BaseResource("Invalid transition from {0} to {1}");
   public static final BaseResource CAUGHT_EXCEPTION =
      new BaseResource("Caught exception");

   private final String _pattern;

   protected BaseResource(String pattern) {
      _pattern = pattern;
   }

   public String format(String param) {
      // Example: INVALID_STATE.format("q1") gives "Invalid state: q1".
      return format(new Object[] { param });
   }

   public String format(Object[] params) {
      return format(params, Locale.getDefault());
   }

   public String format(Object[] params, Locale locale) {
      // A null array counts as no arguments, so placeholders such as {0} stay in the text as
      // written.
      return new MessageFormat(_pattern, locale).format(params == null ? new Object[0] : params);
   }

   public String toString() {
      return _pattern;
   }
}
