package com.jaltatia.util.dispatcher;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 *
 *	AbstractDispatcher: keeps the listeners and dispatches
 *	each event to them on the caller's thread
 *
 */
public abstract class AbstractDispatcher implements Dispatcher
	{
	private final String m_name;

	/* the listeners, copied on change so that a dispatch walks a stable list */
	private List m_listeners = new ArrayList();

	protected AbstractDispatcher(String name)
		{
		m_name = name;
		}

	public synchronized boolean hasListeners()
		{
		return !m_listeners.isEmpty();
		}

	public synchronized void addListener(EventListener listener)
		{
		if(m_listeners.contains(listener)) return;
		List listeners = new ArrayList(m_listeners);
		listeners.add(listener);
		m_listeners = listeners;
		}

	public synchronized void removeListener(EventListener listener)
		{
		List listeners = new ArrayList(m_listeners);
		listeners.remove(listener);
		m_listeners = listeners;
		}

	public void submitEvent(EventObject evt)
		{
		submitEventSync(evt);
		}

	public void submitEventSync(EventObject evt)
		{
		List listeners;
		synchronized(this)
			{
			listeners = m_listeners;
			}
		Iterator i = listeners.iterator();
		while(i.hasNext()) dispatchEvent(evt, (EventListener)i.next());
		}

	/**
	 * deliver the event to one listener
	 *
	 * @param evt the event
	 * @param listener the listener
	 */
	protected abstract void dispatchEvent(EventObject evt, EventListener listener);

	public String toString()
		{
		return m_name;
		}
	}
