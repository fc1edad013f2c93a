/*
 * Abstract base for blocking HTTP client connections over a java.nio SocketChannel in blocking
 * mode. connect() opens and connects a new channel to the address stored by initAddress() and
 * exposes the socket's output and input streams as _os and _is. Subclasses use these streams with
 * the inherited _io helper to write requests and read response headers, data chunks or whole
 * responses. initAddress() must run before connect(), and connect() before any send or receive,
 * because the streams stay null until then. disconnect() closes the channel and clears both
 * streams.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * <code>HttpSocketChannelClientSCTConnection</code> implements an abstract
 * blocking socket channel client connection.
 */
public abstract class HttpSocketChannelClientSCTConnection extends HttpSocketChannelClientBlockingConnection {
    //
    // Private members
    //

    /**
     * Underlying <code>SocketChannel</code> instance.
     */
    private SocketChannel _socketChannel;

    /**
     * Underlying output stream.
     */
    protected OutputStream _os;

    /**
     * Underlying input stream.
     */
    protected InputStream _is;

    /**
     * INET address of the socket channel.
     */
    private InetSocketAddress _inetAddress = null;

    /**
     * Default cookie to use with requests.
     */
    protected String _defaultCookie;

    //
    // Constructors
    //

    /**
     * Creates an instance of <code>HttpSocketChannelClientSCTConnection</code>.
     * @param sessionConnection SessionConnection instance.
     * @param connectionType connection type.
     * @param reconnectAttemptsAllowed number of the allowed reconnect attempts
     * (0 meaning reconnect is not allowed).
     */
    public HttpSocketChannelClientSCTConnection(SessionConnection sessionConnection,
                                                int connectionType,
                                                int reconnectAttemptsAllowed) {
        // reconnectAttemptsAllowed is passed through unchanged; per the constructor's doc, 0 means
        // no reconnect.
        super(sessionConnection, connectionType, reconnectAttemptsAllowed);

        // The channel and both streams stay null until connect().
        _socketChannel = null;
        _os = null;
        _is = null;
    }

    /**
     * Returns <code>InetSocketAddress</code> for the connection peer.
     *
     * @return peer internet address.
     */
    protected InetSocketAddress getInetAddress() {
        // Null until initAddress() runs.
        return _inetAddress;
    }

    //
    // Abstract methods implementation
    //

    protected void initAddress(String host, int port) throws IOException {
        // Only stores the address; connect() uses it.
        _inetAddress = new InetSocketAddress(host, port);
    }

    protected Map initRequestHeaders(Map customHeaders) {
        // The caller's map is changed in place, not copied; readable connections use GET, others
        // POST.
        if (isReadable()) {
            customHeaders.put("__http_request_method__", "GET");
        }
        else {
            customHeaders.put("__http_request_method__", "POST");
        }
        // For session id "abc" this gives "SESSIONID=abc"; it is kept in _defaultCookie so
        // subclasses can rebuild the Cookie with LASTID added.
        StringBuffer cookie = new StringBuffer();
        cookie.append("SESSIONID").append("=").append(getSessionId());
        _defaultCookie = cookie.toString();
        customHeaders.put("Cookie", _defaultCookie);
        // The parent receives the map with the method and Cookie entries already set.
        return super.initRequestHeaders(customHeaders);
    }

    protected void sendRequestHeaders(Map headers) throws IOException {
        // Needs _os from connect(); the flush makes sure the headers are sent before any response
        // is awaited.
        _io.writeRequest(headers, _os);
        _os.flush();
        if (getLogger().isDebugEnabled())
            getLogger().debug("Sent headers " + headers);
    }

    protected Map receiveResponseHeaders() throws IOException {
        // Blocks on _is until the response headers have been read.
        Map responseHeaders = _io.readResponseHeaders(_is);
        if (getLogger().isDebugEnabled())
            getLogger().debug("Received headers " + responseHeaders);
        return responseHeaders;
    }

    protected void connect() throws IOException {
        // Each connect() opens a new channel; an earlier one is not reused.
        _socketChannel = SocketChannel.open();
        // Blocking mode is needed so the socket's streams can be used directly.
        _socketChannel.configureBlocking(true);
        _socketChannel.socket().setKeepAlive(true);
        // TCP_NODELAY turns off Nagle's algorithm, so small chunks are sent without waiting to be
        // combined.
        _socketChannel.socket().setTcpNoDelay(true);
        try {
            // The connect runs in a privileged block; its IOException comes back wrapped in
            // PrivilegedActionException and is unwrapped below, which works because run() throws
            // only IOException.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws IOException {
                    _socketChannel.connect(_inetAddress);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw ((IOException) e.getException());
        }
        // In blocking mode connect() returns only once connected, so finishConnect() normally
        // returns true at once; the loop also stops if the thread is interrupted.
        while (!_socketChannel.finishConnect()) {
            if (Thread.currentThread().isInterrupted())
                break;
            try {
                Thread.sleep(0L);
            }
            catch (InterruptedException ie) {
                throw new IOException("InterruptedException while connecting");
            }
        }
        // The streams are taken only after the connection completes.
        _os = _socketChannel.socket().getOutputStream();
        _is = _socketChannel.socket().getInputStream();
    }

    protected void disconnect() {
        // A failure while closing goes to handleThrowable() rather than being thrown.
        if (_socketChannel.isOpen()) {
            try {
                _socketChannel.close();
            }
            catch(IOException ioe) {
                handleThrowable(ioe);
            }
        }
        // The streams are cleared, but _socketChannel is kept, so isConnected() still asks the
        // closed channel.
        _os = null;
        _is = null;
    }

    public boolean isConnected() {
        // False before the first connect().
        return _socketChannel != null ? _socketChannel.isConnected() : false;
    }
}
