/*
 * Accepts a message only when, for every configured name, the message's property equals the
 * configured String value. A missing property never matches, and an empty filter accepts any
 * non-null message. Because the stored values are Strings, a property holding a non-String value
 * such as Integer 5 is rejected against "5".
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a compositive message property filter.
 *
 */
public class MessagePropertyFilter implements MessageFilter
{

    private final Map _properties = new HashMap ();

    public void addFilterProperty (String name,
                                   String value)
    {
        if (name == null) throw new NullPointerException ("name");
        if (value != null)
            _properties.put (name, value);
        else
            _properties.remove (name);
    }


    public void removeFilterProperty (String name)
    {
        if (name != null)
            _properties.remove (name);
    }

    public boolean onFilter (Message message)
    {
        if (message == null) return false;
        
        Iterator it = _properties.entrySet ().iterator ();
        while (it.hasNext ())
        {
            Map.Entry entry = (Map.Entry) it.next ();
            if (!entry.getValue ().equals (message.getProperty ((String) entry.getKey ())))
                return false;
        }
        
        return true;
    }

}
