package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.concurrent.WorkItemSchedulerImpl;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.AbstractRemoteDestination;
import com.jaltatia.util.messaging.impl.DestinationImpl;
import com.jaltatia.util.messaging.impl.RemoteDestination;
import com.jaltatia.util.messaging.impl.io.SessionConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelConnection;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract connection facade for session-based connections over HTTP
 *
 */
public abstract class HttpSessionConnection extends AbstractRemoteDestination
                                            implements SessionConnection {
    /**
     * Session context
     */
    private final SessionContext _sessionContext;

    /**
     * Session connection registry 
     */
    private final Map _sessions;

    /**
     * Scheduler to schedule periodic maintenance operations on this connection
     */
    private final WorkItemScheduler _scheduler;
    
    /**
     * Remember last received message id to be sent to peer every time
     */
    private String _lastReceivedId;
    
    /**
     * Remember last message id that peer has received to ignore messages
     * up until this id
     */
    private String _lastPeerReceivedId;

    /**
     * Constructor.
     *
     * @param name Destination name
     * @param sessionContext Session context
     * @param sessions Session connection registry
     * @param inQueue Inbound work queue
     * @param outQueue Outbound work queue
     * @param scheduler Work item scheduler. If null a new scheduler is created
     * internally
     */ 
    public HttpSessionConnection(String name,    
                                 final SessionContext sessionContext,
                                 final Map sessions,
                                 final WorkItemQueue inQueue,
                                 final WorkItemQueue outQueue,
                                 final WorkItemScheduler scheduler) {
        // Every session connection uses the fixed "__default__" destination as its default; the
        // session is told apart by the session id, not by this name.
        super(name,
              new DestinationImpl("__default__"),
              inQueue,
              outQueue);
        // The session context must be set before the scheduler below, because the default
        // scheduler takes its name from getSessionId(), which reads the context. A null context
        // fails there when no scheduler is given.
        _sessionContext = sessionContext;
        _sessions = sessions;
        if (scheduler != null) {
            _scheduler = scheduler;
        } else {
            // This calls an overridable method from the constructor. An override runs before the
            // subclass's own field initializers, so it must not depend on subclass fields.
            _scheduler =initHeartbeatScheduler(getSessionId());
        }
        _lastReceivedId = null;
        _lastPeerReceivedId = null;
    }
    
    /**
     * Initialize scheduler for internal session connection
     * generated periodic work items such as a heartbeat thread. By default,
     * a work item scheduler with a new dedicated worker thread is created, but
     * it is strongly recommended to override this method and use one of the
     * work item queue schedultion methods with a shared thread pool in order to
     * improve the performance
     *
     * @param name Scheduler name
     *
     * @return WorkItemScheduler instance
     */
    protected WorkItemScheduler initHeartbeatScheduler(String name) {
        // Each call creates a scheduler with its own dedicated thread, so each connection built
        // without a shared scheduler adds one thread.
        return new WorkItemSchedulerImpl(name);
    }
    
    /**
     * Get session context
     *
     * @return Session context
     */
    public SessionContext getSessionContext() {
        return _sessionContext;
    }

    /**
     * Get session connection registry
     *
     * @return Session connection registry
     */
    protected Map getSessions() {
        return _sessions;
    }

    /**
     * Get session id
     *
     * @return Session id
     *
     * @see SessionConnection#getSessionId()
     */
    public String getSessionId() {
        return _sessionContext.getSessionId();
    }

    /**
     * Get the encryption key
     *
     * @return Encryption key
     * 
     * @see SessionConnection#getEncryptionKey()
     */
    public byte[] getEncryptionKey() {
        return _sessionContext.getEncryptionKey();
    }
    
    /**
     * Get scheduler
     *
     * @return Work item scheduler
     */
    protected WorkItemScheduler getScheduler() {
        return _scheduler;
    }

    /**
     * Send all the outbound store messages forward without guaranteeing their
     * delivery until peer state is known
     *
     * @param channelConnection Channel connection to send messages through
     */
    protected void processOutboundStore(final SocketChannelConnection channelConnection) {
        try {
            Message message = null;
            boolean pingAlreadySent = false;
            // The loop stops when the outbound store is empty. A null channel connection ends it
            // before anything is sent or removed.
            while (((message = getOutboundStore().getFirst()) != null) &&
                   (channelConnection != null)) {
                // skip duplicate ping messages
                if ((message.getType() == Message.Type.PING) && pingAlreadySent) {
                    getOutboundStore().removeFirst();
                    continue;
                }
                
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Sending message " + message + " from outbound store...");
                }
                // The message is sent before it is removed. If send throws, the message stays at
                // the head of the outbound store for the next pass.
                channelConnection.send(message);
                getOutboundStore().removeFirst();

                if (message.getType() == Message.Type.PING) {
                    pingAlreadySent = true;
                    
                    // Try compacting the outbound backup store if there
                    // is a previous ping present. All the messages before the
                    // previous (second to last) ping have been successfully
                    // delivered since latest ping is the first message in the
                    // outbound backup store after peer restart.
                    Message prevPing = getOutboundBackupStore().find(Message.Type.PING);
                    if (prevPing != null) {
                        int numRemoved = getOutboundBackupStore().removeAllFrom(prevPing);
                        if (getLogger().isDebugEnabled() && (numRemoved > 0)) {
                            getLogger().debug("Compacting outbound backup store... Removed " +
                                              numRemoved + " items");
                        }
                    }
                }
                                
                // Every sent message is kept, including pings and the shutdown status, so that
                // processOutboundBackupStore can resend it. Pings are kept only as compaction
                // markers.
                getOutboundBackupStore().addLast(message);

                // Shutdown is requested - close the connection and quit
                if ((message.getType() == Message.Type.STATUS) &&
                    RemoteDestination.State.SHUTDOWN.toString().equals(message.getName())) {
                    signalConnectionClose(channelConnection);
                    return;
                }
            }
        } catch (IOException ioe) {
            // Messages from the failed one onward stay in the outbound store.
            handleThrowable(ioe);
        }
    }
    
    /**
     * Attempt to resend as many messages as possible until peer state is known
     *
     * @param channelConnection Channel connection for sending messages
     */
    protected void processOutboundBackupStore(final SocketChannelConnection channelConnection) {
        try {
            // Remove all the messages queued up to and including the 'last
            // peer message id'. If it's null everything is resend
            String lastPeerReceivedId = getLastPeerReceivedId();
            if (lastPeerReceivedId != null) {
                Message lastPeerReceived = getOutboundBackupStore().find(lastPeerReceivedId);
                if (lastPeerReceived != null) {
                    int numRemoved = getOutboundBackupStore().removeAllFrom(lastPeerReceived);
                    if (getLogger().isDebugEnabled() && (numRemoved > 0)) {
                        getLogger().debug("Compacting outbound backup store... Removed " +
                                          numRemoved + " items");
                    }
                }

                // Reset the last id right away so that next resend operation
                // doesn't see it
                setLastPeerReceivedId(null);
            }

            Message message = null;
            // Resending does not remove anything. The store shrinks only through compaction on a
            // ping or on a peer-received id.
            Iterator it = getOutboundBackupStore().iterator();
            while (it.hasNext()) {
                message = (Message)it.next();

                // Skip if no longer connected
                if (channelConnection == null) {
                    return;
                }

                // Don't resend ping messages
                if (message.getType() != Message.Type.PING) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Resending message " + message + " from outbound backup store...");
                    }
                    channelConnection.send(message);
                }
            }
        } catch (IOException ioe) {
            handleThrowable(ioe);
        }
    }

    /**
     * Notify client that it can close the connection
     *
     * @param channelConnection Channel connection for sending messages
     */
    protected void signalConnectionClose(final SocketChannelConnection channelConnection) {
        if (channelConnection != null) {
            try {
                // Sending null serves as the end-of-messages marker
                channelConnection.send(null);
            } catch (IOException ioe) {
                handleThrowable(ioe);
            }
        }
    }

    /**
     * Create work item for processing inbound messages
     *
     * @param message Message for the work item to process
     *
     * @return Runnable inbound message processing work item
     *
     * @see AbstractRemoteDestination#createInboundWorkItem(Message)
     */
    protected Runnable createInboundWorkItem(final Message message) {
        // Inbound messages are wrapped so that dispatchMessage runs on the inbound queue's worker
        // rather than on the caller's thread.
        return new InboundWorkItem(message);
    }

    /**
     * Work item for inbound message processing
     *
     */
    private class InboundWorkItem
            implements Runnable {
        /**
         * Message to process
         */
        private final Message _message;

        /**
         * Constructor
         *
         * @param message Message to post on the inbound queue
         */
        private InboundWorkItem(final Message message) {
            _message = message;
        }

        /**
         * Dispatch the message for inbound processing
         *
         * @see Runnable#run()
         */
        public void run() {
            dispatchMessage(_message);
        }
    }
    
    /**
     * Get the last message id received by this connection
     * 
     * @return Last received message id. Null if none has been received yet
     */
    public String getLastReceivedId() {
        return _lastReceivedId;
    }

    /**
     * Set the last message id received by this connection
     * 
     * @param id Last received message id
     */
    protected void setLastReceivedId(final String id) {
        _lastReceivedId = id;
    }

    /**
     * Get the last message id that the peer has received
     * 
     * @return Last peer received message id. Null if all the messages
     * should be resent
     */
    public String getLastPeerReceivedId() {
        return _lastPeerReceivedId;
    }
    
    /**
     * Set the last message id received by the peer
     * 
     * @param id Last peer received message id
     */    
    public void setLastPeerReceivedId(final String id) {
        // This is set from the client's "LASTID" response header and read once by the next backup
        // store resend.
        _lastPeerReceivedId = id;
    }
}
