package com.jaltatia.util.dispatcher.property;

import com.jaltatia.util.dispatcher.producer.EventDispatcher;
import com.jaltatia.util.dispatcher.producer.EventDispatcherSyncImpl;
import com.jaltatia.util.dispatcher.producer.EventListener;
import com.jaltatia.util.dispatcher.producer.EventProcessor;
import com.jaltatia.util.dispatcher.producer.TypifiedEvent;
import com.jaltatia.util.resource.BaseResource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 *	NotificationProperties class
 *
 */
public class NotificationProperties implements Map, EventProcessor
	{
	/* the object that owns these properties */
	private Object m_owner;

	/* the properties table */
	private final HashMap m_props;

	/* the event dispatcher to fire property changes */
	private final EventDispatcher m_eventDispatcher;

	/**
	 * The dispatcher name comes from the owner's class, e.g. owner java.lang.String gives
	 * "java.lang.String_NotificationProperties", and a null owner gives "_NotificationProperties".
	 */
	public NotificationProperties(Object owner)
		{
		m_owner=owner;
		m_props=new HashMap();
		m_eventDispatcher = new EventDispatcherSyncImpl
				(this, ((m_owner!=null)?(m_owner.getClass().getName()):"")+"_NotificationProperties");
		}

	/**
	 * Initial entries are copied without firing events, since no listener can be registered yet.
	 */
	public NotificationProperties(Object owner, Map props)
		{
		this(owner);
		merge(props,false);
		}

	public NotificationProperties()
		{
		this(null);
		}

	public Object getOwner()
		{
		return m_owner;
		}

	protected void setOwner(Object owner)
		{
		m_owner=owner;
		}

	protected Map getPropertyMap()
		{
		return(m_props);
		}

	/**
	 * Returns a Set view of the keys contained in this map.
	 *
	 * @return a Set view of the keys contained in this map.
	 */
	public Set keySet()
		{
		synchronized(this)
			{
			return m_props.keySet();
			}
		}

	/**
	 * Returns a Set view of the Entry objects contained in this map.
	 *
	 * @return a Set view of the Entry objects contained in this map.
	 */
	public Set entrySet()
		{
		synchronized(this)
			{
			return m_props.entrySet();
			}
		}

	/**
	 * Returns a Collection view of the values contained in the map. The
	 * collection supports <code>remove</code>, and thus affects the
	 * backing map.
	 *
	 * @return a collection view of the values contained in the map
	 */
	public Collection values()
		{
		synchronized(this)
			{
			return m_props.values();
			}
		}

	/**
	 * Returns the number of properties
	 *
	 * @return the number of properties
	 */
	public int size()
		{
		synchronized(this)
			{
			return m_props.size();
			}
		}

	/**
	 * Removes all mappings from this map (optional operation).
	 *
	 */
	public void clear()
		{
		synchronized(this)
			{
			m_props.clear();
			}
		}

	/**
	 * Returns <tt>true</tt> if this map contains no key-value mappings.
	 *
	 * @return <tt>true</tt> if this map contains no key-value mappings
	 */
	public boolean isEmpty()
		{
		synchronized(this)
			{
			return m_props.isEmpty();
			}
		}

	/**
	 * Compares this PropertyMap with the one specified as parameter
	 *
	 * @param o another map with which to compare
	 * @return <tt>true</tt> if this map equals the other
	 */
	public boolean equals(Object o)
		{
		if(o == this)
			{
			return true;
			}
		// Any Map with the same entries is equal, and hashCode comes from the same table, keeping
		// the Map contract.
		if(o instanceof Map)
			{
			synchronized(this)
				{
				return m_props.equals(o);
				}
			}
		else return false;
		}

	/**
	 * Returns the hash code value for this PropertyMap
	 *
	 * @return the hash code value for this map
	 */
	public int hashCode()
		{
		synchronized(this)
			{
			return m_props.hashCode();
			}
		}

	/**
	 * Returns true if this map contains a mapping for the specified
	 * key.
	 *
	 * @param key key whose presence in this map is to be tested
	 * @return <tt>true</tt> if this map contains a mapping for the specified key.
	 */
	public boolean containsKey(Object key)
		{
		// Only String keys are allowed; a null key fails the instanceof test and raises
		// IllegalArgumentException, not NullPointerException.
		if(!(key instanceof String))throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("key"));
		synchronized(this)
			{
			return m_props.containsKey(key);
			}
		}

	/**
	 * Returns <tt>true</tt> if this map maps one or more keys to the specified value.
	 *
	 * @param value value whose presence in this map is to be tested
	 * @return <tt>true</tt> if this map maps one or more keys to the specified value
	 */
	public boolean containsValue(Object value)
		{
		synchronized(this)
			{
			return m_props.containsValue(value);
			}
		}

	/**
	 * Returns the value to which this map maps the specified key.
	 *
	 * @param key key whose associated value is to be returned
	 * @return the value to which this map maps the specified key, or null if the map contained no mapping for this key
	 */
	public Object get(Object key)
		{
		if(!(key instanceof String)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("key"));
		return getProperty((String)key);
		}

	public Object get(Object key, Object defaultValue)
		{
		if(!(key instanceof String)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("key"));
		return getProperty((String)key, defaultValue);
		}

	/**
	 * Removes the mapping for this key from this map if it is present.
	 *
	 * @param key key whose mapping is to be removed from the map
	 * @return previous value associated with specified key, or null if there was no mapping for key
	 */
	public Object remove(Object key)
		{
		if(!(key instanceof String)) throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("key"));
		return removeProperty((String)key);
		}

	/**
	 * Associates the specified value with the specified key in this map
	 *
	 * @param key key with which the specified value is to be associated.
	 * @param value value to be associated with the specified key.
	 * @return previous value associated with specified key, or null if there was no mapping for key
	 */
	public Object put(Object key, Object value)
		{
		if(!(key instanceof String))throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("key"));
		return setProperty((String)key, value);
		}

	/**
	 * Copies all of the mappings from the specified map to this map.
	 *
	 * @param t mappings to be stored in this map.
	 */
	public void putAll(Map t)
		{
		// Unlike the constructor path, every copied entry fires an added or changed event.
		merge(t, true);
		}

	/**
	 * remove the property identified via its key
	 * @param key String
     * @return Object
     */
	public synchronized Object removeProperty(String key)
		{
		// A key stored with a null value is removed without an event, because null is read as "not
		// present".
		if(key==null) throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));
    	Object value = m_props.remove(key);
        if(value!=null)notifyRemoved(key, value);
        return(value);
		}

	/**
	 * set the property
	 *
     * @param key String
     * @param val Object
     * @return Object
     */
	public synchronized Object setProperty(String key, Object val)
		{
		if(key==null) throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));
		// A key present with a null value counts as absent, so overwriting it fires an added event
		// instead of a changed one.
		Object previousVal = m_props.get(key);
        if(previousVal!=null)
        	{
        	m_props.put(key, val);
        	notifyChanged(key, val, previousVal);
        	}
        else
        	{
        	m_props.put(key, val);
        	notifyAdded(key, val);
        	}
        // Events are submitted while this object's lock is held.
        return(previousVal);
		}


    /**
	 * get the property
     * @param key String
     * @return Object
     */
	public synchronized Object getProperty(String key)
		{
		if(key==null) throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));
        return(m_props.get(key));
		}

	/**
	 * get the property
	 *
     * @param key String
     * @param defaultValue Object
     * @return Object
     */
	public synchronized Object getProperty(String key, Object defaultValue)
		{
		if(key==null) throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));
		Object value = m_props.get(key);
        // A stored null is indistinguishable from a missing key, so both return the default.
        if(value!=null)return(value);
		else return(defaultValue);
		}

   	/**
	 * Merge the properties
	 *
	 * @param props Map
	 */
	protected void merge(Map props, boolean notifyListeners)
		{
		// The source is copied under its own lock, so that lock is not held while this object's
		// lock is taken.
		if(props==null) throw new NullPointerException(BaseResource.NULL_PARAMETER.format("props"));
		Map alienMap;
		synchronized(props)
			{
			alienMap=new HashMap(props);
			}
		synchronized(this)
			{
	        // Keys are checked one at a time; a non-String key throws after earlier entries have
	        // already been applied.
	        Iterator i=alienMap.entrySet().iterator();
	        while(i.hasNext())
	        	{
	        	Map.Entry e=(Map.Entry)(i.next());
	        	if(!(e.getKey() instanceof String))
	        		throw new IllegalArgumentException(BaseResource.WRONG_DATATYPE.format("key"));
	        	// setProperty is synchronized on this too; the lock is reentrant, so the call does
	        	// not block.
	        	if(notifyListeners) setProperty((String)(e.getKey()),e.getValue());
	        	else m_props.put(e.getKey(),e.getValue());
	        	}
			}
		}

	/**
	 * process an TypifiedEvent
	 *
	 * @param evt the TypifiedEvent
	 * @param listener the corresponding listener
	 */
	public void processEvent(TypifiedEvent evt, EventListener listener)
		{
		// Only PropertyListener and PropertyEvent are expected here; anything else raises
		// ClassCastException.
		PropertyListener propertyListener=(PropertyListener)listener;
		PropertyEvent propertyEvt=(PropertyEvent)evt;
		// Types are compared by identity against the three constants; any other type is ignored.
		if(propertyEvt.getEventType()==PropertyEvent.PROPERTY_ADDED)
			{
			propertyListener.onPropertyAdded(
					propertyEvt.getPropertyKey(),
					propertyEvt.getPropertyValue());
			}
		else if(propertyEvt.getEventType()==PropertyEvent.PROPERTY_CHANGED)
			{
			propertyListener.onPropertyChanged(
					propertyEvt.getPropertyKey(),
					propertyEvt.getPropertyValue(),
					propertyEvt.getPropertyOldValue());
			}
		else if(propertyEvt.getEventType()==PropertyEvent.PROPERTY_REMOVED)
			{
			propertyListener.onPropertyRemoved(
					propertyEvt.getPropertyKey(),
					propertyEvt.getPropertyValue());
			}
		}

	/**
	 * Sends a PropertyListener notifyAdded
	 *
	 * @param key the key of the added property
	 * @param val the value of the added property
	 */
	private void notifyAdded(String key, Object val)
		{
		// The event is only built when someone is listening, which saves the allocation otherwise.
		if(m_eventDispatcher.hasListeners())
			{
			// The owner is passed as source; PropertyEvent falls back to this map when the owner
			// is null.
			PropertyEvent evt = new PropertyEvent(PropertyEvent.PROPERTY_ADDED,m_owner,this,key,val,null);
			m_eventDispatcher.submitEvent(evt);
			}
		}

	/**
	 * Sends a PropertyListener notifyChanged
	 *
	 * @param key the key of the changed property
	 * @param val the value of the changed property
	 * @param oldVal the old value of the changed property
	 */
	private void notifyChanged(String key, Object val, Object oldVal)
		{
		if(m_eventDispatcher.hasListeners())
			{
			PropertyEvent evt = new PropertyEvent(PropertyEvent.PROPERTY_CHANGED,m_owner,this,key,val,oldVal);
			m_eventDispatcher.submitEvent(evt);
			}
		}

	/**
	 * Sends a PropertyListener notifyRemoved
	 *
	 * @param key the key of the removed property
	 * @param val the value of the removed property
	 */
	private void notifyRemoved(String key, Object val)
		{
		if(m_eventDispatcher.hasListeners())
			{
			// The removed value travels as the new value, and the old value is null.
			PropertyEvent evt = new PropertyEvent(PropertyEvent.PROPERTY_REMOVED,m_owner,this,key,val,null);
			m_eventDispatcher.submitEvent(evt);
			}
		}

	/**
	 * Allow any PropertyListener to register
	 *
	 * @param listener its PropertyListener ref
	 */
	public void addListener(PropertyListener listener)
		{
		// The dispatcher accepts it because PropertyListener extends the producer EventListener.
		m_eventDispatcher.addListener(listener);
		}

	/**
	 * Allow any PropertyListener to unregister
	 *
	 * @param listener its PropertyListener ref
	 */
	public void removeListener(PropertyListener listener)
		{
		m_eventDispatcher.removeListener(listener);
		}
	}
