package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.AbstractSocketChannelClientConnection;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

/**
 * Base implementation class for a socket channel client connection
 * over HTTP
 *
 */
public abstract class HttpSocketChannelClientConnection
                        extends AbstractSocketChannelClientConnection {
    /**
     * Constructor
     *
     * @param sessionConnection Session connection to send/receive messages through
     * @param type Type that specifies whether connection can be used for sending
     * or receiving
     * @param connectAttempts Number of times to client can attempt to
     * re-establish the connection before giving up
     *
     * @see SocketChannelConnection#TYPE_READ
     * @see SocketChannelConnection#TYPE_WRITE
     */
    public HttpSocketChannelClientConnection(final SessionConnection sessionConnection,
                                             final int type,
                                             final int connectAttempts) {
        // This class adds no behaviour of its own. The session connection, the read/write type and
        // the connect attempt limit all pass straight to the base client connection.
        super(sessionConnection, type, connectAttempts);
    }
}
