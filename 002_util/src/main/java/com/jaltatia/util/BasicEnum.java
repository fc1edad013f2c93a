/*
 * Pairs an int code with a name. Equality compares both against any Enum, not only a BasicEnum.
 */
package com.jaltatia.util;

public class BasicEnum implements Enum {
   private final int m_code;
   private final String m_name;

   public BasicEnum(int code, String name) {
      m_code = code;
      m_name = name;
   }
   
   public int intValue() { return m_code; }
   public String strValue() { return m_name; }

   public String toString() { 
      return strValue();
   }
   
   public boolean equals(Object obj) {
      if (obj instanceof Enum) {
         Enum value = (Enum)obj;
         // A null name matches only another null name: code 1 with null equals code 1 with null,
         // but not code 1 with "a".
         return (m_code == value.intValue() &&
                 (m_name == null ? null == value.strValue()
                                 : m_name.equals(value.strValue()))
                );
      }
      return false;
   }
   
   public int hashCode() {
      return (m_code ^ (m_name == null ? 0 : m_name.hashCode()));
   }
}
