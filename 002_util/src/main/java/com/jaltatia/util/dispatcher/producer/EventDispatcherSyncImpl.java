/*
 * Synchronous counterpart of the asynchronous event dispatcher. It accepts only TypifiedEvent
 * events and producer EventListener listeners, throwing IllegalArgumentException otherwise, and
 * routes each delivery through the EventProcessor given at construction. NotificationProperties
 * creates one with itself as the processor.
 */
package com.jaltatia.util.dispatcher.producer;

import com.jaltatia.util.dispatcher.AbstractDispatcher;
import com.jaltatia.util.resource.BaseResource;

import java.util.EventObject;

/**
 *
 *	EventDispatcher synchronous implementation
 *
 */
public class EventDispatcherSyncImpl extends AbstractDispatcher implements EventDispatcher
	{
	/**
	 * Never null once construction completes, so dispatchEvent calls it without a check.
	 */
	private final EventProcessor m_processor;

	public EventDispatcherSyncImpl(EventProcessor processor, String name)
		{
		super(name);
		if(processor == null) throw new IllegalArgumentException(BaseResource.NULL_PARAMETER.format("processor"));
		m_processor = processor;
		}

	public void addListener(java.util.EventListener listener)
		{
		if(!(listener instanceof EventListener)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("listener"));
		super.addListener(listener);
		}

	public void removeListener(java.util.EventListener listener)
		{
		if(!(listener instanceof EventListener)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("listener"));
		super.removeListener(listener);
		}

	/**
	 * A null event also fails the instanceof test, so it is rejected here with
	 * IllegalArgumentException rather than reaching the superclass.
	 */
	public void submitEvent(EventObject evt)
		{
		// ensure that an TypifiedEvent has been submitted
		if(!(evt instanceof TypifiedEvent)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("evt"));
		super.submitEvent(evt);
		}

	public void submitEventSync(EventObject evt)
		{
		// ensure that an TypifiedEvent has been submitted
		if(!(evt instanceof TypifiedEvent)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("evt"));
		super.submitEventSync(evt);
		}

	/**
	 * The casts hold because listeners and events were type-checked on entry.
	 */
	protected void dispatchEvent(EventObject evt, java.util.EventListener listener)
		{
		m_processor.processEvent((TypifiedEvent)evt, (EventListener)listener);
		}
	}
