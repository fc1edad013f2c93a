package com.jaltatia.util.dispatcher.producer;

/**
 *
 *	EventListener interface
 *
 */
public interface EventListener extends java.util.EventListener
	{
    //empty!
	}
