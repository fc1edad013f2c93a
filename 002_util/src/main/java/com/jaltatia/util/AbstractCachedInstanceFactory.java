/*
 * Keeps one instance per identifier: the first request builds it through the parent's reflective
 * lookup and stores it, and later requests return the stored object. All reads and writes of the
 * cache lock the instance map, so lookup and creation happen as one step for concurrent callers.
 */
package com.jaltatia.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractCachedInstanceFactory extends AbstractInstanceFactory {
   private final HashMap _instances = new HashMap();
   
// Implementation of InstanceFactory
   
   public Object getInstance(Identifier id) {
      synchronized (_instances) {
         Object instance = _instances.get(id);
         if (instance != null)
            return instance;
         // If creation fails the parent throws, so nothing is cached. A null result is stored but
         // looks absent to the check above, so it is rebuilt on every call.
         instance = super.getInstance(id);
         _instances.put(id, instance);
         return instance;
      }
   }

// Overrides of AbstractInstanceFactory
   
   protected void setInstance(Identifier id, String className) {
      synchronized (_instances) {
         super.setInstance(id, className);
         // Removing the cached entry makes the next getInstance for this identifier build an
         // object from the new class name.
         _instances.remove(id);
      }
   }
   
// Protected methods
   
   protected void removeInstance(Identifier id) {
      synchronized (_instances) {
         _instances.remove(id);
      }
   } 
   
   public String toString() {
      StringBuffer toString = new StringBuffer();
      toString.append("Classes:");
      toString.append(super.toString());
      toString.append("Instances:");
      synchronized (_instances) {
         Iterator it = _instances.entrySet().iterator();
         while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            toString.append('[').append(e.getKey()).append('=').append(e.getValue()).append(']');
         }
      }
      return toString.toString();
   }
}
