package com.jaltatia.util;

import java.util.UUID;

/**
 * A new unique id, made of hex digits only (safe in a cookie).
 */
public class RandomGUID {
   private final String _value = UUID.randomUUID().toString().replace("-", "").toUpperCase();

   public String toString() {
      return _value;
   }
}
