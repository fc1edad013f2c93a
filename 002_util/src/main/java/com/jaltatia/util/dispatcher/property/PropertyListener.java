/*
 * Receives the three notifications that NotificationProperties.processEvent routes by event type:
 * additions, replacements with their previous value, and removals.
 */
package com.jaltatia.util.dispatcher.property;

import com.jaltatia.util.dispatcher.producer.EventListener;

/**
 * PropertyListener interface
 * defined as an EventListener
 */
public interface PropertyListener extends EventListener
	{
	public void onPropertyAdded(String key, Object value);

	public void onPropertyChanged(String key, Object value, Object oldValue);

	public void onPropertyRemoved(String key, Object value);
	}
