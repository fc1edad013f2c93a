/*
 * Carries one property change from NotificationProperties: the event type, the key, the new or
 * removed value and, for changes, the previous value. The NotificationProperties instance is kept
 * as the owner, so getProperties can hand it back to listeners.
 */
package com.jaltatia.util.dispatcher.property;

import com.jaltatia.util.dispatcher.producer.TypifiedEvent;

/**
 *
 *	PropertyEvent class, defined as an Event to be firable
 *
 */
public class PropertyEvent extends TypifiedEvent
	{
	/**
	 * tagged static class
	 */
	public static class PropertyEventEnum extends EventEnum
		{
		/**
		 * The private constructor limits the types to the three constants below, and those are
		 * exactly the added, changed and removed branches that processEvent handles.
		 */
		private PropertyEventEnum(int code, String name)
			{
			super(code, name);
			}
		}

	public static final PropertyEventEnum PROPERTY_ADDED=new PropertyEventEnum(0,"PROPERTY_ADDED");
	public static final PropertyEventEnum PROPERTY_CHANGED=new PropertyEventEnum(1,"PROPERTY_CHANGED");
	public static final PropertyEventEnum PROPERTY_REMOVED=new PropertyEventEnum(2,"PROPERTY_REMOVED");

	/**
	 * the updated property key
	 */
	private final String m_propertyKey;

	/**
	 * the new property value
	 */
	private Object m_propertyValue;

	/**
	 * the old property value
	 */
	private Object m_propertyOldValue;

	protected PropertyEvent(PropertyEventEnum type, Object source, NotificationProperties ownerProperties,
                            String propertyKey, Object propertyValue, Object propertyOldValue)
		{
		// EventObject rejects a null source, so a NotificationProperties built without an owner
		// uses itself as the source.
		super(type, (source!=null)?source:ownerProperties, ownerProperties);
		m_propertyKey = propertyKey;
		m_propertyValue = propertyValue;
		m_propertyOldValue = propertyOldValue;
		}

	public NotificationProperties getProperties()
		{
		return((NotificationProperties)getOwner());
		}

	public String getPropertyKey()
		{
		return m_propertyKey;
		}

	public Object getPropertyValue()
		{
		return m_propertyValue;
		}

	public Object getPropertyOldValue()
		{
		return m_propertyOldValue;
		}
	}
