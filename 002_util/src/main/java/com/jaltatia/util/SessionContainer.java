/*
 * Gives access to a Session object held by the implementer.
 */
package com.jaltatia.util;

public interface SessionContainer {
   Session getSession();
}
