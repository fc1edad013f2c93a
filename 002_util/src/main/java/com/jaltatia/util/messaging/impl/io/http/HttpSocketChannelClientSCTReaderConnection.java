/*
 * Read-only blocking connection that receives messages as data chunks. connect() refreshes the
 * Cookie with the last received id, opens the socket, sends GET headers, reads and checks the
 * response headers and records the peer's LASTID. After that, receiveSingleMessage() reads one
 * chunk per call on a daemon thread made by initReaderThread(). Sending is unsupported.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.util.Map;

/**
 * <code>HttpSocketChannelClientSCTReaderConnection</code> implements
 * reader socket channel client connection.
 */
public class HttpSocketChannelClientSCTReaderConnection extends HttpSocketChannelClientSCTConnection {
    //
    // Private members
    //

    /**
     * Reader thread.
     */
    private Thread _readerThread;

    /**
     * ThreadGroup for the reader thread.
     */
    private ThreadGroup _threadGroup;

    //
    // Constructors
    //

    public HttpSocketChannelClientSCTReaderConnection(SessionConnection sessionConnection,
                                                      int reconnectAttemptsAllowed,
                                                      ThreadGroup threadGroup) {
        // TYPE_CHUNKED is set because messages arrive as data chunks.
        super(sessionConnection,
              TYPE_READ | TYPE_CHUNKED,
              reconnectAttemptsAllowed);
        _readerThread = null;
        _threadGroup = threadGroup;
    }

    //
    // Abstract methods implementation
    //

    protected Thread initReaderThread(Runnable readerWorkItem) {
        synchronized(this) {
            // Each call makes a new thread, named after the session id, and replaces the stored
            // one.
            _readerThread = new Thread(_threadGroup, readerWorkItem, getSessionId());
            // A daemon thread does not keep the JVM running on its own.
            _readerThread.setDaemon(true);
        }
        return _readerThread;
    }

    protected void updateCookie() {
        String lastReceivedId = null;

        SessionConnection sessionConnection = getSessionConnection();
        // Only an HttpSessionConnection supplies a last received id; otherwise a warning is logged
        // and just the default cookie is used.
        if (sessionConnection instanceof HttpSessionConnection)
            lastReceivedId = ((HttpSessionConnection)sessionConnection).getLastReceivedId();
        else
        {
            if (getLogger().isWarnEnabled())
                getLogger().warn("Operation requires HttpSessionConnection instance");
        }

        // With default "SESSIONID=abc" and last id "42" the cookie is "SESSIONID=abc;LASTID=42";
        // with neither part present the Cookie header is removed.
        StringBuffer cookie = new StringBuffer();
        if (_defaultCookie != null)
            cookie.append(_defaultCookie);
        if (lastReceivedId != null)
        {
            if (cookie.length() > 0)
                cookie.append(';');
            cookie.append("LASTID").append("=").append(lastReceivedId);
        }

        if (cookie.length() > 0)
            getRequestHeaders().put("Cookie", cookie.toString());
        else
            getRequestHeaders().remove("Cookie");
    }

    protected void connect() throws IOException {
        // The Cookie must be updated before the headers are sent below.
        updateCookie();

        super.connect();

        sendRequestHeaders(getRequestHeaders());

        Map responseHeaders = receiveResponseHeaders();

        // The connect-attempt reset and the LASTID update come after this check, so if
        // checkResponse() throws, neither happens.
        checkResponse(responseHeaders);

        resetConnectAttempts();

        updateLastPeerReceivedId(responseHeaders);
    }

    public void close() {
        synchronized(this) {
            // Only marks the connection closed; the socket is left open.
            markClosed();
        }
    }

    public void sendSingleMessage(Message message) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Each call blocks on _is for exactly one data chunk.
     */
    protected Message receiveSingleMessage() throws IOException {
        // Read next object chunk from the stream
        Object msgContainer = _io.readDataChunk(_is);

        // And restore the message
        return MessageImpl.restore(msgContainer);
    }
}
