/*
 * Exposes a value's integer code and its string name.
 */
package com.jaltatia.util;

public interface Enum {
   int intValue(); 
   String strValue();
}
