package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Callers pass a flipped buffer. AbstractBufferedChannelReader consumes it to its limit and keeps
 * partial frames for later calls.
 */
public interface BufferedChannelReader {

    /**
     * This method is used to read incoming frames from a continuous
     * input flow. Implementations perform framing internally by
     * parsing incoming data.
     *
     * @param buffer ByteBuffer filled with incoming bytes
     * @throws IOException whenever incomplete parsing results in a corrupted state
     */
    void readFromBuffer(ByteBuffer buffer) throws IOException;
}
