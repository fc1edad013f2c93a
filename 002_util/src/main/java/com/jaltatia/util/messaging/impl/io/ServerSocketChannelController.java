/*
 * Concrete server controller whose listening channel is a plain ServerSocketChannel.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

public class ServerSocketChannelController extends AbstractServerSocketChannelController
{

    protected ServerSocketChannelController(SelectorRunner selectorRunner, int listenerBacklog)
            throws IOException
    {
        super(selectorRunner, listenerBacklog);
    }

    /**
     * Returns a newly opened server channel that is not yet bound to any port.
     */
    protected ServerSocketChannel setServerSocket() throws IOException
    {
        return ServerSocketChannel.open();
    }
}
