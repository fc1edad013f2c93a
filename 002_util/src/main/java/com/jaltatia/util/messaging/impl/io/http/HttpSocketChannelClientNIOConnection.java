/*
 * Runs one HTTP client connection over a non-blocking socket channel driven by a SelectorRunner,
 * and always adds TYPE_CHUNKED to the requested read/write type. connect() builds a
 * SocketChannelControllerWrapper, opens it, refreshes the Cookie header and sends the request
 * headers. A non-readable connection registers at once; a readable one waits until
 * ChannelRegistrationListener passes the response headers to handleResponseHeaders, which checks
 * them and then registers. After that, handleChannelInput feeds inbound data through the wrapper's
 * reader to ChannelInputListener and on to the session connection, and send() writes messages
 * through the same wrapper. A failed read or write, or a null end-of-response signal, disconnects
 * and unregisters. Most methods copy the wrapper reference under this object's lock and then use
 * the copy outside it, so a concurrent disconnect() that clears the field does not affect a call
 * already running.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.io.HttpResponseException;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.impl.io.BufferedChannelHandler;
import com.jaltatia.util.messaging.impl.io.InputListener;
import com.jaltatia.util.messaging.impl.io.SelectorRunner;
import com.jaltatia.util.messaging.impl.io.SessionConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>HttpSocketChannelClientNIOConnection</code> provides non-blocking I/O
 * implementation of HTTP client connection.
 *
 */
public class HttpSocketChannelClientNIOConnection extends HttpSocketChannelClientConnection {
    //
    // Private members
    //

    /**
     * SelectorRunner object to use.
     */
    private final SelectorRunner _selectorRunner;

    /**
     * SocketChannel controller wrapper.
     */
    private SocketChannelControllerWrapper _channelControllerWrapper;

    /**
     * Registration response listener. Waits for response headers.
     */
    private final InputListener _registrationListener;

    /**
     * Peer's input listener. Receives inbound messages.
     */
    private final InputListener _inputListener;

    /**
     * INET address of the socket channel.
     */
    private InetSocketAddress _inetAddress;

    /**
     * Request headers.
     */
    private Map _requestHeaders;

    /**
     * Default cookie calculated from Session and Connection Type.
     */
    private String _defaultCookie;

    /**
     * Indicates connection is closed.
     */
    private boolean _isClosed;

    /**
     * Indicates if socket channel is connected to the peer.
     */
    private boolean _isConnected;

    //
    // Constructors
    //

    /**
     * Creates an instance of <code>HttpSocketChannelClientNIOConnection</code>.
     *
     * @param sessionConnection <code>SessionConnection</code> instance.
     * @param connectionType connection type.
     * @param selectorRunner <code>SelectorRunner</code> instance.
     */
    public HttpSocketChannelClientNIOConnection(SessionConnection sessionConnection,
                                                int connectionType,
                                                SelectorRunner selectorRunner) {
        // TYPE_CHUNKED is OR'ed into whatever type the caller passes, so TYPE_READ becomes
        // TYPE_READ | TYPE_CHUNKED; every instance of this class is chunked.
        super(sessionConnection, connectionType | TYPE_CHUNKED, 1);

        _selectorRunner = selectorRunner;
        // Both listeners are created once and handed to each wrapper that connect() builds, so a
        // reconnect keeps delivering headers and messages to the same handlers in this object.
        _registrationListener = new ChannelRegistrationListener();
        _inputListener = new ChannelInputListener();
        // A null wrapper means there is no channel: connect() sets it, disconnect() clears it, and
        // every method that uses the channel checks it first.
        _channelControllerWrapper = null;

        _inetAddress = null;
        _requestHeaders = null;
        _defaultCookie = null;

        // The two flags are independent: close() only sets _isClosed, while _isConnected is set by
        // doRegister() and cleared by connect() and disconnect().
        _isClosed = false;
        _isConnected = false;
    }

    /**
     * Creates an instance of <code>HttpSocketChannelClientNIOConnection</code>.
     *
     * @param sessionConnection <code>SessionConnection</code> instance.
     * @param selectorRunner <code>SelectorRunner</code> instance.
     */
    public HttpSocketChannelClientNIOConnection(SessionConnection sessionConnection,
                                                SelectorRunner selectorRunner) {
        // With no type given, the connection both reads and writes.
        this(sessionConnection, TYPE_READ | TYPE_WRITE, selectorRunner);
    }

    //
    // Abstract methods implementation
    //

    protected void initAddress(String host, int port) throws IOException {
        // Only stores the address; no socket is opened until connect() passes it to the wrapper.
        _inetAddress = new InetSocketAddress(host, port);
    }

    /**
     * Returns Map of the request headers that contains session id.
     *
     * @return Map of the request headers.
     */
    protected Map getRequestHeaders() {
        return _requestHeaders;
    }

    protected Map initRequestHeaders(Map customHeaders) {
        // Copies the caller's map, so the method and Cookie entries added below do not change the
        // caller's headers.
        _requestHeaders = new HashMap(customHeaders);

        // Writable connections send POST; read-only ones send GET.
        if (isWritable())
            _requestHeaders.put("__http_request_method__", "POST");
        else
            _requestHeaders.put("__http_request_method__", "GET");
        // For session id "abc" on a read-only connection the cookie is "SESSIONID=abc"; a writable
        // one appends ";CONNTYPE=" and the type as a decimal int.
        StringBuffer cookie = new StringBuffer();
        cookie.append("SESSIONID").append("=").append(getSessionId());
        if (isWritable())
        {
            cookie.append(';');
            int type;
            if (isReadable())
                type = TYPE_READ | TYPE_WRITE;
            else
                type = TYPE_READ;
            cookie.append("CONNTYPE").append("=").append(type);
        }
        // Kept as the base that updateCookie() rebuilds the Cookie header from, adding LASTID on
        // each connect.
        _defaultCookie = cookie.toString();
        _requestHeaders.put("Cookie", _defaultCookie);

        return _requestHeaders;
    }

    protected void connect() throws IOException {
        // Create a new socket channel controller wrapper if no one exists
        synchronized(this) {
            // An existing wrapper means connect() already ran and disconnect() has not, so no
            // second channel is opened.
            if (_channelControllerWrapper != null)
                return;

            // Cleared so isConnected() stays false until doRegister() runs for the new channel.
            _isConnected = false;
        }

        // Built outside the lock; its constructor creates the controller, reader and writer and,
        // when the session has a non-null encryption key, sets it on both reader and writer.
        SocketChannelControllerWrapper channelControllerWrapper =
                   new SocketChannelControllerWrapper(_selectorRunner,
                                                      this,
                                                      _registrationListener,
                                                      _inputListener,
                                                      getSessionConnection().getEncryptionKey());
        // Published only once fully built, so other threads see either null or a complete wrapper.
        synchronized(this) {
            _channelControllerWrapper = channelControllerWrapper;
        }

        // Now open the channel
        try {
            if (getLogger().isDebugEnabled())
                getLogger().debug("Connecting...");

            // An InterruptedException from open() is turned into an IOException carrying only its
            // message, so callers deal with IOException alone.
            _channelControllerWrapper.open(_inetAddress);
        }
        catch (InterruptedException ie) {
            throw new IOException(ie.getMessage());
        }

        // The Cookie is refreshed just before the headers go out, so LASTID carries the id last
        // received on the session.
        updateCookie();
        // If writing the headers fails, sendRequestHeaders() itself disconnects and unregisters;
        // the open check below then decides whether to register.
        sendRequestHeaders(getRequestHeaders());

        // If the connection is not readable, register right away,
        // otherwise wait for the response headers.
        if (!isReadable() && channelControllerWrapper.isOpen())
            doRegister();
    }

    protected void disconnect() {
        // Close the channel controller wrapper
        SocketChannelControllerWrapper channelControllerWrapper = null;
        // Only the reference copy and the final clearing are synchronized; close() runs outside
        // the lock.
        synchronized(this) {
            if (_channelControllerWrapper != null)
                channelControllerWrapper = _channelControllerWrapper;
        }

        if (channelControllerWrapper != null)
            channelControllerWrapper.close();

        // Clear the data members
        synchronized(this) {
            // _isClosed is left alone, so a later connect() can build a fresh wrapper.
            _channelControllerWrapper = null;

            _isConnected = false;
        }
    }

    public void forceDisconnect() {
        // Until doRegister() sets the flag isConnected() is false, so a channel still waiting for
        // response headers is not disconnected here.
        if (isConnected())
            disconnect();
    }

    public boolean isConnected() {
        synchronized(this) {
            // Connected means both that the socket channel is connected and that registration has
            // happened on it.
            if (_channelControllerWrapper != null)
                return _channelControllerWrapper.isOpen() && _isConnected;

            return false;
        }
    }

    public void close() {
        synchronized(this) {
            // Marks the connection closed without touching the channel; terminate() does both.
            _isClosed = true;
        }
    }

    /**
     * Closes the connection and disconnects the channel.
     */
    public void terminate() {
        // Marking closed first makes isOpen() report false before the channel is torn down.
        close();
        disconnect();
    }

    public boolean isOpen() {
        synchronized(this) {
            return !_isClosed;
        }
    }

    //
    // Inner methods
    //

    /**
     * Performs channel registration.
     */
    protected void doRegister() {
        // A completed registration counts as a successful connect, so the parent's connect-attempt
        // count is reset here.
        resetConnectAttempts();

        synchronized(this) {
            // Set before register() is called, so isConnected() is already true when the parent
            // runs its registration.
            _isConnected = true;
        }

        register();
    }

    public void send(Object o) throws IOException {
        // Read-only connections reject send() before any channel access.
        if (!isWritable())
            throw new UnsupportedOperationException();

        boolean success = false;

        SocketChannelControllerWrapper channelControllerWrapper = null;
        synchronized(this) {
            if (_channelControllerWrapper != null)
                channelControllerWrapper = _channelControllerWrapper;
        }

        // With no wrapper the message is not sent and no exception is raised.
        if (channelControllerWrapper != null) {
            try {
                // The cast sits inside the try, so a ClassCastException, an IOException or a false
                // result all leave success false; the finally block then disconnects and
                // unregisters while any exception still reaches the caller.
                success = channelControllerWrapper.processOutput((Message)o);
            }
            finally {
                if (!success)
                    handleChannelDisconnect();
                else {
                    if (getLogger().isDebugEnabled())
                        getLogger().debug("Sent message " + o);
                }
            }
        }
    }

    /**
     * Reads inbound data from the channel and handles the received input.
     *
     * @throws IOException if I/O error occurs.
     */
    public void handleChannelInput() throws IOException {
        boolean success = false;

        SocketChannelControllerWrapper channelControllerWrapper = null;
        synchronized(this) {
            if (_channelControllerWrapper != null)
                channelControllerWrapper = _channelControllerWrapper;
        }

        if (channelControllerWrapper != null) {
            try {
                // A false result or an exception from the read makes the finally block disconnect
                // and unregister.
                success = channelControllerWrapper.processInput();
            }
            finally {
                if (!success)
                    handleChannelDisconnect();
            }
        }
    }

    /**
     * Handles channel disconnect.
     */
    protected void handleChannelDisconnect() {
        // The channel is closed and the wrapper cleared before the parent's unregister() runs.
        if (getLogger().isDebugEnabled())
            getLogger().debug("Channel has been disconnected. Unregistering...");
        disconnect();
        unregister();
    }

    protected void handleChannelDisconnect(IOException ioe) {
        // The exception is reported before the connection is torn down.
        handleThrowable(ioe);
        handleChannelDisconnect();
    }

    /**
     * Handles end of response.
     */
    protected void handleEndOfResponse() {
        // End of response is handled like a disconnect; only the log text differs.
        if (getLogger().isDebugEnabled())
            getLogger().debug("Reached end of response. Unregistering...");
        disconnect();
        unregister();
    }

    /**
     * Handles response headers.
     *
     * @param responseHeaders response headers.
     */
    protected void handleResponseHeaders(Map responseHeaders) {
        try {
            // When checkResponse() fails it has already terminated the connection, so the catch
            // below only logs and neither registers nor unregisters.
            checkResponse(responseHeaders);
            // A non-readable connection treats response headers as the end of the exchange and
            // disconnects and unregisters.
            if (isReadable()) {
                if (getLogger().isDebugEnabled())
                    getLogger().debug("Received response headers " + responseHeaders + ". Registering...");
                // The peer's LASTID is stored before registering.
                updateLastPeerReceivedId(responseHeaders);
                doRegister();
            }
            else
                handleEndOfResponse();
        }
        catch (HttpResponseException re) {
            if (getLogger().isErrorEnabled())
                getLogger().error("Channel connection failed", re);
        }
    }

    /**
     * Handles new message received from the channel.
     *
     * @param message new message received from the channel.
     */
    protected void handleNewMessage(Message message) {
        if (isReadable()) {
            if (getLogger().isTraceEnabled())
                getLogger().trace("Received message " + message);
            // Readable connections hand each message to the session connection through
            // postInbound().
            getSessionConnection().postInbound(message);
        }
        else {
            // A non-readable connection drops the message and only logs a warning.
            if (getLogger().isWarnEnabled())
                getLogger().warn("Received message for non-readable connection. Dropping message " + message);
        }
    }

    protected void sendRequestHeaders(Map headers) throws IOException {
        // Same pattern as send(): no wrapper means nothing is written, and a false result or an
        // exception disconnects and unregisters.
        boolean success = false;

        // Get the current channel controller wrapper
        SocketChannelControllerWrapper channelControllerWrapper = null;
        synchronized(this) {
            if (_channelControllerWrapper != null)
                channelControllerWrapper = _channelControllerWrapper;
        }

        if (channelControllerWrapper != null) {
            try {
                success = channelControllerWrapper.processOutput(headers);
            }
            finally {
                if (!success)
                    handleChannelDisconnect();
                else {
                    if (getLogger().isDebugEnabled())
                        getLogger().debug("Sent headers " + headers);
                }
            }
        }
    }

    /**
     * Analyses HTTP response headers.
     *
     * @param responseHeaders response headers.
     * @throws HttpResponseException if HTTP error occurs.
     */
    public void checkResponse(Map responseHeaders) throws HttpResponseException {
        // Get the current channel controller wrapper
        SocketChannelControllerWrapper channelControllerWrapper = null;
        synchronized(this) {
            if (_channelControllerWrapper != null)
                channelControllerWrapper = _channelControllerWrapper;
        }

        // With no wrapper the headers are not checked and no exception is thrown.
        if (channelControllerWrapper != null) {
            boolean success = false;
            try {
                channelControllerWrapper.checkResponse(responseHeaders);
                success = true;
            }
            finally {
                // Any failure, whether HttpResponseException or a runtime exception, terminates
                // the connection (marks it closed and disconnects) before the exception reaches
                // the caller.
                if (!success)
                    terminate();
            }
        }
    }

    protected void updateCookie() {
        String lastReceivedId = null;

        SessionConnection sessionConnection = getSessionConnection();
        // The last received id is only available from an HttpSessionConnection; for any other
        // session a warning is logged and the cookie is just the default.
        if (sessionConnection instanceof HttpSessionConnection)
            lastReceivedId = ((HttpSessionConnection)sessionConnection).getLastReceivedId();
        else
        {
            if (getLogger().isWarnEnabled())
                getLogger().warn("Operation requires HttpSessionConnection instance");
        }

        // With default "SESSIONID=abc" and last id "42" the result is "SESSIONID=abc;LASTID=42";
        // with no default it is "LASTID=42", with no leading ';'.
        StringBuffer cookie = new StringBuffer();
        if (_defaultCookie != null)
            cookie.append(_defaultCookie);
        if (lastReceivedId != null)
        {
            if (cookie.length() > 0)
                cookie.append(';');
            cookie.append("LASTID").append("=").append(lastReceivedId);
        }

        // getRequestHeaders() is null until initRequestHeaders() has run, so that must happen
        // first; with neither part present the Cookie header is removed.
        if (cookie.length() > 0)
            getRequestHeaders().put("Cookie", cookie.toString());
        else
            getRequestHeaders().remove("Cookie");
    }

    protected void updateLastPeerReceivedId(Map headers) {
        SessionConnection sessionConnection = getSessionConnection();
        if (sessionConnection instanceof HttpSessionConnection)
        {
            // Looks up the exact key "LASTID"; if it is absent, the stored value is left
            // unchanged.
            String lastPeerReceivedId = (String)headers.get("LASTID");
            if (lastPeerReceivedId != null)
                ((HttpSessionConnection)sessionConnection).setLastPeerReceivedId(lastPeerReceivedId);
        }
        else
        {
            if (getLogger().isWarnEnabled())
                getLogger().warn("Operation requires HttpSessionConnection instance");
        }
    }

    //
    // Inner classes
    //

    private class ChannelRegistrationListener implements InputListener {
        public void onInput(Object o) {
            // A null input signals end of response; anything else is cast to the response header
            // Map.
            if (o != null)
                handleResponseHeaders((Map)o);
            else // End of response
                handleEndOfResponse();
        }
    }

    private class ChannelInputListener implements InputListener {
        public void onInput(Object o) {
            // Every input is cast to Message.
            handleNewMessage((Message)o);
        }
    }

    /**
     * SocketChannel controller wrapper class.
     */
    protected static class SocketChannelControllerWrapper {
        //
        // Private members
        //

        /**
         * <code>SocketChannelController</code> instance.
         */
        private final SocketChannelController _channelController;

        /**
         * <code>BufferedChannelHandler</code> instance.
         */
        private final BufferedChannelHandler _channelHandler;

        /**
         * <code>HttpBufferedChannelResponseReader</code> instance.
         */
        private final HttpBufferedChannelResponseReader _bufferedReader;

        /**
         * <code>HttpBufferedChannelRequestWriter</code> instance.
         */
        private final HttpBufferedChannelRequestWriter _bufferedWriter;

        //
        // Constructors
        //

        protected SocketChannelControllerWrapper(SelectorRunner selectorRunner,
                                                 SocketChannelConnection socketChannelConnection,
                                                 InputListener registrationListener,
                                                 InputListener inputListener,
                                                 byte[] encryptionKey) throws IOException {
            // The controller registers interest in read readiness only.
            _channelController =
                new SocketChannelController(selectorRunner,
                                            SelectionKey.OP_READ,
                                            socketChannelConnection);
            // The reader gets both listeners, so response headers and end of response go to the
            // registration listener and messages go to the input listener.
            _bufferedReader =
                new HttpBufferedChannelResponseReader(registrationListener, inputListener);
            _bufferedWriter =
                new HttpBufferedChannelRequestWriter();
            // The same key is set on both sides; with a null key neither is given one.
            if (encryptionKey != null)
            {
                _bufferedReader.setEncryptionKey(encryptionKey);
                _bufferedWriter.setEncryptionKey(encryptionKey);
            }
            // The handler is bound to the controller's socket channel; processInput() and
            // processOutput() both go through it.
            _channelHandler = new BufferedChannelHandler(_channelController.getSocketChannel(),
                                                         _bufferedReader,
                                                         _bufferedWriter);
        }

        /**
         * Opens the underlying socket channel.
         *
         * @param inetAddress socket channel address.
         */
        public void open(InetSocketAddress inetAddress)
                                            throws IOException, InterruptedException {
            _channelController.open(inetAddress);
        }

        /**
         * Closes the underlying socket channel.
         */
        public void close() {
            _channelController.close();
        }

        /**
         * Returns whether the underlying socket channel is connected or not.
         *
         * @return is connected?
         */
        public boolean isOpen() {
            // Reports whether the socket channel is connected, not merely whether it is open.
            return _channelController.getSocketChannel().isConnected();
        }

        /**
         * Returns <code>SocketChannel</code> instance associated with
         * this wrapper.
         *
         * @return socket channel instance.
         */
        public SocketChannel getSocketChannel() {
            return _channelController.getSocketChannel();
        }

        /**
         * Process input from the channel.
         *
         * @return success?
         */
        public boolean processInput() throws IOException {
            return _channelHandler.processInput();
        }

        /**
         * Processes output data to the channel.
         *
         * @param o output data.
         * @return success?
         * @throws IOException if I/O exception occurs.
         */
        public boolean processOutput(Object o) throws IOException {
            return _channelHandler.processOutput(o);
        }

        public void checkResponse(Map responseHeaders) throws HttpResponseException {
            // The check is delegated to the reader that parsed the headers.
            _bufferedReader.checkResponse(responseHeaders);
        }
    }
}
