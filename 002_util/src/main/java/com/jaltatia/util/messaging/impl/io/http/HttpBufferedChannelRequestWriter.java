/*
 * Writes requests rather than responses, reusing the response writer's header and chunk state
 * machine by overriding initHeadersType.
 */
package com.jaltatia.util.messaging.impl.io.http;

/**
 * @hidden
 *
 */
public class HttpBufferedChannelRequestWriter extends HttpBufferedChannelResponseWriter {

    protected HttpBufferedChannelRequestWriter() {
        super();
    }

    protected int initHeadersType() {
        return HEADERS_TYPE_REQUEST;
    }

}
