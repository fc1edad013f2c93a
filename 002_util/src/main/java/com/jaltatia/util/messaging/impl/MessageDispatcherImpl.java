/*
 * Delivers each message to every registered listener, applying that listener's filter when one was
 * given. Each registration change bumps a version counter under the lock. getListeners rebuilds a
 * snapshot copy only when that counter differs from the snapshot's, so dispatch iterates an
 * unchanging map outside the lock and listeners may register or unregister during delivery.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;
import com.jaltatia.util.messaging.MessageListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Dispatches messages to registered listeners, optionally passing them
 * through a per-listener filter first.
 *
 */
public class MessageDispatcherImpl implements MessageDispatcher
{

    /**
     * Registered listeners mapped to their filters.
     */
    private final Map _listeners;
    private long _listenersId;
    private Map _rListeners;
    private long _rListenersId;

    private final Log _logger;

    public MessageDispatcherImpl (Log logger)
    {
        _listeners = new HashMap ();
        _listenersId = 0;
        _rListeners = new HashMap ();
        _rListenersId = 0;
        
        _logger = logger;
    }
    
    public void addListener (MessageListener listener)
    {
        addListener (listener, null);
    }
    
    public synchronized void addListener (MessageListener listener, 
                                          MessageFilter filter)
    {
        // The map is keyed by listener, so adding the same listener again replaces its filter
        // rather than delivering twice; a null filter means unconditional delivery.
        _listeners.put (listener, filter);
        _listenersId++;
    }
    
    public synchronized void removeListener (MessageListener listener)
    {
        _listeners.remove (listener);
        _listenersId++;
    }

    protected synchronized Map getListeners ()
    {
        if (_rListenersId != _listenersId)
        {
            // A fresh map is built rather than clearing the old one, because a dispatch already
            // iterating the previous snapshot must not see it change.
            _rListeners = new HashMap (_listeners);
            _rListenersId = _listenersId;
        }
        return _rListeners;
    }
    
    public synchronized void clear ()
    {
        _listeners.clear ();
        _listenersId = 0;
        _rListeners = new HashMap ();
        _rListenersId = 0;
    }

    public void dispatch (Message message)
    {
        Map listeners = getListeners ();

        for (Iterator it = listeners.entrySet ().iterator (); it.hasNext (); )
        {
            Map.Entry entry = (Map.Entry) it.next ();
            MessageListener listener = (MessageListener) entry.getKey (); 
            // Failures from a filter or a listener are caught per entry and passed to
            // handleThrowable, so one throwing listener does not stop delivery to the rest.
            try
            {
                if (entry.getValue () != null)
                {
                    MessageFilter filter = (MessageFilter) entry.getValue ();
                    if (filter.onFilter (message)) 
                        listener.onMessage (message);
                } else listener.onMessage (message);
            }
            catch (Throwable th)
            {
                handleThrowable (th);
            }
        }
    }

    protected void handleThrowable (Throwable th)
    {
        if (getLogger ().isErrorEnabled ()) 
            getLogger ().error ("Cought Unhandled Exception", th);
    }

    private Log getLogger ()
    {
        return _logger;
    }

}
