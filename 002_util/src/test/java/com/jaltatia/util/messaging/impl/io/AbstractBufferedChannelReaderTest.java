/*
 * Checks how AbstractBufferedChannelReader splits a byte buffer into headers at a byte-sequence
 * terminator. readHeaders gives every body a length of 0, so each terminator ends one message, and
 * the callback collects the header text with the terminator included.
 */
package com.jaltatia.util.messaging.impl.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AbstractBufferedChannelReaderTest {

    private static List readHeaders(byte[] headerTerminator, String input) throws Exception {
        final List headers = new ArrayList();
        new AbstractBufferedChannelReader(headerTerminator, null) {
            protected Object parseHeader(byte[] bytes) {
                return new String(bytes);
            }
            // A zero body length means parsing goes straight from one header to the next.
            protected long retreiveBodyLength(Object headerObject) {
                return 0;
            }
            protected Object parseBody(byte[] bytes) {
                return bytes;
            }
            protected Object parseFooter(byte[] bytes) {
                return bytes;
            }
            protected void callback(Object header, Object body, Object footer) {
                headers.add(header);
            }
        }.readFromBuffer(ByteBuffer.wrap(input.getBytes()));
        return headers;
    }

    @Test
    public void oneByteTerminatorEndsEachSection() throws Exception {
        // With a newline terminator, the input gives two headers, each keeping its trailing
        // newline.
        assertEquals(Arrays.asList(new String[] {"a\n", "b\n"}), readHeaders(new byte[] {'\n'}, "a\nb\n"));
    }

    @Test
    public void mismatchingByteThatStartsTheTerminatorIsMatched() throws Exception {
        // In xaab, the first a starts a match that the second a breaks; that second a must start a
        // new match for ab to be found at the end, so the whole input is one header.
        assertEquals(Arrays.asList(new String[] {"xaab"}), readHeaders("ab".getBytes(), "xaab"));
    }
}
