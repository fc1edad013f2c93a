/*
 * Predicate deciding whether a given message is passed on to a listener.
 */
package com.jaltatia.util.messaging;

public interface MessageFilter
{
    public boolean onFilter( Message message );
}
