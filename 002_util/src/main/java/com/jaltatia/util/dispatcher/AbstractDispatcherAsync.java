package com.jaltatia.util.dispatcher;

import com.jaltatia.util.resource.BaseResource;

import java.util.EventObject;

/**
 *
 *	AbstractDispatcherAsync: submitEvent queues the event on a DispatcherQueue,
 *	whose worker thread dispatches it to the listeners
 *
 */
public abstract class AbstractDispatcherAsync extends AbstractDispatcher
	{
	private final DispatcherQueue m_queue;

	/**
	 * @param name the dispatcher name
	 * @param threadGroup the group of the worker thread of its own queue
	 */
	protected AbstractDispatcherAsync(String name, ThreadGroup threadGroup)
		{
		this(name, new DispatcherQueue(name, threadGroup));
		}

	/**
	 * @param name the dispatcher name
	 * @param dispatcherQueue a queue shared with other dispatchers
	 */
	protected AbstractDispatcherAsync(String name, DispatcherQueue dispatcherQueue)
		{
		super(name);
		m_queue = dispatcherQueue;
		}

	public void submitEvent(final EventObject evt)
		{
		try
			{
			m_queue.enqueue(new Runnable()
				{
				public void run()
					{
					AbstractDispatcherAsync.super.submitEventSync(evt);
					}
				});
			}
		catch(InterruptedException e)
			{
			throw new IllegalStateException(BaseResource.INVALID_STATE.format(m_queue.getName()));
			}
		}
	}
