package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;
import com.jaltatia.util.messaging.MessageListener;

/**
 * Defines an interface for classes dispatching message events to
 * registered listeners.
 *
 */
public interface MessageDispatcher
{

    /**
     * Dispatch a message to the registered listeners.
     * 
     * @param message -- Message to be dispatched
     */
    public void dispatch (Message message);
    
    /**
     *  Add a general purpose message listener
     *
     * @param listener to be added
     */
    void addListener (MessageListener listener);

    /**
     *  Add a general purpose message listener
     *
     * @param listener to be added
     * @param filter applied to messages before they reach the listener
     */
    void addListener (MessageListener listener,
                      MessageFilter filter);

    /**
     * Remove a general purpose message listener
     *
     * @param listener to be removed
     */
    void removeListener (MessageListener listener);

}
