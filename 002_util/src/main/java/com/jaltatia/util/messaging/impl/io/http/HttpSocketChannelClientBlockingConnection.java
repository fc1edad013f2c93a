package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.io.HttpIO;
import com.jaltatia.util.io.HttpResponseException;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking socket channel client connection for HTTP. Messages are read
 * by a dedicated reader thread
 */
public abstract class HttpSocketChannelClientBlockingConnection
        extends HttpSocketChannelClientConnection {

    /**
     * True if the connection is closed, false otherwise
     */
    private boolean _isClosed;
    
    /**
     * HTTP I/O instance
     */
    protected final HttpIO _io =
            new HttpIO();

    /**
     * Request headers
     */
    private Map _requestHeaders;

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
    protected HttpSocketChannelClientBlockingConnection(final SessionConnection sessionConnection,
                                                        final int type,
                                                        final int connectAttempts) {
        super(sessionConnection, type, connectAttempts);
        
        // The key is applied only when present. Without it, HttpIO keeps its own default for all
        // reads and writes on this connection.
        if (getSessionConnection().getEncryptionKey() != null) {
        	_io.setEncryptionKey(getSessionConnection().getEncryptionKey());
        }
        _requestHeaders = null;
        _isClosed = false;
    }

    /**
     * Override the regular HTTP connect method with hard session register
     *
     * @param host Host name to connect to
     * @param port Port to use for connecting
     * @param customHeaders Custom headers to send
     *
     * @throws IOException If I/O error occurs
     *
     * @see AbstractSocketChannelClientConnection#connect(String, int, Map)
     */
    public void connect(final String host, final int port, final Map customHeaders)
            throws IOException {
        // Registration happens only after the connect succeeds. If connect throws, register is
        // never called.
        super.connect(host, port, customHeaders);

        register();
    }

    /**
     * Override the regular HTTP reconnect method with hard session register
     *
     * @return True if operation has been successful, false if none of the I/O
     * channels were available
     *
     * @exception IOException If I/O occurs while initializing channels
     *
     * @see AbstractSocketChannelClientConnection#reconnect()
     */
    public boolean reconnect()
            throws IOException {
        boolean result = super.reconnect();

        if (result) {
            // A failed reconnect, or one with no available channel, skips registration.
            register();
        }

        return result;
    }

    /**
     * Close the connection forever. The connection can never be reused.
     *
     * @see SocketChannelConnection#close()
     */
    public void close() {
        // The connection is marked closed before disconnecting, so that the retry loops see
        // isOpen() as false and do not reconnect.
        markClosed();
        disconnect();
    }

    /**
     * Mark the connection closed so that it can't ever
     * be reused.
     */
    protected void markClosed() {
        synchronized (this) {
            _isClosed = true;
        }
    }
    
    /**
     * Is this connection open?
     * 
     * @return True if the connection can be used at any time n the future, 
     * false otherwise
     */
    public boolean isOpen() {
        synchronized (this) {
            // An interrupted thread is reported as not open, so the retry loops stop on interrupt.
            // isInterrupted() leaves the flag set.
            return !_isClosed && !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * Get request headers
     * 
     * @return Map containing request headers
     */
    protected Map getRequestHeaders() {
        return _requestHeaders;
    }

    /**
     * Initialize request headers from the custom headers
     * 
     * @param customHeaders Additional HTTP headers
     * 
     * @return Initialized request headers
     * 
     * @see HttpSocketChannelClientConnection#initRequestHeaders(Map)
     */
    protected Map initRequestHeaders(final Map customHeaders) {
        // The custom headers are copied so the caller's map is never modified. A null map throws
        // NullPointerException.
        _requestHeaders = new HashMap(customHeaders);

        return _requestHeaders;
    }
    
    /**
     * Check that response is valid both in terms of status and header data
     * 
     * @param responseHeaders Response headers
     * 
     * @throws HttpResponseException If response is malformed
     */
    public void checkResponse(final Map responseHeaders)
            throws HttpResponseException {
        boolean success = false;
        // Any failure closes the connection for good, including runtime exceptions thrown by
        // checkResponse.
        try {
            _io.checkResponse(responseHeaders);
            success = true;
        } finally {
            if (!success) {
                close();
            }
        }
    }

    /**
     * Remember last peer message id
     *
     * @param headers Response headers
     */
    protected void updateLastPeerReceivedId(final Map headers) {
        SessionConnection sessionConnection = getSessionConnection();
        if (sessionConnection instanceof HttpSessionConnection) {
            // The lookup is an exact-key Map lookup. If the header is missing, the previous peer
            // id is left unchanged.
            String lastPeerReceivedId = (String)headers.get("LASTID");
            if (lastPeerReceivedId != null) {
                ((HttpSessionConnection)sessionConnection).
                                          setLastPeerReceivedId(lastPeerReceivedId);
            }
        } else if (getLogger().isWarnEnabled()) {
            getLogger().warn("Operation requires HttpSessionConnection instance");
        }
    }
    
    /**
     * Send given message to the peer instance
     *
     * @param message Message to send over
     *
     * @throws IOException If I/O error occurs
     */    
    public abstract void sendSingleMessage(final Message message) throws IOException;
    
    /**
     * Send the message by reconnecting the specified number of times
     * 
     * @param o Object to send
     * 
     * @exception IOException On critical I/O error
     * 
     * @see SocketChannelConnection#send(Object)
     */
    protected void sendAndRetry(final Object o)
            throws IOException {
        int attempt =0;
        
        // A non-positive setting still allows one attempt. With 3 attempts, the third IOException
        // is rethrown and the first two only trigger a reconnect.
        int connectAttempts = getConnectAttempts() > 0 ?
                                    getConnectAttempts() : 1;
        
        while (isOpen() &&
               (attempt++ < connectAttempts)) {
            try {                                                        
                // Attempt to reconnect
                if (!isConnected()) {
                    if (getLogger().isWarnEnabled()) {
                        getLogger().warn("Sending interrupted. Attempt " + attempt +
                                         ". Reconnecting...");
                    }
                    connect();
                }
                
                // Send single message
                sendSingleMessage((Message)o);
                
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Sent message " + o + " on attempt " + attempt);
                }
                
                return;
            } catch (IOException ioe) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(ioe);
                }
                
                // Disconnecting after each failure makes the next iteration reconnect before it
                // sends.
                disconnect();
                
                // Rethrow exception on last attempt
                if (attempt == connectAttempts) {
                    throw ioe;
                }
            }
        }

        // This is reached only if the connection was closed or the thread was interrupted before a
        // send succeeded.
        throw new IOException("Connection is not open");
    }

    /**
     * @see HttpSocketChannelClientConnection#send(Object)
     */
    public void send(final Object o)
            throws IOException {
        if (!isWritable()) {
            throw new UnsupportedOperationException();
        }

        startWork();
        
        boolean success = false;
        try {
            sendAndRetry(o);
            
            success = true;
        } finally {
            endWork();

            // A closed connection is not unregistered again after a failed send.
            if (!success && isOpen()) {
                unregister();
            }
        }
    }
    
    /**
     * Read single message sent by the peer
     *
     * @return message Message instance. If null no more messages are left
     * to read
     *
     * @throws IOException If I/O error occurs
     */
    protected abstract Message receiveSingleMessage()
            throws IOException;
    
    /**
     * Receive messages from peer. Number of connect attempts can be specified
     * here to retry as many times as possible
     * 
     * @exception IOException If failure occurs and cannot be recovered
     */
    protected void receiveAllAndRetry()
            throws IOException {
        // The counter starts at 1 and is compared before it is incremented. With 3 attempts,
        // failures 1 and 2 reconnect and failure 3 rethrows.
        int attempt =1;

        int connectAttempts = getConnectAttempts() > 0 ?
                                    getConnectAttempts() : 1;

        // Closing the connection or interrupting the thread ends the loop normally, without an
        // exception.
        while (isOpen()) {
            try {
                // Attempt to reconnect
                if (!isConnected()) {
                    if (getLogger().isWarnEnabled()) {
                        getLogger().warn("Receiving interrupted. Attempt " +
                                         attempt + ". Reconnecting...");
                    }
                    connect();
                }

                // Retrieve single message
                Message message = receiveSingleMessage();
                
                // If null is returned no more messages are left
                if (message != null) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Received message " + message);
                    }

                    // Post the message
                    getSessionConnection().postInbound(message);

                    // Reset the counter only after the message successfully
                    // posted
                    attempt = 1;
                } else {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Reached end of messages");
                    }
                    // A null message is the peer's end-of-messages marker, sent by
                    // signalConnectionClose.
                    break;
                }
            } catch (IOException ioe) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(ioe);
                }

                disconnect();

                // Rethrow exception on last attempt
                if (attempt++ == connectAttempts) {
                    throw ioe;
                }
            }
        }
    }
    
    /**
     * Initialize input channel reader thread to process the given worker
     * work item
     * 
     * @param workItem Work item to run within the thread
     *
     * @return New reader thread
     */
    protected abstract Thread initReaderThread(final Runnable workItem);
    
    /**
     * Input channel worker item
     *
     */
    protected class ReaderWorkItem
            implements Runnable {
        /**
         * Receive all the messages until end-of-messages signal or a
         * critical error is detected
         * @see Runnable#run()
         */
        public void run() {
            try {
                startWork();
                boolean success = false;
                try {
                    receiveAllAndRetry();
                    
                    // All messages have been received
                    disconnect();

                    success = true;
                } finally {
                    endWork();
                    
                    // Unregistering is skipped when the connection was closed on purpose.
                    if (!success && isOpen()) {
                        unregister();
                    }               
                }
            }
            catch(Throwable th) {
                handleThrowable(th);
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("Reading operation is interrupted");
                }                    
            }
        }
    }
    
    /**
     * @see HttpSocketChannelClientConnection#handleChannelInput()
     */
    public void handleChannelInput()
            throws IOException {
        if (!isReadable()) {
            throw new UnsupportedOperationException();
        }

        // Each call starts a new reader thread, so it should be called once per connection.
        Thread readerThread = initReaderThread(new ReaderWorkItem());        
        readerThread.start();
    }
}
