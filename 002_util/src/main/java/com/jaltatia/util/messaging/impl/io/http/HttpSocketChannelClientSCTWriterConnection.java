package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;

/**
 * <code>HttpSocketChannelClientSCTWriterConnection</code> implements
 * writer socket channel client connection that sends messages as
 * data chunks.
 */
public class HttpSocketChannelClientSCTWriterConnection extends HttpSocketChannelClientSCTConnection {
    //
    // Constructors
    //

    public HttpSocketChannelClientSCTWriterConnection(SessionConnection sessionConnection,
                                                      int reconnectAttemptsAllowed) {
        // Writing and chunked; this type never reads responses.
        super(sessionConnection,
              TYPE_WRITE | TYPE_CHUNKED,
              reconnectAttemptsAllowed);
    }

    //
    // Abstract methods implementation
    //

    protected Thread initReaderThread(Runnable readerWorkItem) {
        throw new UnsupportedOperationException();
    }

    protected void connect() throws IOException {
        super.connect();

        // No response headers are read; the connection counts as established once its headers are
        // written.
        sendRequestHeaders(getRequestHeaders());

        // Reset the reconnect counter once connected
        resetConnectAttempts();
    }

    public void sendSingleMessage(Message message) throws IOException {
        // A null message writes the end-of-chunks marker, which ends the request body.
        if(message != null) {
            // Convert message to an object chunk and write it out
            _io.writeDataChunk(MessageImpl.save(message), _os,
					message.getCompression());
            // Flushed after each chunk, so every message goes out at once rather than waiting in a
            // buffer.
            _os.flush();
        }
        else {
            _io.writeEndOfChunks(_os);
            _os.flush();
        }
    }

    protected Message receiveSingleMessage() throws IOException {
        throw new UnsupportedOperationException();
    }
}
