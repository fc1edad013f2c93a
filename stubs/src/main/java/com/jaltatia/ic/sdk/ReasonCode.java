// Stands in for the vendor's IC client SDK: a reason code, such as an aux work reason.
package com.jaltatia.ic.sdk;

public interface ReasonCode {
   String getName();

   String getDisplayName();
}
