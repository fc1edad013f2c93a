/*
 * Callback that receives each message delivered to it, marked as an EventListener.
 */
package com.jaltatia.util.messaging;

import java.util.EventListener;

public interface MessageListener
    extends EventListener
{
    public void onMessage( Message message );
}
