package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.SocketChannelConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelConnectionFactory;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Connection factory for HTTP servers
 *
 */
public class HttpSessionServerResourceFactory
                    extends HttpSessionResourceFactory
					implements SocketChannelConnectionFactory {
    
    /**
     * Constructor
     *
     * @param name Pool name
     * @param inboundPoolSize Inbound thread pool size
     * @param outboundPoolSize Outbound thread pool size
     * @param schedulerPoolSize Scheduler thread pool size. If not positive
     * a single-threaded scheduler is created
     *
     * @see HttpSessionResourceFactory#HttpSessionResourceFactory(String, int, int, int)
     */
    public HttpSessionServerResourceFactory(final String name,
                                            final int inboundPoolSize,
                                            final int outboundPoolSize,
                                            final int schedulerPoolSize) {
        // The name must not be null; the superclass constructor throws IllegalArgumentException
        // for it.
        super(name, inboundPoolSize, outboundPoolSize, schedulerPoolSize);
    }

    /**
     * @see SocketChannelConnectionFactory#createConnection(SocketChannel)
     */
	public SocketChannelConnection createConnection(final SocketChannel socketChannel)
            throws IOException {
   		// Each accepted socket gets its own server connection. All of them share this factory's
   		// synchronized session map.
   		return new HttpSocketChannelServerConnection(socketChannel, getSessions());
	}
}
