/*
 * Wraps each accepted socket channel in a connection object that then handles that channel's
 * traffic.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface SocketChannelConnectionFactory
{
    SocketChannelConnection createConnection(SocketChannel channel) throws IOException;
}
