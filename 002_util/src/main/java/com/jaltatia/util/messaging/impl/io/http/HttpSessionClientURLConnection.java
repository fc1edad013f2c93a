/*
 * Gives the blocking HTTP client session reader and writer connections of the URL kind. Connecting
 * is replaced by a simpler version. It uses no proxy and no Host header, and passes the URI's host
 * and port through unchanged.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.messaging.impl.io.SessionConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelClientConnection;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class HttpSessionClientURLConnection extends HttpSessionClientBlockingConnection {

    public HttpSessionClientURLConnection(String destinationId,
                                          ClientSessionContext sessionContext,
                                          Map sessions,
                                          WorkItemQueue inboundQueue,
                                          WorkItemQueue outboundQueue,
                                          WorkItemScheduler scheduler,
                                          ThreadGroup threadGroup) throws IOException {
        super(destinationId, sessionContext, sessions, inboundQueue, outboundQueue, scheduler, threadGroup);
        // The outbound backup store limit is set to 0 here as well as in
        // initOutboundChannelConnection.
        _outboundBackupStore.setLimit(0);
    }

    /**
     * The inbound side is the URL reader connection, built with the given connect attempts and
     * thread group.
     */
    protected SocketChannelClientConnection initInboundChannelConnection(SessionConnection sessionConnection, int connectAttempts, ThreadGroup threadGroup) throws IOException {
        return new HttpSocketChannelClientURLReaderConnection(sessionConnection, connectAttempts, threadGroup);
    }

    protected SocketChannelClientConnection initOutboundChannelConnection(SessionConnection sessionConnection, int connectAttempts) throws IOException {
        _outboundBackupStore.setLimit(0);
        return new HttpSocketChannelClientURLWriterConnection(sessionConnection, connectAttempts);
    }

    protected IOException doConnectSocketChannel(SocketChannelClientConnection socketChannelConnection, URI uri) {
        Map requestHeaders = new HashMap<String, String>();

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Connecting to " + uri + " ...");
        }

        try {
            socketChannelConnection.connect(uri.getHost(), uri.getPort(), requestHeaders);
            return null;
        } catch (IOException ioe) {
            return ioe;
        }
    }

}
