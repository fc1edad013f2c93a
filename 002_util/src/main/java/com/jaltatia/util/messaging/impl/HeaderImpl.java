/*
 * Holds a message's source and destination, each wrapped in a DestinationImpl, plus a timestamp
 * that starts at construction time and can be replaced. Two headers are equal when their source
 * and destination match, and hashCode uses the same two fields. The static save and restore pair
 * converts a header to a small Map keyed "source", "dest" and "time" and back. restore also
 * accepts a String, which ObjectIO.decode turns into that Map.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.io.ObjectIO;
import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.Message;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements Message.Header interface.
 *
 */
public class HeaderImpl implements Message.Header, Serializable
{

    private final Destination _source;
    private final Destination _dest;
    private Date _time;

    public HeaderImpl (Object src,
                       Object dest)
    {
        // Both ends are required, and the checks run before wrapping so that a missing end fails
        // with a named NullPointerException.
        if (src == null) throw new NullPointerException ("source");
        if (dest == null) throw new NullPointerException ("destination");

        _source = new DestinationImpl (src);
        _dest = new DestinationImpl (dest);
        _time = new Date ();
    }
    
    public HeaderImpl (final Message.Header header)
    {
        this (header.getSource (), header.getDestination ());
        // Overwrites the fresh timestamp set by the delegating constructor, so the copy keeps the
        // original header's time instead of the moment of copying.
        setTime (header.getTime ());
    }

    public Destination getSource ()
    {
        return _source;
    }

    public Destination getDestination ()
    {
        return _dest;
    }

    public Date getTime ()
    {
        return _time;
    }

    protected void setTime (Date timeObj)
    {
        _time = timeObj;
    }

    protected void setTime (long time)
    {
        setTime (new Date (time));
    }

    public boolean equals (Object obj)
    {
        if (obj == this) return true;
        if (obj instanceof Message.Header)
        {
            // The time is not compared, so headers that differ only in timestamp are equal;
            // hashCode likewise XORs only the source and destination.
            return (_source.equals (((Message.Header) obj).getSource ()) &&
                    _dest.equals (((Message.Header) obj).getDestination ()));
        }
        return false;
    }

    public int hashCode ()
    {
        return _source.hashCode () ^ _dest.hashCode ();
    }

    public String toString ()
    {
        StringBuffer result = new StringBuffer ();
        result.append ("[");
        result.append ("src=").append (getSource ());
        result.append (",dest=").append (getDestination ());
        result.append (",time=").append (ObjectIO.formatISO8601 (getTime ()));
        result.append ("]");
        return result.toString ();
    }
    
    private static Map saveToMap (Message.Header header)
    {
        if (header == null) throw new NullPointerException ("header");

        Map destMap = new HashMap (3);
        // The null checks cover other Header implementations; a missing end is left out of the map
        // rather than stored as null.
        if (header.getSource () != null)
            destMap.put ("source", header.getSource ().getName ());
        if (header.getDestination () != null)
            destMap.put ("dest", header.getDestination ().getName ());
        destMap.put ("time", header.getTime ());
        
        return destMap;
    }
    
    public static Object save (Message.Header header) throws IOException
    {
        return saveToMap (header);
    }
    
    private static Message.Header restoreFromMap (Map srcMap)
    {
        if (srcMap == null) throw new NullPointerException ("srcMap");
        
        // The values are the saved names; a map lacking either key passes null to the constructor,
        // which throws NullPointerException.
        Object source = srcMap.get ("source");
        Object destination = srcMap.get ("dest");
        
        HeaderImpl header = new HeaderImpl (source, destination);
        
        // A missing "time" entry leaves the restored time null, and a value that is not a Date
        // throws ClassCastException.
        Date time = (Date) srcMap.get ("time");
        header.setTime (time);
        
        return header;
    }
    
    public static Message.Header restore (Object obj)  throws IOException
    {
        if (obj == null) throw new NullPointerException ("obj");
        
        Map srcMap = null;
        // Any other type is rejected; a decoded String whose result is not a Map fails the cast
        // with ClassCastException.
        if (obj instanceof String)
            srcMap = (Map) ObjectIO.decode ((String) obj, (byte) 'M');
        else if (obj instanceof Map)
            srcMap = (Map) obj;
        else
            throw new IllegalArgumentException ("Object type is not supported: " + obj.getClass ().getName ());

        return restoreFromMap (srcMap);
    }

}
