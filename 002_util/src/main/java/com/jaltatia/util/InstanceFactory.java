/*
 * Returns an object for an identifier that supplies a class key.
 */
package com.jaltatia.util;

public interface InstanceFactory {
   Object getInstance(Identifier id);
   
   interface Identifier {
      String getClassKey();
   }
}
