package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is of great help when dealing with a continuous input flow that requires to be framed.
 * These frames are usually a header section followed by a body section which is eventually closed
 * by a footer section. The header section usually contains the length of the body section. Sometimes
 * a simple termination byte array is all that is needed.
 *
 * Most of the time you only need to extend this class and to implement methods in chronological
 * order:
 *      1 - parseHeader
 *      2 - retreiveBodyLength
 *      3 - parseBody
 *      4 - parseFooter
 *      5 - callback
 * This method will eventually call the method reset if needed.
 * Or just use the method readFromBuffer as soon as you read a new chunk of data.
 *
 * Please note that this class is not thread safe.
 *
 */

public abstract class AbstractBufferedChannelReader implements BufferedChannelReader {

    /**
	 * The default maximum limit imposed for the header in bytes.
	 */
    public static final int MAX_HEADER_LENGTH = 50 * 1024;
    
	/**
	 * The default maximum limit imposed for the footer in bytes. 
	 */
    public static final int MAX_FOOTER_LENGTH = 50 * 1024;

    //Framing is parsed in three areas
    private static final int _HEADER = 0;
    private static final int _BODY = 1;
    private static final int _FOOTER = 2;

    /**
     * The logger is named after the runtime subclass, so each concrete reader logs under its own
     * name.
     */
    private final Log _logger = LogFactory.getLog(getClass().getName());

    //Buffered read is parsed in a stateful way and results cached in the following objects
    private Object _header;                                //result of parseHeader
    private Object _body;                                  //result of parseBody
    private Object _footer;                                //result of parseFooter

    //Same objects are used to hold results of previous parsings
    private ByteArrayOutputStream _headerResultStream;
    private ByteArrayOutputStream _bodyResultStream;
    private ByteArrayOutputStream _footerResultStream;

    // Terminator byte arrays
    private byte[] _headerTerm;                               //optional
    private byte[] _footerTerm;                               //optional

    // Parsing variables
    private int _termIdx;
    private int _parsingArea;
    private long _bodyLength;

    /**
     * Either terminator may be null. That section then consumes no bytes and its parse method
     * receives null. reset() comes last because it needs the three streams allocated above.
     */
    protected AbstractBufferedChannelReader(byte[] headerTerminator, byte[] footerTerminator) {

        _headerTerm = headerTerminator;
        _footerTerm = footerTerminator;

        _headerResultStream = new ByteArrayOutputStream();
        _bodyResultStream = new ByteArrayOutputStream();
        _footerResultStream = new ByteArrayOutputStream();

        reset();
    }

    public byte[] getHeaderTerminator() {
        return _headerTerm;
    }

    public void setHeaderTerminator(byte[] headerTerminator) {
        _headerTerm = headerTerminator;
    }

    public byte[] getFooterTerminator() {
        return _footerTerm;
    }

    public void setFooterTerminator(byte[] footerTerminator) {
        _footerTerm = footerTerminator;
    }

    /**
     * This method is the public interface of this class. Once a buffer is filled and flipped in a
     * non blocking read it can be read through this method as follows:
     *
     * 		//assume client connection is open and registered with a ByteBuffer _buffer scheduled for reading
     *		if (key.isReadable()) {
     *			SocketChannel s = (SocketChannel) key.channel();
     *			int readBytes = s.read(_buffer);
     *			if (readBytes > 0) {
     *			  _buffer.flip();
     *			  _bufferedChannelReader.readFromBuffer(_buffer);
     *			  _buffer.clear();
     *			}
     *		} else if (key.isWritable()) {
     *			......
     *		}
     *
     * @param buffer ByteBuffer filled with incoming bytes
     * @throws IOException whenever incomplete parsing results in a corrupted state
     */
    public void readFromBuffer(ByteBuffer buffer) throws IOException {
        // One buffer may hold the tail of one frame and several whole frames. Each completed frame
        // is delivered before the next one is parsed. A trailing partial frame stays in the result
        // streams until later bytes arrive.
        while (buffer.hasRemaining()) {
            if (parseForSingleObject(buffer)) {
                // The callback runs before reset() so it sees this frame's results. If it throws,
                // reset() is not reached and the exception leaves readFromBuffer.
                callback(_header, _body, _footer);
                reset();
            }
        }
    }

    protected abstract Object parseHeader(byte[] bytes) throws IOException;

    protected abstract long retreiveBodyLength(Object headerObject) throws IOException;

    protected abstract Object parseBody(byte[] bytes) throws IOException;

    protected abstract Object parseFooter(byte[] bytes) throws IOException;

    protected abstract void callback(Object header, Object body, Object footer) throws IOException;

    /**
     * After final callback has been succesfully exectued this object is automatically reset and can
     * be used to parse new input without loosing reference to it.
     */
    protected void reset() {

        // The streams are reset rather than replaced, so their grown capacity is reused for the
        // next frame.
        _header = null;
        _body = null;
        _footer = null;

        _headerResultStream.reset();
        _bodyResultStream.reset();
        _footerResultStream.reset();
        _parsingArea = _HEADER;
        // A partly matched terminator must not carry over into the next frame.
        _termIdx = 0;

        _bodyLength = 0;
    }

    /**
     * This method will return true whenever it has successfully parsed an entire object. Since
     * parsing can be applied to consecutive parts of the same object, every time you call a parsing
     * method a boolean flag is set as a return value and partial parsing results are stored in
     * instance variables.
     *
     * @param buffer complete buffer to be parsed (which will be consumed up to the last byte read)
     * @return true whenever parsing is complete
     * @throws IOException whenever a partial parsing would leave an unprocessable state of the
     * already parsed buffer.
     */
    private boolean parseForSingleObject(ByteBuffer buffer) throws IOException {

        // These are three separate ifs, not else-ifs. A single call can move through header, body
        // and footer when the buffer holds enough bytes.
        if (_parsingArea == _HEADER) {

            if (readTerminatedBytes(buffer, _headerResultStream, _headerTerm)) {

                // An empty section is passed as null, not as an empty array. A present section
                // includes its terminator bytes: with terminator "\r\n", the header "LEN:5\r\n"
                // arrives as 7 bytes.
                _header = parseHeader(_headerResultStream.size() > 0 ? _headerResultStream
                        .toByteArray() : null);
                _bodyLength = retreiveBodyLength(_header);
                // The body is collected through an int length in a ByteArrayOutputStream. This
                // range check is what makes the int cast below lossless.
                if (_bodyLength < 0 || _bodyLength > Integer.MAX_VALUE) {

                    throw new IOException("Body length " + _bodyLength + " is out of range");
                }
                _parsingArea = _BODY;

            } else if (_headerResultStream.size() > MAX_HEADER_LENGTH) {

                // This check runs only after a whole chunk has been consumed without finding the
                // terminator. The stream can therefore pass the limit by up to one chunk before
                // the error is raised.
                throw new IOException("Header exceeds permitted limit of " + MAX_HEADER_LENGTH
                        + " bytes");
            }
        }

        if (_parsingArea == _BODY) {

            if (readFixedBytes(buffer, _bodyResultStream, (int) _bodyLength)) {

                _body = parseBody(_bodyResultStream.size() > 0 ? _bodyResultStream.toByteArray()
                        : null);
                // A zero body length completes here at once, without consuming bytes.
                _parsingArea = _FOOTER;
            }
        }

        if (_parsingArea == _FOOTER) {

            if (readTerminatedBytes(buffer, _footerResultStream, _footerTerm)) {

                _footer = parseFooter(_footerResultStream.size() > 0 ? _footerResultStream
                        .toByteArray() : null);
                _parsingArea = _HEADER;
                return true;

            } else if (_footerResultStream.size() > MAX_FOOTER_LENGTH) {

                throw new IOException("Footer exceeds permitted limit of " + MAX_FOOTER_LENGTH
                        + " bytes");
            }
        }

        return false;
    }

    /**
     * _termIdx counts how many leading terminator bytes have matched so far. It survives between
     * calls, so a terminator split across buffers is still found. For example, with "\r\n", a
     * chunk ending in '\r' leaves it at 1, and a following '\n' completes the match. Every byte,
     * terminator included, is written to os.
     */
    private boolean readTerminatedBytes(ByteBuffer buffer, ByteArrayOutputStream os, byte[] term) {

        // Sections without terminator are fully read
        if (term == null) {
            // With no terminator the section is empty and the buffer is left untouched.
            return true;
        }

        //parse buffer to find the end of the terminator bytes
        while (buffer.hasRemaining()) {

            // Reading stops right after the terminator, leaving the rest of the buffer for the
            // next section.
            byte b = buffer.get();
            os.write(b);

            // Compare section bytes with section terminator
            if (_termIdx > 0) {
                if (b == term[_termIdx]) {
                    if (++_termIdx == term.length) {
                        // Saved terminator completes
                        _termIdx = 0;
                        return true;
                    }
                } else {
                    // Current character invalidates terminator, unless it restarts it
                    _termIdx = (b == term[0]) ? 1 : 0;
                }
            } else if (b == term[_termIdx]) {
                // Current character restarts terminator
                if (++_termIdx == term.length) {
                    // Single byte terminator completes
                    _termIdx = 0;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This reads at most length minus the bytes already held, so bytes of the following section
     * stay in the buffer. For example, with length 10 and 4 bytes from an earlier chunk, a new
     * 8-byte chunk gives 6 and leaves 2.
     */
    private boolean readFixedBytes(ByteBuffer buffer, ByteArrayOutputStream os, int length) {

        // Zero-length section is fully read
        if (length == 0) {
            // A zero length completes without touching the buffer.
            return true;
        }

        //parse buffer to find the end of message
        while ((os.size() < length) && buffer.hasRemaining()) {

            byte b = buffer.get();
            os.write(b);
        }

        // Body is fully read
        if (os.size() == length) {
            return true;
        }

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
