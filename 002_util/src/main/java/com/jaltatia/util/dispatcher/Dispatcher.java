package com.jaltatia.util.dispatcher;

import java.util.EventListener;
import java.util.EventObject;

/**
 *
 *	Dispatcher interface
 *	fires events to its registered listeners
 *
 */
public interface Dispatcher
	{
	public boolean hasListeners();

	/**
	 * dispatch the event (asynchronously where the dispatcher allows it)
	 *
	 * @param evt the event
	 */
	public void submitEvent(EventObject evt);

	/**
	 * dispatch the event to every listener on the caller's thread
	 *
	 * @param evt the event
	 */
	public void submitEventSync(EventObject evt);

	public void addListener(EventListener listener);

	public void removeListener(EventListener listener);
	}
