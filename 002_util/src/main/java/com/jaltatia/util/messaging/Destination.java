/*
 * A named endpoint that messages can come from or go to.
 */
package com.jaltatia.util.messaging;

public interface Destination
{
    public String getName();
}
