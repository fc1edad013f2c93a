/*
 * Provides an HTTP client session that reads through a selector-driven channel connection and
 * writes through a non-chunked writer connection built with the session's connect attempts.
 * Depending on createOutbound, it builds either separate read and write channel objects or one
 * read-write object shared by both directions. The selector runner is either supplied by the
 * caller or created, started and owned by this instance, and this instance stops a runner only
 * when it owns one. Inbound recovery on bind is turned off.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.messaging.impl.RemoteDestination;
import com.jaltatia.util.messaging.impl.io.ReadableSelectorRunner;
import com.jaltatia.util.messaging.impl.io.SelectorRunner;
import com.jaltatia.util.messaging.impl.io.SessionConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelClientConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelConnection;

import java.io.IOException;
import java.util.Map;

public class HttpSessionClientNIOConnection extends HttpSessionClientConnection {

    private final SocketChannelClientConnection _inboundChannelConnection;
    private final SocketChannelClientConnection _outboundChannelConnection;

    private final SelectorRunner _selectorRunner;

    /**
     * True only after the ThreadGroup constructor creates the runner; it decides whether shutdown
     * stops the runner.
     */
    private boolean _isHostingSelector;

    public HttpSessionClientNIOConnection(String destinationId,
                                          ClientSessionContext sessionContext,
                                          Map sessions,
                                          WorkItemQueue inboundQueue,
                                          WorkItemQueue outboundQueue,
                                          WorkItemScheduler scheduler,
                                          SelectorRunner selectorRunner,
                                          boolean createOutbound) {
        super(destinationId, sessionContext, sessions, inboundQueue, outboundQueue, scheduler);

        // A null runner is rejected before any channel connection is built with it.
        if (selectorRunner == null) {
            throw new NullPointerException("selectorRunner");
        }

        _selectorRunner = selectorRunner;
        _isHostingSelector = false;

        // With createOutbound false, one READ|WRITE object serves both directions; the identity
        // checks in the base class then treat it as a single shared channel.
        if (createOutbound) {
            _inboundChannelConnection = initInboundChannelConnection(this, SocketChannelConnection.TYPE_READ, _selectorRunner);
            _outboundChannelConnection = initOutboundChannelConnection(this, SocketChannelConnection.TYPE_WRITE, _selectorRunner);
        } else {
            _inboundChannelConnection = initInboundChannelConnection(this,
                    SocketChannelConnection.TYPE_READ | SocketChannelConnection.TYPE_WRITE, _selectorRunner);
            _outboundChannelConnection = _inboundChannelConnection;
        }
    }


    public HttpSessionClientNIOConnection(String destinationId,
                                          ClientSessionContext sessionContext,
                                          Map sessions,
                                          WorkItemQueue inboundQueue,
                                          WorkItemQueue outboundQueue,
                                          WorkItemScheduler scheduler,
                                          ThreadGroup threadGroup,
                                          boolean createOutbound) throws IOException {
        // The flag is set and the runner started only after the delegated constructor has built
        // the channel connections.
        this(destinationId, sessionContext, sessions, inboundQueue, outboundQueue, scheduler, new ReadableSelectorRunner(sessionContext.getSessionId(), threadGroup), createOutbound);
        _isHostingSelector = true;
        _selectorRunner.start();
    }

    protected SocketChannelClientConnection getInboundSocketChannelConnection() {
        return _inboundChannelConnection;
    }

    protected SocketChannelClientConnection getOutboundSocketChannelConnection() {
        return _outboundChannelConnection;
    }


    protected SocketChannelClientConnection initInboundChannelConnection(SessionConnection sessionConnection,
                                                                         int type,
                                                                         SelectorRunner selectorRunner) {
        return new HttpSocketChannelClientNIOConnection(sessionConnection, type, selectorRunner);
    }

    /**
     * The type and selector runner are ignored here. The outbound backup store limit is set to 0
     * before the writer connection is built with the session's connect attempts.
     */
    protected SocketChannelClientConnection initOutboundChannelConnection(SessionConnection sessionConnection,
                                                                          int type,
                                                                          SelectorRunner selectorRunner) {
        _outboundBackupStore.setLimit(0);
        return new HttpSocketChannelClientSCTNonChunkedWriterConnection(sessionConnection, getConnectAttempts());
    }


    /**
     * Inbound recovery is turned off, so binding the inbound channel triggers no input handling on
     * the binding thread.
     */
    protected void fireInboundRecoveryWorkItem() throws IOException {
        // Do nothing
    }


    /**
     * The base shutdown runs first and the owned selector stops afterwards; a second call finds
     * the SHUTDOWN state and does nothing.
     */
    public void shutdown() {
        if (getState() != RemoteDestination.State.SHUTDOWN) {
            super.shutdown();

            if (_isHostingSelector) {
                _selectorRunner.stop();
            }
        }
    }


}
