/*
 * Implements the client side of an HTTP session that runs over an inbound and an outbound socket
 * channel connection, which subclasses supply and which may be one shared object. startup connects
 * the channels, directly or through a configured proxy, registers the session in the shared
 * sessions map and schedules a periodic heartbeat. bind and unbind are the channels' callbacks:
 * they move the state between INITIALIZED, CONNECTED and LOST and trigger recovery or disconnect
 * work. The heartbeat reconnects dropped channels, reports DISCONNECTED for closed channels or an
 * expired session, and sends a PING. Every inbound message refreshes a receiving timestamp, and
 * the timeout check reads it.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.manage.ManagedStartupException;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.RemoteDestination;
import com.jaltatia.util.messaging.impl.io.SocketChannelClientConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelConnection;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpSessionClientConnection extends HttpSessionConnection {

    /**
     * Heartbeat period
     */
    private final long _heartbeatInterval;

    /**
     * Heartbeat (PING) work item
     */
    private final Runnable _heartbeatWorkItem;

    /**
     * Outbound channel reconnect work item
     */
    private final Runnable _outboundReconnectWorkItem;

    /**
     * Number of HTTP session connection attempts
     */
    private final int _connectAttempts;

    /**
     * Receiving timestamp in ms
     */
    private volatile long _receivingTime;

    /**
     * Specifies whether the shutdown request was made
     */
    private boolean _isShutdownRequested;

    public HttpSessionClientConnection(String destinationId,
                                       ClientSessionContext sessionContext,
                                       Map sessions,
                                       WorkItemQueue inboundQueue,
                                       WorkItemQueue outboundQueue,
                                       WorkItemScheduler scheduler) {
        super(destinationId, sessionContext, sessions, inboundQueue, outboundQueue, scheduler);

        _heartbeatInterval = sessionContext.getHeartbeatInterval();
        _connectAttempts = sessionContext.getConnectAttempts();
        // Each work item is created once and kept, because later cancel and enqueue calls must
        // pass the same instance that was scheduled.
        _heartbeatWorkItem = createHeartbeatWorkItem();
        _outboundReconnectWorkItem = createOutboundReconnectWorkItem();
        _receivingTime = 0L;
        _isShutdownRequested = false;
    }

    protected int getConnectAttempts() {
        return _connectAttempts;
    }

    protected long getHeartbeatInterval() {
        return _heartbeatInterval;
    }

    protected Runnable getHeartbeatWorkItem() {
        return _heartbeatWorkItem;
    }

    public void startup() throws ManagedStartupException {
        // startup only runs from INITIALIZING, so calling it again after the first call does
        // nothing.
        if (getState() == RemoteDestination.State.INITIALIZING) {
            doStartup();

            getSessions().put(getSessionId(), this);
            // The state becomes INITIALIZED before any channel connects, so the isInitialized
            // check in bind can pass for channels that connect during the calls below.
            setState(RemoteDestination.State.INITIALIZED);

            SocketChannelClientConnection inboundChannelConnection = getInboundSocketChannelConnection();
            SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();
            IOException ioeInbound = null, ioeOutbound = null;

            // A shared channel object is connected once, to the outbound URI; separate objects
            // each get their own URI.
            if (outboundChannelConnection != inboundChannelConnection) {
                ioeInbound = doConnectSocketChannel(inboundChannelConnection, getSessionContext().getInboundUri());
                ioeOutbound = doConnectSocketChannel(outboundChannelConnection, getSessionContext().getOutboundUri());
            } else {
                ioeInbound = doConnectSocketChannel(inboundChannelConnection, getSessionContext().getOutboundUri());
            }

            // The timestamp starts at startup time; if it stayed 0, the elapsed time in the
            // heartbeat's timeout check would be the whole epoch and the session would time out at
            // once.
            updateReceivingTime();

            // The heartbeat is scheduled even when a connect failed, so it can retry later; the
            // failure is thrown only afterwards, the inbound one first, and the session stays
            // registered.
            if (getHeartbeatInterval() > 0L) {
                getScheduler().schedule(getHeartbeatWorkItem(), getHeartbeatInterval(), getHeartbeatInterval());
            }

            if (ioeInbound != null) {
                throw new ManagedStartupException(ioeInbound);
            }

            if (ioeOutbound != null) {
                throw new ManagedStartupException(ioeOutbound);
            }
        }
    }

    public void shutdown() {
        if (getState() != RemoteDestination.State.SHUTDOWN) {
            synchronized (_stateLock) {
                // The flag is set under the lock that unbind checks it under, and before the
                // channels are closed below.
                _isShutdownRequested = true;
            }

            // Cancelling uses the same heartbeat instance that startup scheduled.
            getScheduler().cancel(getHeartbeatWorkItem());
            getSessions().remove(getSessionId());

            doShutdown();

            SocketChannelClientConnection inboundChannelConnection = getInboundSocketChannelConnection();
            SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

            inboundChannelConnection.close();

            // A shared channel object is closed only once.
            if (outboundChannelConnection != inboundChannelConnection) {
                outboundChannelConnection.close();
            }

            setState(RemoteDestination.State.SHUTDOWN);
        }
    }

    protected IOException doConnectSocketChannel(SocketChannelClientConnection socketChannelConnection, URI uri) {
        Map requestHeaders = new HashMap<String, String>();
        // The Host header names the target URI even when the socket goes to a proxy; the port is
        // appended only when the URI gives one.
        requestHeaders.put("Host", uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : ""));

        URI proxyUri = ((ClientSessionContext) getSessionContext()).getProxyUri();
        URI connectUri;
        if (proxyUri != null) {
            connectUri = proxyUri;
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Connecting to " + uri + " via " + proxyUri.getHost() + ":" + proxyUri.getPort() + " ...");
            }
        } else {
            connectUri = uri;
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Connecting to " + uri + " ...");
            }
        }

        try {
            socketChannelConnection.connect(connectUri.getHost(), connectUri.getPort() != -1 ? connectUri.getPort() :
                                            "https".equalsIgnoreCase(connectUri.getScheme()) ? 443 : 80, requestHeaders);
            return null;
        } catch (IOException ioe) {
            return ioe;
        }
    }

    public boolean bind(SocketChannelConnection channelConnection) {
        boolean result = false, connected = false;

        SocketChannelClientConnection inboundChannelConnection = getInboundSocketChannelConnection();
        SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

        // Only this session's own channels are accepted; any other object, or null, gives false.
        if (channelConnection != null &&
            (channelConnection == inboundChannelConnection || channelConnection == outboundChannelConnection)) {

            synchronized (_stateLock) {
                if (isInitialized()) {
                    if (inboundChannelConnection.isConnected() && outboundChannelConnection.isConnected()) {
                        // The state becomes CONNECTED only when both channels are connected.
                        // setState's result is compared as the previous state, so connected is
                        // true only on a real change into CONNECTED, and listeners are told once.
                        connected = setState(RemoteDestination.State.CONNECTED) != RemoteDestination.State.CONNECTED;
                    }
                    result = true;
                }
            }

            // Recovery and notification run outside the lock. An inbound-only channel gets inbound
            // recovery. The outbound channel, or a shared channel, first gets its backup store
            // resent and then its pending outbound work.
            if (result) {
                if (channelConnection == inboundChannelConnection && channelConnection != outboundChannelConnection) {
                    try {
                        fireInboundRecoveryWorkItem();
                    } catch (IOException ioe) {
                        handleThrowable(ioe);
                    }
                } else if (channelConnection == outboundChannelConnection) {
                    try {
                        fireOutboundRecoveryWorkItem();
                        fireOutboundWorkItem();
                    } catch (InterruptedException ie) {
                        handleThrowable(ie);
                    }
                }

                if (connected) {
                    notifyStateChanged(getState());
                }
            }
        }

        return result;
    }

    public boolean unbind(SocketChannelConnection channelConnection) {
        boolean result = false, disconnected = false;

        SocketChannelClientConnection inboundChannelConnection = getInboundSocketChannelConnection();
        SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

        if (channelConnection != null &&
            (channelConnection == inboundChannelConnection || channelConnection == outboundChannelConnection)) {


            synchronized (_stateLock) {
                // LOST is set only from a connected state and never once shutdown has started;
                // result is true for any channel of this session.
                if (isConnected() && !_isShutdownRequested) {
                    disconnected = setState(RemoteDestination.State.LOST) != RemoteDestination.State.LOST;
                }
                result = true;
            }

            if (result) {
                if (channelConnection == inboundChannelConnection && channelConnection != outboundChannelConnection) {
                    // Losing only the inbound channel needs no further action
                } else if (channelConnection == outboundChannelConnection) {
                    // Losing the outbound channel, or a shared one, also forces the inbound
                    // channel to disconnect.
                    inboundChannelConnection.forceDisconnect();
                }

                if (disconnected) {
                    notifyStateChanged(getState());
                }
            }
        }

        return result;
    }

    protected abstract SocketChannelClientConnection getInboundSocketChannelConnection();

    /**
     * Any non-null message, PING included, refreshes the receiving time and the last received id.
     * A PING is consumed and returns true; other messages go to receiveMessage; null returns
     * false. The argument must be a Message, or the cast throws ClassCastException.
     */
    public boolean postInbound(Object message) {
        if (message != null) {
            updateReceivingTime();

            Message msg = (Message)message;
            setLastReceivedId(msg.getId());
            if (msg.getType() == Message.Type.PING) {
                return true;
            } else {
                return receiveMessage(msg);
            }
        }

        return false;
    }

    /**
     * Runs the inbound channel's input handling on the caller's thread, which from bind is the
     * thread that reported the channel bound.
     */
    protected void fireInboundRecoveryWorkItem() throws IOException {
        SocketChannelClientConnection inboundChannelConnection = getInboundSocketChannelConnection();

        inboundChannelConnection.handleChannelInput();
    }

    protected long getReceivingTime() {
        return _receivingTime;
    }

    protected long updateReceivingTime() {
        return _receivingTime = System.currentTimeMillis();
    }

    protected abstract SocketChannelClientConnection getOutboundSocketChannelConnection();

    protected Runnable createOutboundWorkItem() {
        return new OutboundWorkItem();
    }

    protected Runnable createOutboundRecoveryWorkItem() {
        return new OutboundRecoveryWorkItem();
    }

    /**
     * Sends the pending outbound store only while the outbound channel is connected; otherwise the
     * queued messages are left for a later run.
     */
    private class OutboundWorkItem implements Runnable {
        public void run() {
            SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

            if (outboundChannelConnection.isConnected()) {
                processOutboundStore(outboundChannelConnection);
            }
        }
    }

    /**
     * Resends the outbound backup store only while the outbound channel is connected, so a run
     * that happens while it is disconnected does nothing.
     */
    private class OutboundRecoveryWorkItem implements Runnable {
        public void run() {
            SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

            if (outboundChannelConnection.isConnected()) {
                processOutboundBackupStore(outboundChannelConnection);
            }
        }
    }

    protected void fireOutboundReconnectWorkItem() throws InterruptedException {
        _outboundQueue.enqueue(_outboundReconnectWorkItem);
    }

    /**
     * A negative waitTime uses the wait without a time limit; the heartbeat passes -1L.
     */
    protected void fireOutboundReconnectWorkItem(long waitTime) throws InterruptedException {
        if (waitTime >= 0L) {
            _outboundQueue.enqueueAndWait(_outboundReconnectWorkItem, waitTime);
        } else {
            _outboundQueue.enqueueAndWait(_outboundReconnectWorkItem);
        }
    }

    protected Runnable createOutboundReconnectWorkItem() {
        return new OutboundReconnectWorkItem();
    }

    /**
     * Reconnects the outbound channel only when the session is initialized and the channel is
     * neither connected nor busy, so duplicate enqueues do not start overlapping reconnects.
     * Failures go to handleThrowable.
     */
    private class OutboundReconnectWorkItem implements Runnable {
        public void run() {
            SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

            if (isInitialized()) {
                try {
                    if (!outboundChannelConnection.isConnected() && !outboundChannelConnection.isBusy()) {
                        outboundChannelConnection.reconnect();
                    }
                } catch (IOException ioe) {
                    handleThrowable(ioe);
                }
            }
        }
    }


    /**
     * A PING message, using the type name as its text, this connection as its source and the
     * default topic.
     */
    protected Message createPingMessage() {
        return new MessageImpl(Message.Type.PING, Message.Type.PING.toString(), this, getDefaultTopic(), null);
    }

    protected Runnable createHeartbeatWorkItem() {
        return new HeartbeatWorkItem();
    }

    /**
     * When the session is no longer initialized, the heartbeat cancels itself. A closed channel is
     * reported as DISCONNECTED and the run ends, without any state change here.
     */
    private class HeartbeatWorkItem implements Runnable {
        public void run() {
            if (isInitialized()) {
                SocketChannelClientConnection inboundChannelConnection = getInboundSocketChannelConnection();
                SocketChannelClientConnection outboundChannelConnection = getOutboundSocketChannelConnection();

                if (!inboundChannelConnection.isOpen() || !outboundChannelConnection.isOpen()) {
                    notifyStateChanged(RemoteDestination.State.DISCONNECTED);
                    return;
                }

                // The timeout is checked only while not connected and with a positive timeout. For
                // example, with a timeout of 300000 ms and nothing received for 310000 ms,
                // DISCONNECTED is reported and the log says 5 minutes, using integer division.
                if (!isConnected())
                    if (getSessionContext().getSessionTimeout() > 0L && System.currentTimeMillis() - getReceivingTime() > getSessionContext().getSessionTimeout()) {
                        notifyStateChanged(RemoteDestination.State.DISCONNECTED);
                        if (getLogger().isInfoEnabled())
                            getLogger().info("Session timed out after " + getSessionContext().getSessionTimeout()/60000L + " minutes");
                        return;
                    }

                // The inbound channel reconnects on this thread, while a separate outbound channel
                // is handed to the outbound queue. A PING is then sent on every run that gets this
                // far, connected or not.
                try {
                    if (!inboundChannelConnection.isConnected() && !inboundChannelConnection.isBusy()) {
                        inboundChannelConnection.reconnect();
                    }

                    if (outboundChannelConnection != inboundChannelConnection && !outboundChannelConnection.isConnected()) {
                        fireOutboundReconnectWorkItem(-1L);
                    }

                    send(createPingMessage());

                } catch (IOException ioe) {
                    handleThrowable(ioe);
                } catch (InterruptedException ie) {
                    handleThrowable(ie);
                }
            } else {
                getScheduler().cancel(this);
            }
        }
    }
}
