/*
 * Reads responses with the request reader's header and chunk logic, choosing the response header
 * parser through initHeadersType. checkResponse lets callers pass a received header map to the
 * shared HttpIO for checking.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.io.HttpResponseException;
import com.jaltatia.util.messaging.impl.io.InputListener;

import java.util.Map;

/**
 * @hidden
 *
 */
public class HttpBufferedChannelResponseReader extends HttpBufferedChannelRequestReader {

    protected HttpBufferedChannelResponseReader(InputListener registrationListener, InputListener inputListener) {
        super(registrationListener, inputListener);
    }

    protected int initHeadersType() {
        return HEADERS_TYPE_RESPONSE;
    }

    public void checkResponse(Map header) throws HttpResponseException {
        _io.checkResponse(header);
    }

}
