package com.jaltatia.util.dispatcher;

import com.jaltatia.util.concurrent.WorkItemQueueExecutor;

/**
 *
 *	DispatcherQueue: one worker thread taking the events of
 *	one or more asynchronous dispatchers in FIFO order
 *
 */
public class DispatcherQueue extends WorkItemQueueExecutor
	{
	public DispatcherQueue(String name, ThreadGroup threadGroup)
		{
		super(name, threadGroup);
		}
	}
