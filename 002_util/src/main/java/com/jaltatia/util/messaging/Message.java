/*
 * Defines the unit passed between destinations: a typed, named and identified message with a
 * header of source, destination and time, keyed properties, a body and a compression flag,
 * together with the extensible Type enumeration used to classify it.
 */
package com.jaltatia.util.messaging;

import com.jaltatia.util.BasicEnum;
import com.jaltatia.util.ContextInfoContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface Message
    extends ContextInfoContainer
{
    public Type getType();

    public String getId();
    public String getName();

    public Header getHeader();
    public void setHeader( Header header );

    public Object getSource();
    public Object getDestination();
    public Date   getTime();

    public Object getProperty( final String key );

    public void setProperty( final String key,
                             final Object value );

    public Object getBody();
    public void setBody( Object body );

    public boolean getCompression();
    public void setCompression( boolean enabled );     

    /**
     * Addressing and timing data that can be replaced as a whole through setHeader.
     */
    public static interface Header
    {
        public Destination getSource();
        public Destination getDestination();
        public Date        getTime();
    }

    static public class Type
        extends BasicEnum
    {
        /**
         * Must stay declared before the constants below, because static initializers run in text
         * order and each Type constructor appends to this list.
         */
        private static final List _array = new ArrayList();

        /**
         * Looks up a type by code; codes equal list positions, so GENERIC is 0 and DATA_REFRESH is
         * 7, and a code with no entry throws IndexOutOfBoundsException.
         */
        static public Type get( int id )
        {
            return (Type)_array.get( id );
        }

        /**
         * Each new Type takes the next free index as its code, so constants a subclass creates
         * later get 8, 9 and so on, in class initialization order.
         */
        protected Type( final String name )
        {
            super( _array.size(),
                   name );

            _array.add( this );
        }

        static public final Type GENERIC        = new Type( "GENERIC" );
        static public final Type COMPOUND       = new Type( "COMPOUND" );

        static public final Type STATUS         = new Type( "STATUS" );
        static public final Type PING           = new Type( "PING" );

        static public final Type DATA_ADD       = new Type( "DATA_ADD" );
        static public final Type DATA_CHANGE    = new Type( "DATA_CHANGE" );
        static public final Type DATA_REMOVE    = new Type( "DATA_REMOVE" );
        static public final Type DATA_REFRESH   = new Type( "DATA_REFRESH" );
    }
}
