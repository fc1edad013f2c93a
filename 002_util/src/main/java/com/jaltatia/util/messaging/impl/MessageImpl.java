/*
 * Represents a message with a type, id, name, current header, a newest-first list of earlier
 * headers, Serializable properties, a body and optional context info, and converts it to and from
 * a nested Map form. save writes each part under fixed keys, turning headers into HeaderImpl maps
 * and, for COMPOUND messages, turning child messages into maps recursively; restore reverses this
 * and rebuilds a MessageImpl. Java serialization is also supported: the type is transient and
 * readObject rebuilds it from its stored int code. The _headers list doubles as the lock for the
 * current header, and the properties map is its own lock.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.RandomGUID;
import com.jaltatia.util.messaging.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements default Message interface, provides message serialization
 * and utility methods to be used across all Message classes.
 * <p>
 * Internally message consists of type, id, name, properties, and payload. Message type
 * defines type family a Message apparatel to. Message id uniquelly indentifies message
 * instance. Message name defines message specification including message
 * methods and type of attributes. A property list and a payload represent attributes.
 * <p>
 * Event Notification Support
 * ==========================
 * The message holds weak references to a failure listener and a success listener,
 * so that registering them does not extend the lifetime of the listeners.
 *
 */
public class MessageImpl extends EventObject implements Message, Serializable
{

    private transient Type _type;
    private final int _typeId;
    
    private final String _id;
    private final String _name;
    private Header _header;
    /**
     * Earlier headers, newest at index 0; this list is also the monitor that guards _header.
     */
    private final List _headers;
    private final Map _properties;
    
    private Object _body;
    private Object _contextInfo;
    
    /** Compression indication. */
    private transient boolean _compression;
    
    /** Event Notification Support */
    private transient WeakReference _failureListener;
    private transient WeakReference _successListener;
    
    /**
     * header must be non-null: super(header.getSource()) runs before any check, and EventObject
     * rejects a null source with IllegalArgumentException.
     */
    protected MessageImpl (Type type,
                           String id,
                           String name,
                           Header header,
                           Object body)
    {
        super (header.getSource ());
        if (type == null) throw new NullPointerException ("type");
        _type = type;
        // The int code is kept because _type is transient; readObject maps it back with Type.get.
        _typeId = _type.intValue ();

        if (id == null) throw new NullPointerException ("id");
        _id = id;
        if (name == null) throw new NullPointerException ("name");
        _name = name;
        
        _header = header;
        _headers = new ArrayList ();
        _properties = new HashMap ();
        
        _body = body;
        _contextInfo = null;
        
        _compression = false;
    
        _failureListener = null;
        _successListener = null;
    }
    
    public MessageImpl (Type type,
                        String name,
                        Header header,
                        Object body)
    {
        // Each message built this way gets a fresh id from RandomGUID, and the id is the only
        // value that equals and hashCode use.
        this (type, new RandomGUID ().toString (), name, header, body);    
    }

    public MessageImpl (Type type,
                        String name,
                        Object src,
                        Object dest,
                        Object body)
    {
        this (type, name, new HeaderImpl (src, dest), body);
    }

    public MessageImpl (String name,
                        Object src,
                        Object dest,
                        Object body)
    {
        this (Type.GENERIC, name, new HeaderImpl (src, dest), body);
    }

    public Type getType ()
    {
        return _type;
    }
    
    public String getId ()
    {
        return _id;
    }

    public String getName ()
    {
        return _name;
    }

    public Header getHeader ()
    {
        synchronized (_headers)
        {
            return _header;
        }
    }

    public void setHeader (Header header)
    {
        synchronized (_headers)
        {
            // The replaced header is pushed to the front before reassignment, so the list stays
            // newest first; for example, a message created with header A, then given setHeader(B)
            // and setHeader(C), holds [B, A].
            _headers.add (0, _header);
            _header = header;
        
            // Keeps EventObject's protected source field in step with the new header.
            source = _header.getSource ();
        }
    }
    
    public void setHeader (Object src,
                           Object dest)                            
    {
        setHeader (new HeaderImpl (src, dest));
    }
    
    /**
     * Returns the live list; callers that iterate it, as save does, must synchronize on it.
     */
    protected List getHeaders ()
    {
        return _headers;
    }
    
    public Object getProperty (String name)
    {
        synchronized (_properties)
        {
            return _properties.get (name);
        }
    }

    public void setProperty (String name,
                             Object value)
    {
        if (name == null) throw new NullPointerException ("name");

        synchronized (_properties)
        {
            // A null value removes the property, so a null is never stored.
            if (value != null)
            {
                if (!(value instanceof Serializable))
                    throw new IllegalArgumentException 
                            ("property value must be a Serializable object");
                _properties.put (name, value);
            } else _properties.remove (name);
        }
    }
    
    /**
     * Returns the live map; save copies it while holding its lock.
     */
    protected Map getProperties ()
    {
        return _properties;
    }
    
    public Object getBody ()
    {
        return _body;
    }

    public void setBody (Object body)
    {
        _body = body;
    }

    /**
     * Answers from the header rather than from EventObject's source field, which is transient in
     * EventObject and so is not restored by Java deserialization.
     */
    public Object getSource ()
    {
        return getHeader ().getSource ();
    }
    
    public Object getDestination ()
    {
        return getHeader ().getDestination ();
    }
    
    public Date getTime ()
    {
        return getHeader ().getTime ();
    }

    public Object getContextInfo ()
    {
        return _contextInfo;
    }

    public void setContextInfo (Object contextInfo)
    {
        // Null is accepted and clears the context; any other value must be Serializable.
        if (!(contextInfo instanceof Serializable) &&
            contextInfo != null)
            throw new IllegalArgumentException ("contextInfo must be a Serializable object");
        _contextInfo = contextInfo;
    }
    
    public boolean getCompression ()
    {
        return _compression;
    }

    public void setCompression (boolean compressionFlag)
    {
        // The flag is transient, so a Java-deserialized message always reads false here.
        _compression = compressionFlag;
    }

    /** Event Notification Support */
    public EventListener getFailureListener ()
    {
        return (_failureListener != null) ? 
            (EventListener) _failureListener.get () : null;
    }

    public void setFailureListener (EventListener failureListener)
    {
        // The listener is held weakly, so getFailureListener may return null once the listener is
        // otherwise unreachable and collected; the success listener behaves the same way.
        _failureListener = (failureListener != null) ?
            new WeakReference (failureListener) : null;
    }

    public EventListener getSuccessListener ()
    {
        return (_successListener != null) ?
            (EventListener) _successListener.get () : null;
    }

    public void setSuccessListener (EventListener successListener)
    {
        _successListener = (successListener != null) ? 
            new WeakReference (successListener) : null;
    }

    public boolean equals (Object obj)
    {
        if (obj == this) return true;
        // Identity is the id alone: two messages with the same id are equal whatever their
        // headers, properties or body.
        if (obj instanceof Message)
            return getId ().equals (((Message) obj).getId ());
        else return false;
    }
    
    public int hashCode ()
    {
        return getId ().hashCode ();
    }

    public String toString ()
    {
        StringBuffer result = new StringBuffer ();
        result.append ("[");
        result.append (getName ()).append ("(");
        result.append ("{").append (getId ()).append ("}");
        result.append (",").append (getType ().toString ());
        result.append (",header=").append (getHeader ());
        if (getContextInfo () != null)
            result.append (",context={").append (getContextInfo ()).append ("}");
        result.append (")");
        result.append ("]");

        return result.toString ();
    }

    /**
     * These keys name the entries of the Map form; save writes them and restore reads them, so the
     * two must agree.
     */
    private static String MSG_TYPE = "msg-type";
    private static String MSG_ID = "msg-id";
    private static String MSG_NAME = "msg-name";

    private static String MSG_HEADER = "msg-header";
    private static String MSG_HEADERS = "msg-headers";

    private static String MSG_PROPERTIES = "msg-props";
    
    private static String MSG_CONTEXT = "msg-context";
    private static String MSG_BODY = "msg-body";
    
    public static Object save (Message message) throws IOException
    {
        // A null message saves as null, and restore maps null back to null.
        if (message == null) return null;
        
        Map destMap = new HashMap ();
        
        // Create a Tagged Message 
        //
        destMap.put (MSG_TYPE, new Integer (message.getType ().intValue ()));
        // The type itself was stored just above as its Integer code, which restore passes to
        // Type.get.
        destMap.put (MSG_ID, message.getId ());
        destMap.put (MSG_NAME, message.getName ());
        
        // Add the current Message Header
        //
        destMap.put (MSG_HEADER, HeaderImpl.save (message.getHeader ()));
        
        // Add a list of headers from previous hops
        //
        if (message instanceof MessageImpl)
        {
            // Earlier headers and properties are only reachable on MessageImpl, so other Message
            // implementations are saved without them; both entries are omitted when empty.
            synchronized (((MessageImpl) message).getHeaders ())
            {
                if (!((MessageImpl) message).getHeaders ().isEmpty ())
                {
                    List msgHeaders = new ArrayList (((MessageImpl) message).getHeaders ().size ());
                    for (Iterator it = ((MessageImpl) message).getHeaders ().iterator (); it.hasNext (); )
                        msgHeaders.add (HeaderImpl.save ((Header) it.next ()));
                    destMap.put (MSG_HEADERS, msgHeaders);
                }
            }
            
            synchronized (((MessageImpl) message).getProperties ())
            {
                if (!((MessageImpl) message).getProperties ().isEmpty ())
                    destMap.put (MSG_PROPERTIES, new HashMap (((MessageImpl) message).getProperties ()));
            }
        }
        
        // Add context object for advanced usage scenarios
        //
        if (message.getContextInfo () != null)
            destMap.put (MSG_CONTEXT, message.getContextInfo ().toString ());
        
        // Only the context's toString was kept above, so restore yields a String context whatever
        // type was set.
        Object msgBody = message.getBody ();

        // If the message type is COMPOUND then its body contains 
        // a list of Messages, which needs to be processed accordingly
        //
        if (message.getType () == Type.COMPOUND && message.getBody () instanceof List)
        {
            List childMessages = new ArrayList ();
            for (Iterator it = ((List) message.getBody ()).iterator (); it.hasNext (); )
            {
                Object item = it.next ();
                // Only Message items survive; for example, a COMPOUND body [msgA, "x", msgB] saves
                // as a list of two maps. Other message types keep their body as it is.
                if (item instanceof Message)
                    childMessages.add (save ((Message) item));
            }
            
            msgBody = childMessages;
        }
        
        // Form Message Body
        //
        if (msgBody != null)
            destMap.put (MSG_BODY, msgBody);
        
        return destMap;
    }
    
    public static Message restore (Object o) throws IOException
    {
        if (o == null) return null;
        
        Map srcMap = null;
        
        // Only the Map form is accepted; anything else fails with IOException.
        if (o instanceof Map) 
            srcMap = (Map) o;
        else
            throw new IOException ("Illegal datatype for the argument = " + 
                                   o.getClass ().getName () + "; expected Map");
        
        Type msgType = Type.get ((Integer) srcMap.get (MSG_TYPE));
        String msgId = (String) srcMap.get (MSG_ID);
        String msgName = (String) srcMap.get (MSG_NAME);
        // A missing header entry reaches HeaderImpl.restore as null and throws
        // NullPointerException; a missing id or name fails in the constructor.
        Header msgHeader = HeaderImpl.restore (srcMap.get (MSG_HEADER));
        List msgHeaders = null;
        List headers = (List) srcMap.get (MSG_HEADERS);
        if (headers != null)
        {
            msgHeaders = new ArrayList (headers.size ());
            for (Iterator it = headers.iterator (); it.hasNext (); )
                msgHeaders.add (HeaderImpl.restore (it.next ()));
        }
        Map msgProperties = (Map) srcMap.get (MSG_PROPERTIES);
        String msgContext = (String) srcMap.get (MSG_CONTEXT);
        Object msgBody = srcMap.get (MSG_BODY);
        
        // If the message type is COMPOUND then its body contains 
        // a list of Messages, which needs to be processed accordingly
        //
        if (msgType == Type.COMPOUND && msgBody instanceof List)
        {
            List childMessages = new ArrayList ();
            for (Iterator it = ((List) msgBody).iterator (); it.hasNext (); )
            {
                Object item = it.next ();
                // Items that are not maps are dropped, matching save, which writes maps only for
                // Message items.
                if (item instanceof Map)
                    childMessages.add (restore (item));
            }
            
            msgBody = childMessages;
        }
        
        // Recreate Message Instance
        //
        MessageImpl message = new MessageImpl (msgType,
                                                   msgId,
                                                   msgName,
                                                   msgHeader,
                                                   msgBody);
        // Entries are added through the live collections, bypassing setProperty, so property
        // values are not checked again for Serializable.
        if (msgHeaders != null)
            message.getHeaders ().addAll (msgHeaders);
        if (msgProperties != null)
            message.getProperties ().putAll (msgProperties);
        if (msgContext != null)
            message.setContextInfo (msgContext);
    
        return message;
    }

    /**
     * Default reading restores the non-transient fields; the compression flag and listener
     * references come back at their defaults.
     */
    private void readObject (ObjectInputStream in)
         throws IOException, ClassNotFoundException
    {
        // Read Object -- Headers, msg id, etc.
        //
        in.defaultReadObject ();
        
        // Finalize deserialization by restoring the transient type
        //
        _type = Type.get (_typeId);
    }

}
