package com.jaltatia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of Class objects keyed by full class name. Each class is loaded once and kept
 * for the life of the singleton.
 */
public class ClassRepository {

   private static ClassRepository _repository = null;            // Singleton Pattern
   private Map                    _classMap   = new HashMap();   // Map of previously loaded classes

   private ClassRepository() {
   }

   /**
    * Singleton Pattern
    * @return instance of the ClassRepository
    */
   public static synchronized ClassRepository getInstance() {
      if (_repository == null)
         _repository = new ClassRepository();
      return _repository;
   }

   /**
    * First the local map is checked to see if the class has previously been loaded. If not,
    * the class is loaded and then stored in the map.
    *
    * @param className - Full class name.
    * @return class - class object.
    * @throws ClassNotFoundException - A particular class could not be found.
    */
   public synchronized Class getClass(String className) throws ClassNotFoundException {
      Class clazz = (Class)_classMap.get(className);
      if (clazz == null) {
         // A failed load throws before the put, so unknown names are never cached and are tried
         // again on the next call.
         clazz = Class.forName(className);
         _classMap.put(className, clazz);
      }
      return clazz;
   }
}
