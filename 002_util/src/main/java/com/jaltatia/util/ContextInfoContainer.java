/*
 * Holds one arbitrary context object that callers can read or replace.
 */
package com.jaltatia.util;

public interface ContextInfoContainer {
   Object getContextInfo();
   void setContextInfo(Object contextInfo);
}
