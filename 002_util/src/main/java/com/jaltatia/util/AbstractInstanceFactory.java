/*
 * Turns an identifier into an object in three steps. Its class key is mapped to a class name and
 * that class is loaded. An object is then obtained from a public static getInstance() or the
 * no-arg constructor. Last, the object is checked to be assignable to the class named by the key
 * itself. The name map starts as a copy of the subclass's getInitialInterfaces() and can be
 * changed with setInstance. Any failure along this path reaches the caller as an
 * IllegalStateException carrying the identifier text and the original cause.
 */
package com.jaltatia.util;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractInstanceFactory implements InstanceFactory {
   /**
    * This initializer calls the abstract getInitialInterfaces() before the subclass constructor
    * body runs, so an override cannot rely on subclass fields. A null map makes the HashMap copy
    * throw NullPointerException.
    */
   private final Map _classNames = new HashMap(getInitialInterfaces());
   
// Abstract methods
   
   protected abstract Map getInitialInterfaces();
   
// Protected methods
   
   protected AbstractInstanceFactory() {}

   private Log getLogger() {
      return LogFactory.getLog(getClass().getName());
   }
   
// Implementation of InstanceFactory
   
   public Object getInstance(Identifier id) {
      try {
         Class clazz = getClass(id);
         Object instance = newInstance(id, clazz);
         checkValidInstance(id, instance);
         return instance;
      }
      catch (Exception e) {
         // Catching Exception wraps checked reflection errors, the ClassCastException from the
         // validity check and the "No class" IllegalStateException in the same way, so callers see
         // only IllegalStateException.
         getLogger().error("Exception in getInstance()", e);
         IllegalStateException ise = new IllegalStateException(id.toString());
         ise.initCause(e);
         throw ise;
      }
   }

// Protected methods
   
   protected void setInstance(Identifier id, String className) {
      synchronized (_classNames) {
         _classNames.put(id.getClassKey(), className);
      }
   }
   
   private Class getClass(Identifier id)
   throws ClassNotFoundException {
      String name = id.getClassKey();
      synchronized (_classNames) {
         // Names are looked up by class key, so every identifier with the same key resolves to the
         // same class name.
         String className = (String)_classNames.get(name);
         if (className != null)
            return Class.forName(className);
         throw new IllegalStateException("No class for " + name);
      }
   }
   
   // Prefers a public static getInstance() method, falls back to the no-arg constructor.
   protected Object newInstance(Identifier id, Class clazz)
   throws IllegalAccessException, InvocationTargetException, InstantiationException {
      Object instance = getInstanceUsingGetInstance(id, clazz);
      // A static getInstance() that returns null also falls through to the constructor.
      if (instance == null)
         instance = getInstanceUsingConstructor(id, clazz);
      return instance;
   }

   protected void checkValidInstance(Identifier id, Object instance) {
      String name = id.getClassKey();
      try {
         // The key is loaded as a class name. For example, key "a.B" mapped to "a.BImpl" passes
         // only if BImpl is a subtype of a.B. A key that cannot be loaded as a class is also
         // reported as a ClassCastException.
         if (!Class.forName(name).isAssignableFrom(instance.getClass()))
            throw new ClassCastException("Singleton using " + instance.getClass().getName() + " is not an instance of " + name);
      }
      catch (ClassNotFoundException cnfe) {
         throw new ClassCastException("Singleton using " + instance.getClass().getName() + " is not an instance of " + name);
      }
   }

// Private methods
   
   private Object getInstanceUsingConstructor(Identifier id, Class clazz)
   throws InstantiationException, IllegalAccessException {
      // Needs an accessible no-arg constructor; an abstract class or interface makes this throw
      // InstantiationException.
      return clazz.newInstance();
   }
   
   protected static final String GETINSTANCE_METHOD = "getInstance";
   
   private Object getInstanceUsingGetInstance(Identifier id, Class clazz)
   throws IllegalAccessException, InvocationTargetException {
      try {
         // getMethod sees only public methods, inherited ones included. A public instance method
         // of this name returns null, so the constructor is used instead.
         Method getInstanceMethod = clazz.getMethod(GETINSTANCE_METHOD, null);
         if (!Modifier.isStatic(getInstanceMethod.getModifiers()))
            return null;
         // A null target is allowed because the method is static. Anything it throws arrives
         // wrapped in InvocationTargetException.
         return getInstanceMethod.invoke(null, null);
      }
      catch (NoSuchMethodException e) {
         return null;
      }
   }
   
// Nested classes
   
   public static class SimpleIdentifier implements Identifier {
      private final String _name;
      
      public SimpleIdentifier(String name) {
         // Rejecting null here lets equals and hashCode use _name without checks.
         if (name == null)
            throw new NullPointerException();
         
         _name = name;
      }
      
   // Implementation of Identifier
      
      public String getClassKey() {
         return _name;
      }

   // Implementation of Object
      
      public boolean equals(Object o) {
         if (this == o)
            return true;
         // Only another SimpleIdentifier can be equal, so a different Identifier type with the
         // same class key is a separate cache key.
         if (o instanceof SimpleIdentifier) {
            SimpleIdentifier other = (SimpleIdentifier)o;
            return _name.equals(other._name);
         }
         return false;
      }
      
      public int hashCode() {
         return _name.hashCode();
      }

      public String toString() {
         return _name;
      }
   }
   
// Overrides of Object
   
   public String toString() {
      StringBuffer toString = new StringBuffer();
      synchronized (_classNames) {
         Iterator it = _classNames.entrySet().iterator();
         while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            toString.append('[').append(e.getKey()).append('=').append(e.getValue()).append(']');
         }
      }
      return toString.toString();
   }
}
