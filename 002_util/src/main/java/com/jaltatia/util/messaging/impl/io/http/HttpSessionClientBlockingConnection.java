/*
 * Client session connection that owns two socket-channel connections, one for inbound and one for
 * outbound traffic. Both are created once at construction through abstract factory methods that
 * subclasses implement. The base class is built first, then the inbound connection, which receives
 * the thread group, then the outbound one; each gets this connection and the count from
 * getConnectAttempts. If either factory throws IOException the constructor fails, and the getters
 * simply return the stored references.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.messaging.impl.io.SessionConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelClientConnection;

import java.io.IOException;
import java.util.Map;

/**
 * @hidden
 *
 */
public abstract class HttpSessionClientBlockingConnection extends HttpSessionClientConnection {

    private final SocketChannelClientConnection _inboundChannelConnection;
    private final SocketChannelClientConnection _outboundChannelConnection;

    public HttpSessionClientBlockingConnection(final String destinationId, final ClientSessionContext sessionContext,
                                               final Map sessions, final WorkItemQueue inQueue,
                                               final WorkItemQueue outQueue, final WorkItemScheduler scheduler,
                                               final ThreadGroup threadGroup)
            throws IOException {
        super(destinationId, sessionContext, sessions, inQueue, outQueue, scheduler);

        // These factories run inside the constructor, so implementations see subclass fields that
        // are not yet initialised and must rely only on their arguments and inherited state.
        _inboundChannelConnection = initInboundChannelConnection(this, getConnectAttempts(), threadGroup);
        _outboundChannelConnection = initOutboundChannelConnection(this, getConnectAttempts());
    }

    protected abstract SocketChannelClientConnection initInboundChannelConnection(final SessionConnection sessionConnection,
                                                                                  final int connectAttempts, final ThreadGroup threadGroup)
            throws IOException;

    protected abstract SocketChannelClientConnection initOutboundChannelConnection(final SessionConnection sessionConnection,
                                                                                   final int connectAttempts)
            throws IOException;

    protected SocketChannelClientConnection getInboundSocketChannelConnection() {
        return _inboundChannelConnection;
    }

    protected SocketChannelClientConnection getOutboundSocketChannelConnection() {
        return _outboundChannelConnection;
    }
}
