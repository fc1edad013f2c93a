/*
 * Client side of a socket connection, adding connect by host, port and parameters, forced
 * disconnect, reconnect, close, and state queries.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.util.Map;

public interface SocketChannelClientConnection extends SocketChannelConnection
{
    void connect(String host, int port, Map params) throws IOException;

    void forceDisconnect();

    boolean reconnect() throws IOException;

    boolean isConnected();

    void close();

    boolean isOpen();

    boolean isBusy();
}
