/*
 * Callback contract through which one input object at a time is handed to a listener.
 */
package com.jaltatia.util.messaging.impl.io;

public interface InputListener
{
	void onInput(Object data);
}
