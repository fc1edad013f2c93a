/*
 * Session-level contract that binds and unbinds socket connections and accepts inbound messages,
 * with each call reporting success.
 */
package com.jaltatia.util.messaging.impl.io;

public interface SessionConnection
{
    String getSessionId();

    byte[] getEncryptionKey();

    boolean bind(SocketChannelConnection connection);

    boolean unbind(SocketChannelConnection connection);

    boolean postInbound(Object message);
}
