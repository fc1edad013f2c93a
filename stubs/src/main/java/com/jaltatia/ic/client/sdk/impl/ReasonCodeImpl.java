// Stands in for the vendor's IC client SDK: a reason code known to the client session.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.client.sdk.framework.SDKObject;
import com.jaltatia.ic.sdk.ReasonCode;

public class ReasonCodeImpl implements ReasonCode {
   private final String _name;
   private final String _displayName;

   public ReasonCodeImpl(String name, SDKObject parent, ClientSession clientSession) {
      _name = name;
      _displayName = clientSession.getAuxCodes().get(name);
   }

   public String getName() {
      return _name;
   }

   public String getDisplayName() {
      return _displayName;
   }
}
