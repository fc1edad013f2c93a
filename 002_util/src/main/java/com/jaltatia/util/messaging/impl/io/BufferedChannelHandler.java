/*
 * Moves bytes between one socket channel and a reader/writer pair. processInput reads from the
 * channel into a single reusable direct buffer and passes each chunk it reads to the
 * BufferedChannelReader for framing. It returns false when the connection should be dropped: on a
 * closed channel, a read error, end of stream, or a channel that is not connected. processOutput
 * serializes one object through the BufferedChannelWriter and writes all of its bytes to the
 * channel. No lock is held by this class itself.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

public class BufferedChannelHandler {

    private final Log _logger = LogFactory.getLog(getClass().getName());

    private SocketChannel _socketChannel;

    private BufferedChannelReader _bufferedReader;
    private ByteBuffer _readBuffer;

    private BufferedChannelWriter _bufferedWriter;

    public BufferedChannelHandler(
            SocketChannel socketChannel,
            BufferedChannelReader bufferedReader,
            BufferedChannelWriter bufferedWriter,
            int bufferSize)
            throws IOException {

        _socketChannel = socketChannel;

        _bufferedReader = bufferedReader;
        // The direct buffer is allocated once and reused for every read; its capacity limits how
        // many bytes one read can return, so a frame longer than the buffer reaches the reader
        // over several readFromBuffer calls.
        _readBuffer = ByteBuffer.allocateDirect(bufferSize);
        if (getLogger().isDebugEnabled()) {

            getLogger().debug("Allocated reading buffer of " + bufferSize + " bytes");
        }

        _bufferedWriter = bufferedWriter;
    }

    public BufferedChannelHandler(
            SocketChannel socketChannel,
            BufferedChannelReader bufferedReader,
            BufferedChannelWriter bufferedWriter)
            throws IOException {

        // Sizes the read buffer from the socket's receive buffer size, read once at construction
        // time.
        this(socketChannel, bufferedReader, bufferedWriter, socketChannel.socket().getReceiveBufferSize());
    }

    public SocketChannel getSocketChannel() {

        return _socketChannel;
    }

    protected void setSocketChannel(SocketChannel socketChannel) {

        _socketChannel = socketChannel;
    }

    public ByteBuffer getReadBuffer()   {

        return _readBuffer;
    }

    public boolean processInput() throws IOException {

        int numBytesRead;
        // Resets position and limit so a read starts at the beginning of the buffer, whatever
        // state the previous call left it in.
        _readBuffer.clear();

        if (_socketChannel.isConnected()) {

            // The loop ends only when read returns 0 or -1; 0 on a non-blocking channel means no
            // bytes are available at the moment.
            while (true) {

                try {

                    numBytesRead = _socketChannel.read(_readBuffer);

                } catch (ClosedChannelException cce) {

                    if (getLogger().isDebugEnabled()) {

                        getLogger().debug("Connection ("
                                + _socketChannel.hashCode() + ") has been already closed");
                    }
                    // A closed channel is reported as a drop without logging a warning, unlike
                    // other read failures.
                    return false;

                } catch (IOException ioe) {

                    // Other read exceptions are ultimately logged as warnings
                    // connection is no longer marked for subsequent operations
                    if (getLogger().isWarnEnabled()) {

                        getLogger().warn(ioe);
                    }
                    return false;
                }

                if (numBytesRead <= 0) {
                    break;
                }

                // flip sets the limit to the number of bytes just read and the position to 0, so
                // the reader sees exactly the new bytes.
                _readBuffer.flip();

                if (getLogger().isTraceEnabled()) {

                    getLogger().trace("Reading buffer of " + _readBuffer.limit()
                            + " bytes from connection (" + _socketChannel.hashCode() + ")");
                }

                _bufferedReader.readFromBuffer(_readBuffer);
            }

            // A value of -1 indicates the channel has reached end-of-stream. It 
            // means that we got the FIN packet on our TCP connection. A normal
            // shutdown of TCP connection should be treated exactly as a legal
            // disconnection.
            if (numBytesRead == -1)  {

                if (getLogger().isDebugEnabled()) {

                    getLogger().debug("Received EOF on connection ("
                            + _socketChannel.hashCode() + ")");
                }

                // Remove connection on disconnect from peer
                return false;
            }

            // Reached when read returned 0, so the connection stays in use.
            return true;

        } else {

            if (getLogger().isInfoEnabled()) {

                getLogger().info("Connection ("
                        + _socketChannel.hashCode() + ") has been already disconnected");
            }

            // A channel that is not connected is reported as a drop without attempting a read.
            return false;
        }
    }

    public boolean processOutput(Object outputObject) throws IOException {

        if (_socketChannel.isConnected()) {

            // The writer's buffer is expected to be ready for reading, from its position up to its
            // limit; a limit of 0 means there is nothing to send.
            ByteBuffer outputBuffer = _bufferedWriter.writeToBuffer(outputObject);
            int bytesProcessed = 0;

            if (outputBuffer.limit() > 0) {

                // A non-blocking write can send only part of the buffer, so it is repeated until
                // nothing remains; while the socket send buffer is full, write returns 0 and the
                // loop keeps calling it.
                while (outputBuffer.hasRemaining()) {

                    // Sums the bytes from each partial write; for example, writes of 4096 and then
                    // 904 bytes give 5000 in the trace message.
                    bytesProcessed += _socketChannel.write(outputBuffer);
                }

                if (getLogger().isTraceEnabled()) {

                    getLogger().trace("Wrote buffer of " + bytesProcessed
                            + " bytes to connection (" + _socketChannel.hashCode() + ")");
                }

            } else {

                if (getLogger().isDebugEnabled()) {

                    getLogger().debug("There is nothing to write to connection ("
                            + _socketChannel.hashCode() + ")");
                }
            }

            return true;
        }

        // When the channel is not connected, outputObject is not serialized and false is returned.
        return false;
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
