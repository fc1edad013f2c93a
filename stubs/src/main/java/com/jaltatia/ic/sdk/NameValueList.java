// Stands in for the vendor's IC client SDK: contact attributes as names and values.
package com.jaltatia.ic.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NameValueList {
   private final Map<String, String> _values = new LinkedHashMap<String, String>();

   public Collection<NameValue> getNameValues() {
      List<NameValue> nameValues = new ArrayList<NameValue>();
      for (Map.Entry<String, String> entry : _values.entrySet()) {
         nameValues.add(new NameValue(entry.getKey(), entry.getValue()));
      }
      return nameValues;
   }

   // a name that is there gets the new value
   public void addNameValue(String name, String value) {
      _values.put(name, value);
   }

   public void removeNameValue(String name) {
      _values.remove(name);
   }
}
