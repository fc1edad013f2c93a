/*
 * Writes HTTP messages with HttpIO into a byte array and reads them back with another HttpIO, so
 * each test checks that the writer and the reader agree. Headers travel as a Map keyed by HttpIO
 * constants, and the reader also splits cookies out into their own entries. Bodies are objects,
 * sent either as chunks of a chunked POST or as one response whose length comes from
 * Content-Length. A response written with a key cannot be read back by a reader that has no key.
 */
package com.jaltatia.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpIOTest
{
    /**
     * The fixed key shared by the writing and the reading HttpIO in the encrypted test.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * A body with a String and a Date value, so the round trips check that both value types come
     * back equal.
     */
    private static Map message()
    {
        Map map = new HashMap();
        map.put("msg-id","42");
        map.put("time",new Date(5000L));
        return map;
    }

    @Test
    public void chunkedPostRequestCarriesCookieAndCompressedChunks() throws Exception
    {
        HttpIO io = new HttpIO();
        Map headers = new HashMap();
        // The host and port of the request URI become the Host header, as the localhost:8080
        // assertion below checks.
        headers.put(HttpIO.HTTP_REQUEST_URI,"http://localhost:8080/msg");
        // The session cookie value contains a space, and the connection type is given as a raw
        // Cookie header; both are expected back as separate entries.
        headers.put(HttpIO.HTTP_COOKIE_SESSION,"s 1");
        headers.put(HttpIO.HTTP_HEADER_COOKIE,HttpIO.HTTP_COOKIE_CONNECTION_TYPE+"=3");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        io.writePostRequest(headers,os);
        // The third argument is true for the first chunk and false for the second, and both chunks
        // are read back unchanged.
        io.writeDataChunk(message(),os,true);
        io.writeDataChunk("second",os,false);
        io.writeEndOfChunks(os);

        InputStream is = new ByteArrayInputStream(os.toByteArray());
        Map read = io.readRequestHeaders(is);
        assertEquals("POST",read.get(HttpIO.HTTP_REQUEST_METHOD));
        assertEquals("localhost:8080",read.get(HttpIO.HTTP_HEADER_HOST));
        assertEquals("chunked",read.get(HttpIO.HTTP_HEADER_TRANSFER_ENCODING));
        assertEquals("s 1",read.get(HttpIO.HTTP_COOKIE_SESSION));
        assertEquals("3",read.get(HttpIO.HTTP_COOKIE_CONNECTION_TYPE));
        assertEquals(message(),io.readDataChunk(is));
        assertEquals("second",io.readDataChunk(is));
        // A null chunk marks the end of the data, and readEndOfChunks then consumes the rest,
        // leaving the stream at -1.
        assertNull(io.readDataChunk(is));
        io.readEndOfChunks(is);
        assertEquals(-1,is.read());
    }

    @Test
    public void encryptedFramedResponseNeedsTheKey() throws Exception
    {
        Map headers = new HashMap();
        // A Set-Cookie header with two pairs separated by a semicolon, which are read back as the
        // session cookie and the last-object cookie.
        headers.put(HttpIO.HTTP_HEADER_SET_COOKIE,"SESSIONID=abc;LASTID=7");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new HttpIO(KEY).writeNonChunkedResponse(headers,message(),os,true);
        byte[] bytes = os.toByteArray();

        HttpIO io = new HttpIO(KEY);
        InputStream is = new ByteArrayInputStream(bytes);
        Map read = io.readResponseHeaders(is);
        io.checkResponse(read);
        assertEquals("abc",read.get(HttpIO.HTTP_COOKIE_SESSION));
        assertEquals("7",read.get(HttpIO.HTTP_COOKIE_LASTOBJECT));
        // The length passed to readObject comes from the Content-Length header that the writer
        // produced.
        int length = Integer.parseInt((String)read.get(HttpIO.HTTP_HEADER_CONTENT_LENGTH));
        assertEquals(message(),io.readObject(is,length));
        // With nothing left in the stream, readObject(is, -1) returns null.
        assertNull(io.readObject(is,-1));

        is = new ByteArrayInputStream(bytes);
        new HttpIO().readResponseHeaders(is);
        try {
            new HttpIO().readObject(is,length);
            fail("read without key");
        }
        catch (IOException expected) {
        }
    }

    @Test(expected = HttpResponseException.class)
    public void nonSuccessStatusGivesHttpResponseException() throws Exception
    {
        HttpIO io = new HttpIO();
        Map headers = new HashMap();
        headers.put(HttpIO.HTTP_RESPONSE_STATUS,HttpIO.HTTP_STATUS_401);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A response with headers only, carrying the 401 status.
        io.writeNonChunkedResponse(headers,os);

        Map read = io.readResponseHeaders(new ByteArrayInputStream(os.toByteArray()));
        // The status code is split out as the string 401, and checkResponse then throws the
        // HttpResponseException that the annotation expects.
        assertEquals("401",read.get(HttpIO.HTTP_RESPONSE_STATUS_CODE));
        io.checkResponse(read);
    }
}
