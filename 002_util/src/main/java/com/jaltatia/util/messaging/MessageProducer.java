/*
 * Sending side of messaging: accepts one message at a time.
 */
package com.jaltatia.util.messaging;

public interface MessageProducer
{
    public void send( Message message );
}
