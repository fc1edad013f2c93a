/*
 * Numbers each new value by creation order in one shared static list, so get(i) returns the i-th
 * value created.
 */
package com.jaltatia.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayEnum extends BasicEnum {
   private static final List _array = new ArrayList();

   public static ArrayEnum get(int index) {
      return (ArrayEnum)_array.get(index);
   }

   public ArrayEnum(String name) {
      super(_array.size(), name);
      _array.add(this);
   }
   
}
