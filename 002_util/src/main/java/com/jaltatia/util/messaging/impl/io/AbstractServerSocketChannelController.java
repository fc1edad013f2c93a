/*
 * Wraps a listening server socket channel supplied by a subclass, binds it to a port on demand and
 * hands it to a selector runner for accept events. The constructor calls setServerSocket and then
 * switches the channel to non-blocking mode, which selector registration requires. open binds once
 * and registers the channel with OP_ACCEPT and no attachment. close cancels the channel's key for
 * the runner's selector and closes the channel.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

public abstract class AbstractServerSocketChannelController {

    /**
	 * The default backlog for the listener.
	 */
    public static final int DEFAULT_BACKLOG = -1;

    private final Log _logger = LogFactory.getLog(getClass().getName());

    private final ServerSocketChannel  _serverSocketChannel;
    private final SelectorRunner  _selectorRunner;
    private final int _listenerBacklog;

    /**
     * setServerSocket runs before the subclass constructor body and before _listenerBacklog is
     * assigned, so an override cannot use subclass fields set in that body, and getListenerBacklog
     * still returns 0 at that point.
     */
    protected AbstractServerSocketChannelController(SelectorRunner selectorRunner, int backlog) throws IOException {
        _selectorRunner = selectorRunner;
        _serverSocketChannel = setServerSocket();
        _serverSocketChannel.configureBlocking(false);
        _listenerBacklog = backlog;
    }

    protected abstract ServerSocketChannel setServerSocket()
            throws IOException;

    public int getPort() {
        return _serverSocketChannel.socket().getLocalPort();
    }

    public int getListenerBacklog() {
        return _listenerBacklog;
    }

    public void open(int port) throws IOException, InterruptedException {

        // Binding happens only once: a later open on a bound channel does nothing, even with a
        // different port, and registration is not repeated.
        if (!_serverSocketChannel.socket().isBound()) {

            InetSocketAddress inetAddress = new InetSocketAddress(port);
            // Only a positive backlog is passed to bind; 0, DEFAULT_BACKLOG or any other negative
            // value uses the one-argument bind.
            if (_listenerBacklog > 0) {
                _serverSocketChannel.socket().bind(inetAddress, _listenerBacklog);
            }else{
                _serverSocketChannel.socket().bind(inetAddress);
            }

            _selectorRunner.register(_serverSocketChannel, SelectionKey.OP_ACCEPT, null);
        }
    }

    public void close() {

        if (_serverSocketChannel.isOpen()) {

            try {
                // keyFor returns null when open was never called or when the registration is still
                // queued in the runner.
                SelectionKey registrationKey = _serverSocketChannel.keyFor(_selectorRunner.getSelector());
                if (registrationKey != null) {
                    registrationKey.cancel();
                }
                _serverSocketChannel.close();
            } catch (Throwable t) {
                // Failures are logged and not propagated, so close does not throw to its caller.
                handleThrowable(t);
            }
        }
    }

    protected Log getLogger() {
        return _logger;
    }

    protected void handleThrowable(Throwable t) {
        if (getLogger().isErrorEnabled()) {
            getLogger().error("Cought Unhandled Exception", t);
        }
    }
}
