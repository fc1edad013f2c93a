/*
 * Accepts incoming connections on server channels registered with this runner's selector and
 * spreads the accepted channels over other runners. An acceptable key leads to accept, then
 * non-blocking mode, then registerNewChannel. That method wraps the channel through the factory
 * and registers it for reads with the next runner from the iterator or, if there is none, with
 * this runner's own selector. Readable keys on channels kept here go to the inherited read
 * handling.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ServerSelectorRunner extends ReadableSelectorRunner
{
    private final SocketChannelConnectionFactory _connectionFactory;
    /**
     * May be null, and then every accepted channel stays on this runner's selector.
     */
    private final SelectorIterator _selectorIterator;

    public ServerSelectorRunner(String runnerName, ThreadGroup threadGroup,
            SocketChannelConnectionFactory connectionFactory, SelectorIterator selectorIterator)
            throws IOException
    {
        super(runnerName, threadGroup);
        _connectionFactory = connectionFactory;
        _selectorIterator = selectorIterator;
    }

    public ServerSelectorRunner(String runnerName, ThreadGroup threadGroup,
            SocketChannelConnectionFactory connectionFactory) throws IOException
    {
        this(runnerName, threadGroup, connectionFactory, null);
    }

    public void registerNewChannel(SocketChannel channel) throws IOException, InterruptedException
    {
        SocketChannelConnection connection = _connectionFactory.createConnection(channel);

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug(
                    "Opened socket connection (" + channel.hashCode() + ") " + channel);
        }
        SelectorRunner selectorRunner = null;
        if (_selectorIterator != null)
        {
            selectorRunner = _selectorIterator.next();
        }
        if (selectorRunner != null)
        {
            selectorRunner.register(channel, SelectionKey.OP_READ, connection);
        }
        else
        {
            // Reached when no iterator was given or its next returned null.
            SelectionKey newKey = channel.register(getSelector(), SelectionKey.OP_READ);
            newKey.attach(connection);
        }
    }

    public void processSelectionKey(SelectionKey key) throws IOException,
            InterruptedException
    {
        if (key.isValid() && key.isReadable())
        {
            super.processSelectionKey(key);
        }
        else if (key.isValid() && key.isAcceptable())
        {
            ServerSocketChannel controllerChannel = (ServerSocketChannel)key.channel();
            SocketChannel newChannel = controllerChannel.accept();

            if (newChannel != null)
            {
                try
                {
                    // A selector only takes non-blocking channels, so register would throw without
                    // this step.
                    newChannel.configureBlocking(false);
                    registerNewChannel(newChannel);
                }
                catch (Throwable t)
                {
                    // On any failure the accepted channel is closed so that it is not left open,
                    // and the error is rethrown.
                    newChannel.close();
                    throw t;
                }
            }
        }
    }
}
