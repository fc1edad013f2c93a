package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * This class defines socket channel writer connection over HTTP for sending outbound
 * messages to the messaging servers.
 *
 */
public class HttpSocketChannelClientURLWriterConnection
                            extends HttpSocketChannelClientURLConnection {

    /**
     * Indicates whether this connection is still connected
     */
    private boolean _isConnected = false;

    /**
     * The constructor.
     *
     * @param sessionConnection The parent {@link SessionConnection} instance.
     * @param reconnectAttemptsAllowed The number of connection reconnect attempts allowed
     * before treating this {@link SessionConnection} as fatal and letting the upper level handle it.
     *
     * @throws IOException In case connection cannot be created.
     */
    public HttpSocketChannelClientURLWriterConnection(SessionConnection sessionConnection,
                                                      int reconnectAttemptsAllowed)
                                                                         throws IOException {
        super(sessionConnection, TYPE_WRITE,
              reconnectAttemptsAllowed);
    }

    /** {@inheritDoc} */
    @Override
    protected Thread initReaderThread(final java.lang.Runnable readerWorkItem) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    protected void connect() throws IOException {
        _isConnected = true;
    }

    /** {@inheritDoc} */
    @Override
    protected void disconnect() {
        _isConnected = false;
    }

    /**
     * Returns true if connected, false otherwise.
     */
    @Override
    public boolean isConnected() {
        return _isConnected;
    }

    /** {@inheritDoc} */
    @Override
    public void sendSingleMessage(Message message) throws IOException {
        if (message != null) {
            // One HTTP request per message. The finally block releases the connection even when
            // writing or the response check fails.
            HttpURLConnection urlConnection = createUrlConnection();
            try {
                urlConnection.setDoOutput(true);
                // The headers must be set before getOutputStream(), which connects the request.
                setRequestHeaders(urlConnection);
                OutputStream os = urlConnection.getOutputStream();
                _io.writeObject(MessageImpl.save(message), message.getCompression(), os);
                // The body is closed before the response is read, so the full message is sent
                // first.
                os.close();
                Map responseHeaders = readResponseHeaders(urlConnection);
                checkResponse(responseHeaders);
                resetConnectAttempts();
            } finally {
                urlConnection.disconnect();
            }
        } else {
            // A null message sends nothing; it only logs.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Socket Connection Disconnected");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Message receiveSingleMessage() throws IOException {
        throw new UnsupportedOperationException();
    }

}
