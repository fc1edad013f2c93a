/*
 * Write-only NIO HTTP client connection: it passes TYPE_WRITE, to which the parent adds
 * TYPE_CHUNKED, so requests use POST and the cookie carries CONNTYPE.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.SelectorRunner;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

public class HttpSocketChannelClientNIOWriterConnection extends HttpSocketChannelClientNIOConnection {
    //
    // Constructors
    //

    /**
     * Creates an instance of <code>HttpSocketChannelClientNIOWriterConnection</code>.
     *
     * @param sessionConnection <code>SessionConnection</code> instance.
     * @param selectorRunner <code>SelectorRunner</code> instance.
     */
    public HttpSocketChannelClientNIOWriterConnection(SessionConnection sessionConnection,
                                                      SelectorRunner selectorRunner) {
        // Non-readable: the parent registers straight after sending headers and treats response
        // headers as end of response.
        super(sessionConnection, TYPE_WRITE, selectorRunner);
    }
}
