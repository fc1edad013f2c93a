package com.jaltatia.util.dispatcher.producer;

import com.jaltatia.util.dispatcher.Dispatcher;

/**
 *
 *	EventDispatcher interface
 *
 */
public interface EventDispatcher extends Dispatcher
	{
    // should be empty!
	}
