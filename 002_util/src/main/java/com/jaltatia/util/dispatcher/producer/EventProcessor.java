package com.jaltatia.util.dispatcher.producer;

/**
 *
 *	EventProcessor interface
 *	to be implemented by the owner of an event dispatcher
 *	and responsible for sending the event to its listeners
 *
 */
public interface EventProcessor
	{
	/**
	 * process an TypifiedEvent
	 * ensure the event type belongs to the interface supported
	 * by the current listener (corresponding to a double switch)
	 *
	 * @param evt the TypifiedEvent
	 * @param listener the corresponding listener
     */
	public void processEvent(TypifiedEvent evt, EventListener listener);
	}
