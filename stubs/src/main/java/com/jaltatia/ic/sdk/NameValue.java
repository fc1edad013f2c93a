// Stands in for the vendor's IC client SDK: one contact attribute.
package com.jaltatia.ic.sdk;

public class NameValue {
   private final String _name;
   private final String _value;

   public NameValue(String name, String value) {
      _name = name;
      _value = value;
   }

   public String getName() {
      return _name;
   }

   public String getValue() {
      return _value;
   }
}
