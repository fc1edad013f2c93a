package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * This class defines socket channel reader connection over HTTP for receiving inbound
 * messages from the messaging brokers.
 *
 */
public class HttpSocketChannelClientURLReaderConnection
                                extends HttpSocketChannelClientURLConnection {

    private InputStream _is;
    private Thread _readerThread;
    private ThreadGroup _threadGroup;

    private HttpURLConnection _urlConnection = null;

    /**
     * The constructor.
     *
     * @param sessionConnection The parent {@link SessionConnection} instance.
     * @param reconnectAttemptsAllowed The number of reconnect attempts allowed before
     * treating this {@link SessionConnection} as fatal and letting the upper level handle it.
     * @param threadGroup The {@link ThreadGroup} the reader thread will be associated with
     *
     * @throws IOException In case connection cannot be created.
     */
    public HttpSocketChannelClientURLReaderConnection(SessionConnection sessionConnection,
                                                      int reconnectAttemptsAllowed,
                                                      ThreadGroup threadGroup) throws IOException {
        super(sessionConnection, TYPE_READ | TYPE_CHUNKED,
              reconnectAttemptsAllowed);
        this._is = null;
        this._readerThread = null;
        this._threadGroup = threadGroup;
    }

    /**
     * Initializes the reader thread as a daemon thread in the configured
     * thread group, named after the session Id.
     *
     * @param readerWorkItem Reader work {@link Runnable} workItem.
     *
     * @return {@link Thread} representing the reader thread.
     */
    @Override
    protected Thread initReaderThread(final java.lang.Runnable readerWorkItem) {
        // Uses the same monitor as close(), so creating the thread and closing the connection do
        // not interleave.
        synchronized (this) {
            _readerThread = new Thread(_threadGroup, readerWorkItem, getSessionId());
            // A daemon thread, so an idle reader does not keep the JVM alive.
            _readerThread.setDaemon(true);
        }
        return _readerThread;
    }

    /**
     * Updates HTTP headers with the id of the last message received.
     */
    @SuppressWarnings("unchecked")
    protected void updateCookie() {
        String lastReceivedId = null;
        SessionConnection sessionConnection = getSessionConnection();
        if (sessionConnection instanceof HttpSessionConnection) {
            lastReceivedId = ((HttpSessionConnection)sessionConnection).getLastReceivedId();
        } else {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("Operation requires HttpSessionConnection instance");
            }
        }
        // Example: default cookie "SESSIONID=abc" with last id "42" gives
        // "SESSIONID=abc;LASTID=42". With neither value present, the Cookie header is removed
        // rather than sent empty.
        StringBuffer cookie = new StringBuffer();
        if (_defaultCookie != null) {
            cookie.append(_defaultCookie);
        }
        if (lastReceivedId != null) {
            if (cookie.length() > 0) {
                cookie.append(';');
            }
            cookie.append("LASTID")
                  .append("=").append(lastReceivedId);
        }
        if (cookie.length() > 0) {
            getRequestHeaders().put("Cookie", cookie.toString());
        } else {
            getRequestHeaders().remove("Cookie");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void connect() throws IOException {
        // A fresh connection on every connect() or reconnect, so each attempt re-sends the current
        // cookie.
        _urlConnection = createUrlConnection();
        _urlConnection.setDoOutput(false);
        // Runs before the headers are copied onto the connection, so the server learns the latest
        // received id.
        updateCookie();
        setRequestHeaders(_urlConnection);
        Map responseHeaders = readResponseHeaders(_urlConnection);
        checkResponse(responseHeaders);
        _is = _urlConnection.getInputStream();
        // Reached only when every step above returned without an exception, so failed attempts
        // keep counting toward the reconnect limit.
        resetConnectAttempts();
    }

    /** {@inheritDoc} */
    @Override
    protected void disconnect() {
        // The null check makes repeated calls harmless. Afterwards isConnected() reports false.
        if (_urlConnection != null) {
            _urlConnection.disconnect();
            _urlConnection = null;
            _is = null;
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Socket Connection Disconnected");
            }
        }
    }

    /**
     * Returns true if connected, false otherwise.
     */
    @Override
    public boolean isConnected() {
        return _urlConnection != null;
    }

    /**
     * Closes the connection (called external to trigger close initiated from the
     * framework itself).
     */
    @Override
    public void close() {
        synchronized (this) {
            markClosed();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Message receiveSingleMessage() throws IOException {
        Object msgContainer = _io.readObject(_is, -1);
        return MessageImpl.restore(msgContainer);
    }

    /** {@inheritDoc} */
    @Override
    public void sendSingleMessage(Message message) throws IOException {
        throw new UnsupportedOperationException();
    }

}
