/*
 * Parses HTTP requests arriving on a buffered channel into header maps and messages, as a
 * two-state machine driven by the inherited reader. It starts by splitting input at the blank line
 * that ends the headers. parseHeader turns those bytes into a header map, and callback hands it to
 * the registration listener. When the headers carry Transfer-Encoding, the terminators switch to
 * CRLF so that each chunk's size line and data are read in turn. Each chunk is restored into a
 * Message for the input listener, and an empty chunk returns the reader to header mode.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.io.HttpIO;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.AbstractBufferedChannelReader;
import com.jaltatia.util.messaging.impl.io.InputListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * @hidden
 *
 */
public class HttpBufferedChannelRequestReader extends AbstractBufferedChannelReader {


    public static final byte[] CR = new byte[] {13};
    public static final byte[] LF = new byte[] {10};
    public static final byte[] CRLF = new byte[] {13, 10};
    public static final byte[] CRLFCRLF = new byte[] {13, 10, 13, 10};

    /**
     * initHeadersType picks one of these once, in the constructor. Subclasses override it to read
     * responses instead.
     */
    protected static int HEADERS_TYPE_REQUEST = 0;
    protected static int HEADERS_TYPE_RESPONSE = 1;

    /**
     * False while reading a header block and true inside a chunked body. callback flips it, and
     * parseHeader uses it to choose the parser.
     */
    private boolean _headersProcessed;
    private final int _headersType;

    protected final HttpIO _io;
    protected final InputListener _inputListener;

    protected final InputListener _registrationListener;

    protected HttpBufferedChannelRequestReader(InputListener registrationListener, InputListener inputListener) {
        super(CRLFCRLF, null);

        _registrationListener = registrationListener;
        _inputListener = inputListener;
        _io = new HttpIO();
        _headersProcessed = false;
        // initHeadersType runs during this constructor, before any subclass fields are set, so
        // overrides must return a value without relying on them.
        _headersType = initHeadersType();
    }

    protected int initHeadersType() {
        return HEADERS_TYPE_REQUEST;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        _io.setEncryptionKey(encryptionKey);
    }

    protected Object parseHeader(byte[] bytes) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        if (_headersProcessed) {
            return _io.readDataChunkDescriptor(is);
        } else {
            if (_headersType == HEADERS_TYPE_REQUEST) {
                return _io.readRequestHeaders(is);
            } else {
                return _io.readResponseHeaders(is);
            }
        }
    }

    protected Object parseBody(byte[] bytes) throws IOException {
        return bytes;
    }

    protected Object parseFooter(byte[] bytes) throws IOException {
        return bytes;
    }

    protected void callback(Object header, Object body, Object footer) throws IOException {
        if (_headersProcessed) {
            //read chunk
            Message message = retreiveMessage((Map) header, body);
            if (message != null) {
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Received chunk " + message);
                }
                _inputListener.onInput(message);
            } else {
                // A chunk that yields no message ends the chunk sequence. The terminators go back
                // to the header settings, and the registration listener gets null as the end
                // marker.
                _headersProcessed = false;
                setHeaderTerminator(CRLFCRLF);
                setFooterTerminator(null);
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Received end of chunks. Finished processing body");
                }
                _registrationListener.onInput(null);
            }
        } else {
            //read headers

            if (header == null) {
                throw new IOException(((_headersType == HEADERS_TYPE_REQUEST) ? "Request" : "Response") +
                        " format mismatch. No headers specified");
            }

            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Received headers " + header);
            }

            Map headers = (Map) header;
            // Any Transfer-Encoding header, whatever its value, selects chunked mode. Otherwise a
            // body read by the base reader is stored under "__http_body__" in the same map that
            // goes to the registration listener.
            if (headers.containsKey("Transfer-Encoding")) {
                //chunked body
                _headersProcessed = true;
                setHeaderTerminator(CRLF);
                setFooterTerminator(CRLF);
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Finished processing headers. Start receiving chunks...");
                }
            } else if (body != null) {
                headers.put("__http_body__", body);
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("Received non-chunked body");
                }
            }
            _registrationListener.onInput(header);
        }
    }

    /**
     * A zero-length byte array, or a body of any other type, gives null, which callback treats as
     * the end of the chunks. A Message body is passed through unchanged.
     */
    protected Message retreiveMessage(Map headers, Object body) throws IOException {
        if (body instanceof byte[]) {
            byte[] bytes = (byte[]) body;
            if (bytes.length > 0) {
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);

                Object msgContainer = _io.readObject(is, bytes.length);
                return MessageImpl.restore(msgContainer);
            }
        } else if (body instanceof Message) {
            return (Message) body;
        }

        return null;
    }

    /**
     * A missing or empty Content-Length gives 0. Maps carrying "__http_request_line__" are read as
     * decimal and all others as base 16, so "1A" gives 26 in a map without that key. Bad digits
     * become an IOException.
     */
    protected long retreiveBodyLength(Object header) throws IOException {
        Map headers = (Map) header;
        String lengthStr = (String) headers.get("Content-Length");
        long length = 0;

        if (lengthStr != null && lengthStr.length() > 0) {
            try {
                if (headers.containsKey("__http_request_line__")) {
                    length = Long.parseLong(lengthStr);
                } else {
                    length = Long.parseLong(lengthStr, 16);
                }
            } catch (NumberFormatException nfe) {
                throw new IOException("NumberFormatException: " + nfe.getMessage());
            }
        }

        return length;
    }
}
