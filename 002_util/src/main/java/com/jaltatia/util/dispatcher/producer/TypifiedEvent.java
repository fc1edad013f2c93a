package com.jaltatia.util.dispatcher.producer;

import com.jaltatia.util.BasicEnum;

import java.util.EventObject;

/**
 *
 *	TypifiedEvent base class, to be extended by any datatype
 *	that can be dispatched by a dispatcher
 *
 */
public class TypifiedEvent extends EventObject
	{
	/**
	 * base class of event type enumeration, to be subclassed
	 * by any datatype that can own its enumeration of EventEnum objects
	 */
	public static class EventEnum extends BasicEnum
		{
		/**
		 * Protected so only subclasses can define event types; processors compare types by
		 * identity.
		 */
		protected EventEnum(int code, String name)
			{
			super(code, name);
			}
		}

	/**
	 * specific event enumeration
	 */
	private final EventEnum m_type;

	/**
	 * the object that owns the event
	 * used to factorize the form of the debug string
	 */
	private final Object m_owner;

	/**
	 * EventObject refuses a null source, so callers must supply one; type and owner are not
	 * checked.
	 */
	protected TypifiedEvent(EventEnum type, Object source, Object owner)
		{
		super(source);
		m_type = type;
		m_owner = owner;
		}

	public EventEnum getEventType()
		{
		return m_type;
		}

	protected Object getOwner()
		{
		return m_owner;
		}

	/**
	 *
	 * @return a simple string to trace the event type
     */
	public String toString()
		{
		StringBuffer strbufResult = new StringBuffer();
		strbufResult.append("[");
		strbufResult.append(getEventType()).append("(");
		strbufResult.append(")");
		strbufResult.append("]");
		return(strbufResult.toString());
		}

	/**
	 *
	 * @return a string to trace the characteristics of the event
	 */
	public String toDebugString()
		{
		// The owner and source are printed through their own toString.
		StringBuffer strbufResult = new StringBuffer();
		strbufResult.append("[");
		strbufResult.append(getEventType()).append("(");
		strbufResult.append("owner=").append(getOwner());
		strbufResult.append(",source=").append(getSource());
		strbufResult.append(")");
		strbufResult.append("]");
		return(strbufResult.toString());
		}
	}
