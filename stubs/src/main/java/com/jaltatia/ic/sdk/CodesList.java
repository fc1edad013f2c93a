// Stands in for the vendor's IC client SDK: a list of reason codes.
package com.jaltatia.ic.sdk;

import java.util.Collection;

public class CodesList {
   private final Collection<ReasonCode> _codes;

   public CodesList(Collection<ReasonCode> codes) {
      _codes = codes;
   }

   public Collection<ReasonCode> getCodes() {
      return _codes;
   }
}
