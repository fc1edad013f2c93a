/*
 * Opens an outgoing TCP connection on a channel supplied by a subclass, waits for the connect to
 * finish and then registers the channel with a selector runner, using the ops and attachment given
 * at construction. The constructor calls setSocketChannel and switches the channel to non-blocking
 * mode. open connects inside a privileged action, polls finishConnect and then registers. close
 * cancels the key, shuts down both directions and closes the channel, and it logs any failure
 * instead of throwing it.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 *
 * A TcpConnection Controler supports leveraging directly on top of
 * a socketChannel connection. A controller will normally be built only
 * once for given connection before starting an associated runner.
 *
 * Clients of this class must make the choice to close() the channels
 * or not. Once closed, the underlying connection is closed.
 *
 */
public abstract class AbstractSocketChannelController {

    private final Log _logger = LogFactory.getLog(getClass().getName());

    private final SocketChannel   _socketChannel;
    private final SelectorRunner _selectorRunner;
    private final int _ops;
    private final Object _attachment;

    protected AbstractSocketChannelController(SelectorRunner selectorRunner, int ops, Object attachment)
            throws IOException {

        _selectorRunner = selectorRunner;
        _ops = ops;
        _attachment = attachment;
        // setSocketChannel runs after _ops and _attachment are set but before any subclass
        // constructor body, so an override cannot rely on fields that body sets.
        _socketChannel = setSocketChannel();
        _socketChannel.configureBlocking(false);
    }

    protected abstract SocketChannel setSocketChannel()
            throws IOException;

    public SocketChannel getSocketChannel() {

        return _socketChannel;
    }

    public void open(final InetSocketAddress inetAddress) throws IOException, InterruptedException {

        if (!_socketChannel.isConnected()) {

            try {

                // The connect runs as a privileged action, so under a security manager the
                // permission check stops at this code's protection domain instead of covering
                // every caller on the stack.
                AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                    public Void run() throws IOException {
                        _socketChannel.connect(inetAddress);
                        return null;
                    }
                });

            } catch (PrivilegedActionException pae) {

                // The action only throws IOException, so the wrapped exception is cast back and
                // rethrown.
                throw (IOException) pae.getException();
            }

            // In non-blocking mode connect can return before the handshake completes, so the loop
            // polls finishConnect until it reports true or the thread is interrupted;
            // finishConnect throws IOException if the connection attempt fails.
            while (! _socketChannel.finishConnect() && !Thread.currentThread().isInterrupted()) {
                // waiting...connection could pend for several seconds
                Thread.sleep(0);
            }

            // Registration comes after the connect, so the runner's selector only sees a channel
            // whose connect has already been polled.
            _selectorRunner.register(_socketChannel, _ops, _attachment);
        }
    }

    public void close() {

        if (_socketChannel.isOpen()) {

            try {

                // The key is cancelled before the channel is closed, so the runner's selector
                // stops reporting it; it is null when open never reached registration.
                SelectionKey registrationKey = _socketChannel.keyFor(_selectorRunner.getSelector());
                if (registrationKey != null) {

                    if (getLogger().isDebugEnabled()) {

                        getLogger().debug("Cancelling registration key for connection ("
                                + _socketChannel.hashCode() + ")");
                    }
                    registrationKey.cancel();
                }

                // Shutdown is only attempted on a connected channel, because shutdownOutput on an
                // unconnected socket throws; output is shut down first, which ends the stream
                // toward the peer.
                if (_socketChannel.isConnected()) {

                    _socketChannel.socket().shutdownOutput();
                    _socketChannel.socket().shutdownInput();
                }

                if (getLogger().isDebugEnabled()) {

                    getLogger().debug("Closing connection ("
                            + _socketChannel.hashCode() + ")");
                }
                _socketChannel.close();

            } catch (Throwable t) {

                // Every failure, including one from shutdown, is logged here, so close never
                // propagates an exception and the remaining steps after the failing one are
                // skipped.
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
