/*
 * Registration side of messaging: listeners are added, optionally with a filter, and removed.
 */
package com.jaltatia.util.messaging;

public interface MessageConsumer
{
    public void addMessageListener( MessageListener listener );
    public void addMessageListener( MessageListener listener, MessageFilter filter );
    public void removeMessageListener( MessageListener listener );
}
