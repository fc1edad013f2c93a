/*
 * Write-only blocking connection that sends each message as a complete non-chunked HTTP request
 * and then reads and checks the response headers before returning. No headers are sent when
 * connecting; they go out with every message. Reading and reader threads are unsupported.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.util.Map;

/**
 * <code>HttpSocketChannelClientSCTNonChunkedWriterConnection</code> implements
 * writer socket channel client connection that sends each message
 * as a non-chunked request.
 */
public class HttpSocketChannelClientSCTNonChunkedWriterConnection extends HttpSocketChannelClientSCTConnection {
    //
    // Constructors
    //

    public HttpSocketChannelClientSCTNonChunkedWriterConnection(SessionConnection sessionConnection,
                                                                int reconnectAttemptsAllowed) {
        super(sessionConnection,
              TYPE_WRITE,
              reconnectAttemptsAllowed);
    }

    //
    // Abstract methods implementation
    //

    protected Thread initReaderThread(Runnable readerWorkItem) {
        // A writer has no reader thread.
        throw new UnsupportedOperationException();
    }

    protected void connect() throws IOException {
        // The reconnect count is reset as soon as the socket connects, since no headers are
        // exchanged at this point.
        super.connect();

        // Reset the reconnect counter once connected
        resetConnectAttempts();
    }

    public void sendSingleMessage(Message message) throws IOException {
        // A null message is ignored; nothing is written.
        if(message != null) {
            Map requestHeaders = getRequestHeaders();
            // Each call writes the current request headers together with the saved message body,
            // using the message's own compression setting.
            _io.writeNonChunkedRequest(requestHeaders,
                                       MessageImpl.save(message),
                                       _os, message.getCompression());
            _os.flush();

            if (getLogger().isDebugEnabled())
                getLogger().debug("Sent headers " + requestHeaders);

            // Blocks until the response headers arrive, so each message is a full request/response
            // round trip before the next can be sent.
            Map responseHeaders = _io.readResponseHeaders(_is);
            if (getLogger().isDebugEnabled())
                getLogger().debug("Received headers " + responseHeaders);

            checkResponse(responseHeaders);
        }
    }

    protected Message receiveSingleMessage() throws IOException {
        throw new UnsupportedOperationException();
    }
}
