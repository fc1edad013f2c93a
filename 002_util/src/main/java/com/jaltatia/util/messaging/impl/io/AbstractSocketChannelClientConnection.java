/*
 * Base for client-side connections that keep a session binding, a busy flag and a connect-attempt
 * counter. connect first stores the address and headers through subclass hooks, then makes one
 * attempt through the subclass connect. reconnect repeats only that attempt, and only while
 * isConnected reports false. register and unregister bind this object to, or unbind it from, the
 * SessionConnection given at construction. The attempt counter is only stored and returned here;
 * subclasses read, overwrite or reset it.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractSocketChannelClientConnection extends AbstractSocketChannelConnection
        implements SocketChannelClientConnection {

    /**
     * Read and written only under this object's monitor in isBusy, startWork and endWork, so every
     * thread sees the latest value.
     */
    private boolean _isBusy = false;

    private final SessionConnection _sessionConnection;
    /**
     * Keeps the configured count so resetConnectAttempts can restore _currentConnectAttempts after
     * setConnectAttempts has changed it.
     */
    private final int _connectAttempts;
    private int _currentConnectAttempts;

    protected AbstractSocketChannelClientConnection(
            SessionConnection sessionConnection,
            int type,
            int connectAttempts) {

        super(type);
        _sessionConnection = sessionConnection;
        _connectAttempts = connectAttempts;
        _currentConnectAttempts = _connectAttempts;
    }

    public void connect(String host, int port, Map customHeaders) throws IOException {

        initAddress(host, port);
        initRequestHeaders(customHeaders);
        tryConnecting();
    }

    /**
     * Returns true when an attempt was made and succeeded, and false when the connection was
     * already up; a failed attempt throws instead of returning.
     */
    public boolean reconnect() throws IOException {

        if (!isConnected()) {

            tryConnecting();
            return true;
        }

        return false;
    }

    private void tryConnecting() throws IOException {

        // success stays false when connect throws, so the finally block calls disconnect before
        // the exception reaches the caller.
        boolean success = false;

        try {

            connect();
            success = true;

        } finally {

            if (!success)    {

                disconnect();
            }
        }
    }

    public void forceDisconnect()   {
    }

    protected abstract void connect() throws IOException;

    protected abstract void disconnect();

    public abstract boolean isConnected();

    protected abstract void initAddress(String host, int port) throws IOException;

    protected abstract Map initRequestHeaders(Map customHeaders);

    public abstract void close();

    public abstract boolean isOpen();

    protected void register() {

        _sessionConnection.bind(this);
    }

    protected void unregister() {

        // forces non reconnectable state changes upon unregister
        setConnectAttempts(1);
        _sessionConnection.unbind(this);
    }

    protected SessionConnection getSessionConnection() {

        return _sessionConnection;
    }

    protected int getConnectAttempts() {

        return _currentConnectAttempts;
    }

    /**
     * Returns the previous value so a caller can put it back later.
     */
    protected int setConnectAttempts(int connectAttempts) {

        int oldConnectAttempts = _currentConnectAttempts;
        _currentConnectAttempts = connectAttempts;
        return oldConnectAttempts;
    }

    protected int resetConnectAttempts() {

        _currentConnectAttempts = _connectAttempts;
        return _currentConnectAttempts;
    }

    public String getSessionId() {

        return _sessionConnection.getSessionId();
    }

    public boolean isBusy() {

        synchronized (this) {

            return _isBusy;
        }
    }

    protected void startWork() {

        synchronized (this) {

            _isBusy = true;
        }
    }

    protected void endWork() {

        synchronized (this) {

            _isBusy = false;
        }
    }
}
