package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * BufferedChannelHandler writes the returned buffer from its position to its limit. A limit of
 * zero sends nothing.
 */
public interface BufferedChannelWriter {

    /**
     * This method is used to serialize outgoing objects before passing them to
     * the TCP layer for delivery.
     *
     * @param outputObject object to be serialized
     * @return a buffer representing the output of serialization of this object
     * @throws IOException whenever bad or incomplete encoding is derived from input
     */
    ByteBuffer writeToBuffer(Object outputObject) throws IOException;
}
