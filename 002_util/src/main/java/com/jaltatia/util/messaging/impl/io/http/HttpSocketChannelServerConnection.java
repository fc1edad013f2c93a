package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.io.AbstractSocketChannelConnection;
import com.jaltatia.util.messaging.impl.io.BufferedChannelHandler;
import com.jaltatia.util.messaging.impl.io.InputListener;
import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Server-specific socket channel connection over HTTP for various kinds of
 * traffic exchange with the messaging clients. This class performs HTTP
 * headers processing and underlying messages post-processing, as well as
 * registration/unregistration of inbound or outbound socket channels in/from
 * the corresponding session.
 * <p>
 * <h3>Responsibilities</h3>
 *
 * <ul>
 * <li>
 * handling socket channel events
 * </li>
 * <li>
 * registering/unregistering particular socket channel inside the corresponding
 * session
 * </li>
 * <li>
 * sending HTTP headers on the request/response
 * </li>
 * <li>
 * posting messages to the right session
 * </li>
 * </ul>
 *
 */
public class HttpSocketChannelServerConnection
                                extends AbstractSocketChannelConnection {

    private SocketChannel _socketChannel;
    private BufferedChannelHandler _channelHandler;
    private HttpBufferedChannelRequestReader _bufferedReader;
    private HttpBufferedChannelResponseWriter _bufferedWriter;
    private InputListener _registrationListener;
    private InputListener _inputListener;
    private String _sessionId;
    private WeakReference _sessionConnectionRef;
    private Map _sessions;
    private boolean _registered;

    /**
     * Construct NIO server connection.
     *
     * @param socketChannel The socket channel connection will be associated with
     * @param sessions The map of sessions available
     */
    public HttpSocketChannelServerConnection(SocketChannel socketChannel,
                                             Map sessions) throws IOException {
        super(0);
        this._socketChannel = socketChannel;
        this._registrationListener = new ChannelRegistrationListener();
        this._inputListener = new ChannelInputListener();
        // The reader reports parsed request headers, or null at the end of a chunked request, to
        // the registration listener, and decoded messages to the input listener.
        this._bufferedReader = new HttpBufferedChannelRequestReader(_registrationListener,
                                                                    _inputListener);
        this._bufferedWriter = new HttpBufferedChannelResponseWriter();
        this._channelHandler = new BufferedChannelHandler(_socketChannel,
                                                          _bufferedReader,
                                                          _bufferedWriter);
        this._sessionId = null;
        this._sessionConnectionRef = null;
        this._sessions = sessions;
        this._registered = false;
    }

    /** {@inheritDoc} */
    @Override
    public String getSessionId() {
        return _sessionId;
    }

    /**
     * Sets the session Id for this connection.
     *
     * @param sessionId The session Id.
     */
    protected void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }

    /**
     * Returns {@link SocketChannel} instance, may be <code>null</code> in case this
     * connection was forceDisconnected and was not yet bound to some socket channel.
     *
     * @return {@link SocketChannel} instance, may be <code>null</code>.
     */
    public SocketChannel getSocketChannel() {
        return _socketChannel;
    }

    /**
     * Sets the underlying {@link SocketChannel} instance.
     *
     * @param socketChannel The socket channel instance connection will be associated with
     */
    protected void setSocketChannel(SocketChannel socketChannel) {
        this._socketChannel = socketChannel;
    }

    /**
     * Disconnects this connection from the underlying {@link SocketChannel}.
     */
    protected void disconnect() {
        try {
            if (_socketChannel.isOpen()) {
                _socketChannel.close();
            }
        } catch (IOException ioe) {
            handleThrowable(ioe);
        }
    }

    /**
     * Registers this connection with the session specified in the HTTP headers.
     *
     * @param sessionId The unique session ID.
     * @param type The connection type.
     * @param requestHeaders The HTTP headers associated with the registration request.
     */
    @SuppressWarnings("unchecked")
    protected void register(String sessionId,
                            int type,
                            Map requestHeaders) {
        // The id and type are stored before the lookup, so the log lines and the later
        // isWritable()/isReadable() checks see them even when the session is unknown.
        setSessionId(sessionId);
        setType(type);
        SessionConnection sessionConnection =
                        (SessionConnection)_sessions.get(getSessionId());
        String responseStatus = "200 OK";
        if (sessionConnection != null) {
            // The session key is installed on both reader and writer before any response below is
            // written.
            if (sessionConnection.getEncryptionKey() != null) {
                _bufferedReader.setEncryptionKey(sessionConnection.getEncryptionKey());
                _bufferedWriter.setEncryptionKey(sessionConnection.getEncryptionKey());
            }
            // Must be set before updateLastPeerReceivedId() and respondWithChunks(), which read
            // the session through this reference.
            _sessionConnectionRef = new WeakReference(sessionConnection);
        } else {
            responseStatus = "401 Unauthorized";
        }
        try {
            // An unknown session always takes this branch, whatever the connection type, so it
            // gets a 401 response.
            if (isWritable() || sessionConnection == null) {
                // The status stays "200 OK" only when the session was found, so bind() below
                // always has a non-null target.
                if (responseStatus == "200 OK") {
                    updateLastPeerReceivedId(requestHeaders);
                    // The chunked response headers go out before bind(). The session can only
                    // write on this channel after its response has started.
                    respondWithChunks(responseStatus);
                    if (sessionConnection.bind(this)) {
                        _registered = true;
                        if (isReadable()) {
                            if (getLogger().isInfoEnabled()) {
                                getLogger().info("Registered outbound/inbound socket connection (" +
                                                 _socketChannel.hashCode() + ") " +
                                                 _socketChannel + " for existing session '" +
                                                 _sessionId + "'");
                            }
                        } else {
                            if (getLogger().isInfoEnabled()) {
                                getLogger().info("Registered outbound socket connection (" +
                                                 _socketChannel.hashCode() + ") " +
                                                 _socketChannel + " for existing session '" +
                                                 _sessionId + "'");
                            }
                        }
                    } else {
                        if (getLogger().isErrorEnabled()) {
                            getLogger().error("Could not register socket connection (" +
                                              _socketChannel.hashCode() + ") " +
                                              _socketChannel + " for session '" +
                                              _sessionId + "'. Internal error");
                        }
                        send(null);
                    }
                } else {
                    respond(responseStatus);
                    if (getLogger().isErrorEnabled()) {
                        getLogger().error("Could not register socket connection (" +
                                          _socketChannel.hashCode()  + ") " +
                                          _socketChannel + " for session '" +
                                          _sessionId + "'. Session does not exist");
                    }
                }
            } else {
                // The cast assumes that sessions in the map used for inbound channels are
                // HttpSessionServerConnection instances.
                if (isReadable()) {
                    ((HttpSessionServerConnection)sessionConnection).setInboundChannelConnection(this);
                    _registered = true;
                    if (!isChunked()) {
                        if (getLogger().isInfoEnabled()) {
                            getLogger().info("Registered inbound non-chunked socket connection (" +
                                             _socketChannel.hashCode() + ") " + _socketChannel +
                                             " for existing session '" + _sessionId + "'");
                        }
                        // Non-chunked requests carry exactly one message in the body. It is
                        // dispatched, answered with 200 and an empty body, and the connection is
                        // unregistered at once.
                        Object body = requestHeaders.get("__http_body__");
                        Message message = _bufferedReader.retreiveMessage(requestHeaders, body);
                        if (message != null) {
                            _inputListener.onInput(message);
                        }
                        // A PING also produces a "clientIsAlive" message for the session.
                        if (message != null && message.getName().equals("PING")) {
                            _inputListener.onInput(createMessage("clientIsAlive"));
                        }
                        respond(responseStatus);
                        unregister();
                    } else {
                        if (getLogger().isInfoEnabled()) {
                            getLogger().info("Registered inbound socket connection (" +
                                             _socketChannel.hashCode() + ") " +
                                             _socketChannel + " for existing session '" +
                                             _sessionId + "'");
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // Any failure while responding closes the channel and undoes the registration.
            handleChannelDisconnect(ioe);
        }
    }

    /**
     * Unregisters this connection from the session.
     */
    protected void unregister() {
        // The flag is cleared first, so a nested call, for example through
        // handleChannelDisconnect(), becomes a no-op.
        if (_registered) {
            _registered = false;
            if (_sessionConnectionRef != null) {
                SessionConnection sessionConnection = (SessionConnection)_sessionConnectionRef.get();
                // A writable connection is removed with unbind(); a read-only one clears the
                // session's inbound channel.
                if (isWritable()) {
                    if (sessionConnection != null) {
                        if (sessionConnection.unbind(this)) {
                            if (getLogger().isInfoEnabled()) {
                                getLogger().info("Unregistered socket connection (" +
                                                 _socketChannel.hashCode() + ") " +
                                                 _socketChannel + " from existing session '" +
                                                 _sessionId + "'");
                            }
                        } else {
                            if (getLogger().isErrorEnabled()) {
                                getLogger().error("Could not unregister socket connection (" +
                                                  _socketChannel.hashCode() + ") " +
                                                  _socketChannel + " from session '" +
                                                  _sessionId + "'. Internal error");
                            }
                        }
                    }
                } else {
                    if (isReadable()) {
                        if (sessionConnection != null) {
                            ((HttpSessionServerConnection)sessionConnection).setInboundChannelConnection(null);
                        }
                        if (getLogger().isInfoEnabled()) {
                            getLogger().info("Unregistered socket connection (" +
                                             _socketChannel.hashCode() + ") " +
                                              _socketChannel + " from existing session '" +
                                              _sessionId + "'");
                        }
                    }
                }
                // The reference is dropped on every path, so later messages from this channel are
                // no longer posted to the session.
                _sessionConnectionRef.clear();
                _sessionConnectionRef = null;
            }
        } else {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Socket connection (" + _socketChannel.hashCode() + ") " +
                                  _socketChannel  + " already unregistered from session '" +
                                  _sessionId + "'");
            }
            if (_sessionConnectionRef != null){
                _sessionConnectionRef.clear();
                _sessionConnectionRef = null;
            }        }
    }

    /** {@inheritDoc} */
    @Override
    public void send(Object o) throws IOException {
        // Starts as false so that an exception from processOutput() also closes and unregisters
        // the channel before it propagates.
        boolean success = false;
        try {
            success = _channelHandler.processOutput((Message)o);
        } finally  {
            if (!success) {
                handleChannelDisconnect();
            } else {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Sent message " + o + " to (" +
                                      _socketChannel.hashCode() + ")");
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleChannelInput() throws IOException {
        boolean success = false;
        try {
            success = _channelHandler.processInput();
        } finally {
            if (!success) {
                handleChannelDisconnect();
            }
        }
    }

    //
    // Utility Methods
    //

    /**
     * Handles channel disconnection, attempting a proper cleanup.
     */
    protected void handleChannelDisconnect() {
        // The channel is closed before unregistering, so the session never sees this connection
        // registered on a closed channel.
        disconnect();
        unregister();
    }

    /**
     * Handles channel disconnection, attempting a proper cleanup.
     *
     * @param ioe IOException triggered this handling request.
     */
    protected void handleChannelDisconnect(IOException ioe) {
        handleThrowable(ioe);
        handleChannelDisconnect();
    }

    /**
     * Determines the connection type from the request headers and registers
     * this connection with the requested session.
     *
     * @param requestHeaders HTTP request headers
     */
    protected void handleRequestHeaders(Map requestHeaders) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Received request headers " + requestHeaders +
                              ". Registering socket connection (" +
                              _socketChannel.hashCode() + ")...");
        }
        String sessionId = retrieveSessionId(requestHeaders);
        String method = retrieveRequestMethod(requestHeaders);
        // A GET makes an outbound chunked connection, on which the server writes to the client. A
        // POST takes its type from the headers, and any other method is treated as TYPE_READ.
        int type = TYPE_READ;
        if ("GET".equalsIgnoreCase(method)) {
            type = TYPE_WRITE | TYPE_CHUNKED;
        } else if ("POST".equalsIgnoreCase(method)) {
            type = retrievePostConnectionType(requestHeaders);
        }
        register(sessionId, type, requestHeaders);
    }

    /**
     * Unregisters this connection at the end of a chunked request and, for
     * non-writable connections, sends the final response.
     */
    protected void handleEndOfChunkedRequest() {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Reached end of request. Unregistering socket connection (" +
                              _socketChannel.hashCode() + ")...");
        }
        try {
            unregister();
            // A writable connection has already sent chunked response headers in register(). Only
            // non-writable ones get the final empty 200 response here.
            if (!isWritable()) {
                respond("200 OK");
            }
        } catch (IOException ioe) {
            handleChannelDisconnect(ioe);
        }
    }

    /**
     * Posts a received message to the associated session, if still available.
     *
     * @param message The received message
     */
    protected void handleNewMessage(Message message) {
        if (getLogger().isTraceEnabled()) {
            getLogger().trace("Received message " + message + " from (" +
                              _channelHandler.getSocketChannel().hashCode() + ")");
        }
        // Messages arriving after unregistration, or after the session was garbage-collected, are
        // dropped silently.
        if (_sessionConnectionRef != null) {
            SessionConnection sessionConnection = (SessionConnection)_sessionConnectionRef.get();
            if (sessionConnection != null) {
                sessionConnection.postInbound(message);
            }
        }
    }

    /**
     * Sends response headers back to the client.
     *
     * @param headers The map of HTTP headers
     *
     * @throws IOException In case the response headers cannot be returned back
     * to the client (e.g. channel was closed).
     */
    protected void sendResponseHeaders(Map headers) throws IOException {
        boolean success = false;
        try {
            success = _channelHandler.processOutput(headers);
        } finally  {
            if (!success) {
                handleChannelDisconnect();
            } else {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Sent headers " + headers + " to (" +
                                      _socketChannel.hashCode() + ")");
                }
            }
        }
    }

    /**
     * Sends response status with headers indicating response is chunked.
     *
     * @param responseStatus String response status to send back
     *
     *@throws IOException In case the response headers cannot be returned back
     * to the client (e.g. channel was closed).
     */
    @SuppressWarnings("unchecked")
    protected void respondWithChunks(String responseStatus) throws IOException {
        // Carries no Content-Length, unlike respond(), and passes the LASTID cookie back to the
        // client.
        Map responseHeaders = new HashMap();
        responseHeaders.put("__http_response_status__", responseStatus);
        updateResponseCookie(responseHeaders);
        sendResponseHeaders(responseHeaders);
    }

    /**
     * Sends response status with zero response length headers to the client.
     *
     * @param responseStatus String response status to send back
     *
     * @throws IOException In case the response headers cannot be returned back
     * to the client (e.g. channel was closed).
     */
    @SuppressWarnings("unchecked")
    protected void respond(String responseStatus) throws IOException {
        Map responseHeaders = new HashMap();
        responseHeaders.put("__http_response_status__", responseStatus);
        responseHeaders.put("Content-Length", "0");
        sendResponseHeaders(responseHeaders);
    }

    /**
     * Appends the id of the last message received to the Set-Cookie response header.
     *
     * @param headers Map of response headers
     */
    @SuppressWarnings("unchecked")
    protected void updateResponseCookie(Map headers) {
        String lastReceivedId = null;
        if (_sessionConnectionRef != null) {
            SessionConnection sessionConnection = (SessionConnection)_sessionConnectionRef.get();
            if (sessionConnection instanceof HttpSessionConnection) {
                lastReceivedId = ((HttpSessionConnection)sessionConnection).getLastReceivedId();
            } else {
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("Operation requires HttpSessionConnection instance");
                }
            }
        }
        StringBuffer cookie = new StringBuffer();
        // Example: no existing Set-Cookie and last id "42" gives "LASTID=42". An existing "a=b"
        // gives "a=b;LASTID=42". With nothing to add, the header is left absent.
        if (headers.containsKey("Set-Cookie")) {
            cookie.append(headers.get("Set-Cookie"));
        }
        if (lastReceivedId != null) {
            if (cookie.length() > 0) {
                cookie.append(';');
            }
            cookie.append("LASTID")
                  .append("=").append(lastReceivedId);
        }
        if (cookie.length() > 0) {
            headers.put("Set-Cookie", cookie.toString());
        }
    }

    /**
     * Extracts last peer received id from the request headers and passes it
     * to the session connection.
     *
     * @param requestHeaders Map of request headers
     */
    protected void updateLastPeerReceivedId(Map requestHeaders) {
        if (_sessionConnectionRef != null) {
            SessionConnection sessionConnection = (SessionConnection)_sessionConnectionRef.get();
            if (sessionConnection instanceof HttpSessionConnection) {
                String lastPeerReceivedId =
                    (String)requestHeaders.get("LASTID");
                if (lastPeerReceivedId != null) {
                    ((HttpSessionConnection)sessionConnection).setLastPeerReceivedId(lastPeerReceivedId);
                }
            } else {
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("Operation requires HttpSessionConnection instance");
                }
            }
        }
    }

    /**
     * Returns the session Id specified in the headers
     *
     * @param headers The map of headers
     *
     * @return The session Id specified in the headers
     */
    private String retrieveSessionId(Map headers) {
        String sessionCookie = (String)headers.get("SESSIONID");
        if (sessionCookie == null) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("Cookie header does not contain SESSIONID field: " +
                                 headers.get("Cookie"));
            }
        }
        // A missing id is passed on as null.
        return sessionCookie;
    }

    /**
     * Returns HTTP request method from the specified request headers.
     *
     * @param headers HTTP request headers
     *
     * @return HTTP request method from the specified request headers.
     */
    private String retrieveRequestMethod(Map headers) {
        return (String)headers.get("__http_request_method__");
    }

    /**
     * Returns Transfer-Encoding HTTP header from the specified request headers.
     *
     * @param headers HTTP request headers
     *
     * @return String Transfer-Encoding HTTP header from the specified request headers.
     */
    private String retrieveTransferEncoding(Map headers) {
        return (String)headers.get("Transfer-Encoding");
    }

    /**
     * Determines appropriate connection type for the POST request based on the
     * specified request headers.
     *
     * @param headers HTTP request headers
     *
     * @return appropriate connection type for the POST request based on the
     * specified request headers.
     */
    private int retrievePostConnectionType(Map headers) {
        int type = TYPE_READ;
        // Absent or non-numeric CONNTYPE falls back to TYPE_READ. A numeric value is used as
        // given, as type bits.
        String connectionType = (String)headers.get("CONNTYPE");
        if (connectionType != null) {
            try {
                type = Integer.parseInt(connectionType);
            } catch (NumberFormatException nfe) {
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("Wrong connection type specified - " + connectionType +
                                     ", using default " + type);
                }
            }
        }
        String transferEncoding = retrieveTransferEncoding(headers);
        if ("chunked".
                                   equalsIgnoreCase(transferEncoding)) {
            // Example: CONNTYPE absent with "Transfer-Encoding: chunked" gives TYPE_READ |
            // TYPE_CHUNKED.
            type |= TYPE_CHUNKED;
        }
        return type;
    }

    //
    // ChannelRegistrationListener
    //

    /**
     * This is an internal class encapsulation {@link InputListener} listening
     * for HTTP headers related events and posted by the
     * {@link HttpBufferedChannelRequestReader}.
     */
    private class ChannelRegistrationListener implements InputListener {

        /** {@inheritDoc} */
        @Override
        public void onInput(Object o) {
            // Null here marks the end of a chunked request, not a missing header map.
            if (o != null) {
                handleRequestHeaders((Map)o);
            } else {
                handleEndOfChunkedRequest();
            }
        }

    }

    //
    // ChannelInputListener
    //

    /**
     * This is an internal class encapsulation regular {@link InputListener}.
     */
    private class ChannelInputListener implements InputListener {

        /** {@inheritDoc} */
        @Override
        public void onInput(Object o) {
            handleNewMessage((Message)o);
        }

    }

    /**
     * Force disconnection of the underlying socket channel.
     */
    public void forceDisconnect() {
        // Only closes the channel; it does not unregister from the session.
        disconnect();
    }

    private Message createMessage(String messageName ) {
        Message.Type eventType = Message.Type.GENERIC;
        Map data = new HashMap();
        return new MessageImpl( eventType, messageName, "__default__",
                                "clientIsAlive", data );
    }

}
