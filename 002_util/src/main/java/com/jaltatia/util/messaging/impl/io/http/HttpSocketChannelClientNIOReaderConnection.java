/*
 * Read-only NIO HTTP client connection: it passes TYPE_READ, to which the parent adds
 * TYPE_CHUNKED, so the parent's GET/POST choice, cookie contents and registration timing follow a
 * readable, non-writable type.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.SelectorRunner;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

public class HttpSocketChannelClientNIOReaderConnection extends HttpSocketChannelClientNIOConnection {
    //
    // Constructors
    //

    /**
     * Creates an instance of <code>HttpSocketChannelClientNIOReaderConnection</code>.
     *
     * @param sessionConnection <code>SessionConnection</code> instance.
     * @param selectorRunner <code>SelectorRunner</code> instance.
     */
    public HttpSocketChannelClientNIOReaderConnection(SessionConnection sessionConnection,
                                                      SelectorRunner selectorRunner) {
        // Registration waits for the response headers.
        super(sessionConnection, TYPE_READ, selectorRunner);
    }
}
