/*
 * A destination identified only by its name string.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.messaging.Destination;

import java.io.Serializable;

/**
 * Implements Destination interface; a destination is known by its name.
 *
 */
public class DestinationImpl implements Destination, Serializable
{

    private final String _name;

    public DestinationImpl (Object name)
    {
        // Taking another Destination's name makes the copy equal to it below. Any other object
        // gives its toString, and a null name throws NullPointerException.
        _name = (name instanceof Destination) ?
            ((Destination) name).getName () : name.toString ();
    }

    public String getName ()
    {
        return _name;
    }

    public boolean equals (Object obj)
    {
        if (obj == this) return true;
        // Equal to any Destination with the same name, whatever its class; hashCode also uses the
        // name, so equal objects hash alike.
        if (obj instanceof Destination)
            return _name.equals (((Destination) obj).getName ());
        return false;
    }

    public int hashCode ()
    {
        return _name.hashCode ();
    }

    public String toString ()
    {
        return _name;
    }

}
