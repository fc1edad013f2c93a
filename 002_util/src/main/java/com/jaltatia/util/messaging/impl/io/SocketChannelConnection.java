/*
 * Connection over a socket channel that sends messages, reports its read, write and chunked type,
 * and processes input when its channel becomes readable.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;

public interface SocketChannelConnection
{
    int TYPE_READ = 1;
    int TYPE_WRITE = 2;
    int TYPE_CHUNKED = 4;
    
    int getType();

    boolean isReadable();

    boolean isWritable();

    boolean isChunked();

    String getSessionId();

    void send(Object message) throws IOException;

    void handleChannelInput() throws IOException;
}
