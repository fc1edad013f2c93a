/*
 * Stores a connection's type as a bit mask and answers whether it is readable, writable or chunked
 * by testing it against the TYPE_READ, TYPE_WRITE and TYPE_CHUNKED masks. Since the flags combine,
 * one type can answer true to several checks.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

public abstract class AbstractSocketChannelConnection implements SocketChannelConnection {

    private final Log _logger = LogFactory.getLog(getClass().getName());

    private int _type;

    /**
     * The type goes through setType, which subclasses can call again later to change the flags.
     */
    protected AbstractSocketChannelConnection(int type) {
        setType(type);
    }

    public int getType()    {

        return _type;
    }

    protected void setType(int type) {

        _type = type;
    }

    public boolean isReadable() {

        return ((_type & TYPE_READ) == TYPE_READ);
    }

    public boolean isWritable() {

        return ((_type & TYPE_WRITE) == TYPE_WRITE);
    }

    public boolean isChunked() {
        
        return ((_type & TYPE_CHUNKED) == TYPE_CHUNKED);
    }

    protected Log getLogger() {
        return _logger;
    }

    protected void handleThrowable(Throwable t) {
        if (getLogger().isErrorEnabled()) {
            getLogger().error("Cought Unhandled Exception", t);
        }
    }
}
