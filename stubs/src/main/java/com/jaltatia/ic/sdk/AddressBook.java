// Stands in for the vendor's IC client SDK: the kinds of destination for calls and transfers.
package com.jaltatia.ic.sdk;

import com.jaltatia.util.BasicEnum;

public interface AddressBook {
   class DestinationType extends BasicEnum {
      public static final DestinationType UNRESOLVED = new DestinationType(0, "UNRESOLVED");
      public static final DestinationType AGENT = new DestinationType(1, "AGENT");

      private DestinationType(int code, String name) {
         super(code, name);
      }
   }
}
