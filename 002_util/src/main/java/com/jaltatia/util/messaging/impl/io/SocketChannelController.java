/*
 * Concrete client controller that supplies a plain, newly opened SocketChannel and passes the
 * runner, interest ops and attachment through to the base unchanged.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class SocketChannelController extends AbstractSocketChannelController
{
    public SocketChannelController(SelectorRunner selectorRunner, int interestOps, Object info)
            throws IOException
    {
        super(selectorRunner, interestOps, info);
    }

    protected SocketChannel setSocketChannel() throws IOException
    {
        return SocketChannel.open();
    }
}
