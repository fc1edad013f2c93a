package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.manage.ManagedStartupException;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.io.SocketChannelConnection;

import java.util.Map;

/**
 * Base session connection implementation over HTTP for server endpoints
 *
 */
public class HttpSessionServerConnection
        extends HttpSessionConnection {
    /**
     * Current outbound channel for sending messages to peer
     */
    private SocketChannelConnection _outboundChannelConnection = null;
    
    /**
     * Session timeout work item for lost connections
     */
    private SessionTimeoutWorkItem _sessionTimeoutWorkItem =
            new SessionTimeoutWorkItem();
    
    /**
     * Flag that indicates that shutdown has been initiated
     */
    private boolean _isShutdownRequested = false;
    /**
     * This is set only through setInboundChannelConnection and used only to force the inbound
     * channel closed. It is never cleared here.
     */
    private SocketChannelConnection _inboundChannelConnection;

    /**
     * Constructor
     *
     * @param name Connection name
     * @param sessionContext Session context
     * @param sessions Session data registry
     * @param inQueue Inbound work item queue
     * @param outQueue Outbound work item queue
     * @param scheduler Work item scheduler
     *
     * @see HttpSessionConnection#HttpSessionConnection(String, SessionContext, Map, WorkItemQueue, WorkItemQueue, WorkItemScheduler)
     */
    public HttpSessionServerConnection(final String name,
                                       final ServerSessionContext sessionContext,
                                       final Map sessions,
                                       final WorkItemQueue inQueue,
                                       final WorkItemQueue outQueue,
                                       final WorkItemScheduler scheduler) {
        super(name, sessionContext, sessions, inQueue, outQueue, scheduler);
    }

    /**
     * Perform startup and register the session
     *
     * @see Managed#startup()
     */
    public void startup() throws ManagedStartupException{
        // Startup runs only from INITIALIZING, so repeated calls do nothing. If doStartup throws,
        // the session is never registered and the state stays INITIALIZING.
        if (getState() == State.INITIALIZING) {
            doStartup();

            // Register the session
            getSessions().put(getSessionId(), this);
            
            // Update state
            setState(State.INITIALIZED);
        }
    }

    /**
     * Perform shutdown and unregister the session
     *
     * @see Managed#shutdown()
     */
    public void shutdown() {
        // Shutdown is idempotent once the state is SHUTDOWN. The flag is set under _stateLock so
        // that a concurrent unbind sees it and does not move the state to LOST.
        if (getState() != State.SHUTDOWN) {
            // Set the flag so that a lost connection is not reported
            // while shutting down
            synchronized (_stateLock) {
                _isShutdownRequested = true;
            }
            
            // Unregister the session
            getSessions().remove(getSessionId());

            // Remeber to unschedule pending session timeout item
            getScheduler().cancel(_sessionTimeoutWorkItem);
            
            doShutdown();

            // Update state
            setState(State.SHUTDOWN);
        }
    }

    /**
     * Bind the specified channel connection to this connection for
     * outbound messages
     *
     * @param channelConnection Socket channel connection
     *
     * @return True if operation is allowed and success, false otherwise
     *
     * @see SessionConnection#bind
     */
    public boolean bind(final SocketChannelConnection channelConnection) {
        boolean result = false;
        boolean connected = false;

        // A null channel is rejected without touching the state.
        if (channelConnection == null) {
            return result;
        }

        synchronized (_stateLock) {
            if (isInitialized()) {
                // When both channels are still set, both are forced closed before the outbound one
                // is replaced. The casts assume HttpSocketChannelServerConnection and throw
                // ClassCastException for any other type.
                if ((_outboundChannelConnection != null) //outbound connection already established. Now inbound callback received another connection. Looks like client responded before outbound go to 'lost' state
                    &&
                    (_inboundChannelConnection != null)
                   ) {
                	getLogger().debug("Releasing previously stucked inBound/outBound connection forcefully.....");
                        ((HttpSocketChannelServerConnection) _outboundChannelConnection).forceDisconnect();
                        ((HttpSocketChannelServerConnection) _inboundChannelConnection).forceDisconnect();
                }
                _outboundChannelConnection = channelConnection;
                // setState returns the previous state. Only a real transition into CONNECTED
                // cancels the timeout and notifies listeners, so a repeated bind does not notify
                // again.
                State oldState = setState(State.CONNECTED);

                if (oldState != State.CONNECTED) {
                    connected = true;
                }
                result = true;
            }
        }

        if (result) {
            // The work items are fired outside _stateLock. Both items check isConnected when they
            // run, so a disconnect in between makes them no-ops.
            try {
                // Attempt to reestablish outbound flow while the remote
                // endpoint is known
                fireOutboundRecoveryWorkItem();
                
                // Process the outbound store after recovery so that
                // message order is preserved
                fireOutboundWorkItem();
            } catch (InterruptedException ie) {
                handleThrowable(ie);
            }

            if (connected) {
                // Make sure timeout is disabled since the session is
                // now connected again
                getScheduler().cancel(_sessionTimeoutWorkItem);
                
                notifyStateChanged(getState());
            }
        }

        return result;
    }

    /**
     * Unbind the specified outbound channel connection. If the session is
     * lost a session timeout is scheduled
     *
     * @param channelConnection Socket channel connection
     *
     * @return True if operation is allowed and channel connection is unbound,
     * false otherwise
     *
     * @see SessionConnection#unbind
     */
    public boolean unbind(final SocketChannelConnection channelConnection) {
        boolean result = false;
        boolean disconnected = false;

        if (channelConnection == null) {
            return result;
        }

        synchronized (_stateLock) {
            // Only the currently bound outbound channel can unbind. A stale channel returns false
            // and changes nothing.
            if (channelConnection != _outboundChannelConnection) {
                return result;
            }
            _outboundChannelConnection = null;

            if (isConnected()) {
                // During shutdown the state is not moved to LOST. The call still returns true, but
                // no timeout is scheduled because disconnected stays false.
                if (!_isShutdownRequested) {
                    State oldState = setState(State.LOST);
                    if (oldState != State.LOST) {
                        disconnected = true;
                    }
                }
                result = true;
            } else if (!isInitialized()) {
                result = true;
            }
                
            // forcefully release stucked inbound connection, if any...
            State sessionState = getState();
            getLogger().debug("HttpSessionServerConnection(): State is : " + sessionState.toString());
            // An inbound channel is forced closed once the session is LOST or SHUTDOWN.
            if ((_inboundChannelConnection != null) && (sessionState == State.LOST || sessionState == State.SHUTDOWN)) {
            	getLogger().debug("Since state is lost, Releasing stucked inBound connection forcefully.....");
                    ((HttpSocketChannelServerConnection) _inboundChannelConnection).forceDisconnect();
            }
        }

        if (result && disconnected) {
            // Set the connection to timeout after the configured period
            // of time. Don't bother with timeout if the session was signaled
            // to be shutdown
            getScheduler().schedule(_sessionTimeoutWorkItem,
                                    getSessionContext().getSessionTimeout());
            
            notifyStateChanged(getState());
        }        
        
        return result;
    }

    /**
     * Post inbound message and remember its id as the last received one
     *
     * @param o Object to post
     *
     * @see SessionConnection#postInbound(Object)
     */
    public boolean postInbound(final Object o) {
        // A null object returns false. A non-Message object throws ClassCastException.
        if (o != null) {
            Message message = (Message)o;
            
            // Update the last message received
            setLastReceivedId(message.getId());

            // Ping messages are processed out of line
            if (message.getType() == Message.Type.PING) {
                // Pings are answered through sendMessage and never reach the inbound queue.
                return sendMessage(message);
            }

            // Post the message to the queue to process in-line
            boolean result = receiveMessage(message);

            // Check if outbound task needs to be signaled to shutdown
            if (getState() == State.DISCONNECTED) {
                try {
                    fireOutboundConnectionCloseWorkItem();
                } catch (InterruptedException ie) {
                    handleThrowable(ie);
                }
            }            

            return result;                
        }
        return false;
    }

    /**
     * Fire work item to be processed by the outbound thread pool to signal
     * the outbound connection to close
     *
     * @throws InterruptedException If operation has been interrupted
     */
    protected void fireOutboundConnectionCloseWorkItem()
            throws InterruptedException {
        // enqueueAndWait blocks the caller, which is the thread posting inbound messages, until
        // the outbound queue accepts the close item.
        _outboundQueue.enqueueAndWait(new OutboundConnectionCloseWorkItem());
    }
    
    /**
     * @see AbstractRemoteDestination#createOutboundWorkItem()
     */
    protected Runnable createOutboundWorkItem() {
        return new OutboundWorkItem();
    }
    
    /**
     * @see AbstractRemoteDestination#createOutboundRecoveryWorkItem() 
     */
    protected Runnable createOutboundRecoveryWorkItem() {
        return new OutboundRecoveryWorkItem();
    }

    /**
     * Work item for processing outbound messages
     *
     */
    private class OutboundWorkItem
            implements Runnable {

        /**
         * Process outbound messages only if the connection is available 
         *
         * @see Runnable#run()
         */
        public void run() {
            if (isConnected()) {
                // The field is read without _stateLock. A null value makes processOutboundStore a
                // no-op.
                processOutboundStore(_outboundChannelConnection);
            }
        }
    }

    /**
     * Work item for processing non-acknowledged outbound messages that possibly
     * have not reached destination due to a failure
     *
     */
    private class OutboundRecoveryWorkItem
            implements Runnable {
        /**
         * Process outbound backup messages only if the connection is available 
         *
         * @see Runnable#run()
         */
        public void run() {
            if (isConnected()) {
                processOutboundBackupStore(_outboundChannelConnection);
            }
        }        
    }

    /**
     * Work item to be posted if the connection is lost
     *
     */
    protected class SessionTimeoutWorkItem
            implements Runnable {
        /**
         * Notify that the session is disconnected unless it has been
         * reconnected before the timeout
         *
         * @see Runnable#run()
         */
        public void run() {
            // Only listeners are told DISCONNECTED here; the connection's own state is not
            // changed.
            if (!isConnected()) {
                notifyStateChanged(State.DISCONNECTED);
                
                if (getLogger().isInfoEnabled()) {
                    // The timeout is in milliseconds and integer division truncates. For example,
                    // 90000 ms is logged as 1 minute and 30000 ms as 0 minutes.
                    getLogger().info("Session timed out after " +
                                     getSessionContext().getSessionTimeout() / 60000L +
                                     " minutes");
                }
            }            
        }
    }
    
    /**
     * Work item for closing the outbound connection
     *
     */
    private class OutboundConnectionCloseWorkItem
            implements Runnable {
        /**
         * Signal connection to close anyway
         *
         * @see Runnable#run()
         */
        public void run() {
            // If no outbound channel is bound, signalConnectionClose sends nothing.
            signalConnectionClose(_outboundChannelConnection);
        }
    }

	public void setInboundChannelConnection(SocketChannelConnection inboundConnection) {
		_inboundChannelConnection = inboundConnection;
	}
}
