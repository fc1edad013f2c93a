package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

public abstract class AbstractSocketChannelConnection implements SocketChannelConnection {

    private final Log _logger = LogFactory.getLog(getClass().getName());

    private int _type;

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

        return ((_type & 1) == 1);
    }

    public boolean isWritable() {

        return ((_type & 2) == 2);
    }

    public boolean isChunked() {
        
        return ((_type & 4) == 4);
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
