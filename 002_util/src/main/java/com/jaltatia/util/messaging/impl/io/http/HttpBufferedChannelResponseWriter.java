/*
 * Turns a sequence of objects into HTTP bytes for a buffered channel, mirroring the reader's two
 * states. In header mode the object must be a header map. With Content-Length or "__http_body__"
 * the whole message is written in one go; otherwise only the headers go out and the writer enters
 * chunk mode. In chunk mode each Message becomes one data chunk, and null writes the end-of-chunks
 * marker and returns to header mode. Each call returns a new buffer holding only that call's
 * bytes.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.io.HttpIO;
import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.BufferedChannelWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * @hidden
 *
 */
public class HttpBufferedChannelResponseWriter implements BufferedChannelWriter {

    private final Log _logger = LogFactory.getLog(getClass().getName());

    protected static int HEADERS_TYPE_REQUEST = 0;
    protected static int HEADERS_TYPE_RESPONSE = 1;

    /**
     * Set only after headers without a length or body are written, so callers must send chunk
     * messages and then null before the next header map.
     */
    private boolean _headersProcessed;
    private final int _headersType;

    protected final HttpIO _io;

    protected HttpBufferedChannelResponseWriter() {
        _io = new HttpIO();
        _headersProcessed = false;
        // initHeadersType is called from this constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        _headersType = initHeadersType();
    }

    protected int initHeadersType() {
        return HEADERS_TYPE_RESPONSE;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        _io.setEncryptionKey(encryptionKey);
    }

    public ByteBuffer writeToBuffer(Object obj) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (_headersProcessed) {
            //write chunk
            if (obj != null) {
                Message message = (Message) obj;
                _io.writeDataChunk(MessageImpl.save(message), os, message.getCompression());
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Sending chunk " + message);
                }
            } else {
                _io.writeEndOfChunks(os);
                _headersProcessed = false;
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Sending end of chunks. Finished processing body");
                }
            }
        } else {
            //write headers
            if (obj != null) {
                Map headers = (Map) obj;
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Sending headers " + headers);
                }

                // Either key marks a non-chunked message. "__http_body__" is removed from the
                // caller's map so it is not written as a header. If it held no body, only the
                // headers are written and the state stays unchanged.
                if (headers.containsKey("Content-Length") || headers.containsKey("__http_body__")) {
                    //non-chunked body
                    Message message = (Message) headers.remove("__http_body__");
                    if (message != null) {
                        if (_headersType == HEADERS_TYPE_REQUEST) {
                            _io.writeNonChunkedRequest(headers, message, os, message.getCompression());
                        } else {
                            _io.writeNonChunkedResponse(headers, message, os, message.getCompression());
                        }
                        if (getLogger().isTraceEnabled()) {
                            getLogger().trace("Sending non-chunked body " + message);
                        }
                    } else {
                        if (_headersType == HEADERS_TYPE_REQUEST) {
                            _io.writeRequest(headers, os);
                        } else {
                            _io.writeResponse(headers, os);
                        }
                    }
                } else {
                    if (_headersType == HEADERS_TYPE_REQUEST) {
                        _io.writeRequest(headers, os);
                    } else {
                        _io.writeResponse(headers, os);
                    }
                    _headersProcessed = true;
                    if (getLogger().isTraceEnabled()) {
                        getLogger().trace("Finished processing headers. Start sending chunks...");
                    }
                }
            } else {
                // A null in header mode is only logged, and the returned buffer is then empty.
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(((_headersType == HEADERS_TYPE_REQUEST) ? "Request" : "Response") +
                            " format mismatch. No headers specified");
                }
            }
        }

        return ByteBuffer.wrap(os.toByteArray());
    }

    protected Log getLogger() {
        return _logger;
    }

    /**
     * Only logs the throwable. Nothing is rethrown or reset, so the header and chunk state is left
     * as it was.
     */
    protected void handleThrowable(final Throwable th) {
        if (getLogger().isErrorEnabled()) {
            getLogger().error("Cought Unhandled Exception", th);
        }
    }
}
