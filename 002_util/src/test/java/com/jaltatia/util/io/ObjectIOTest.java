/*
 * Checks the two forms of ObjectIO. In the binary form, each written object, including null, is
 * read back whole and the reader stops right after it. The text form parses cookie-like strings
 * into Maps and encodes Maps back into text. The binary test covers non-ASCII text, numbers,
 * dates, nulls, a list, a nested map and a key that is not a String.
 */
package com.jaltatia.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ObjectIOTest
{
    @Test
    public void binaryFormRoundTripsAndReadsExactlyWhatItWrote() throws Exception
    {
        Map map = new HashMap();
        map.put("s","text \u00e9");
        map.put("i",Integer.valueOf(-7));
        map.put("l",Long.valueOf(1L << 40));
        map.put("d",new Date(1234567890123L));
        map.put("n",null);
        map.put("list",new ArrayList(Arrays.asList(new Object[] {"a",Integer.valueOf(1),null})));
        // The TreeMap copy is taken while every key is still a String, because a TreeMap has to
        // compare its keys; the Integer key is added only to the outer map afterwards.
        map.put("ser",new TreeMap(map));
        map.put(Integer.valueOf(3),new BigDecimal("1.25"));

        ObjectIO io = new ObjectIO();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        io.writeObject(map,os);
        io.writeObject(null,os);
        io.writeObject("last",os);
        // One stray byte after the three objects shows that the reader consumes no more than was
        // written.
        os.write(42);

        InputStream is = new ByteArrayInputStream(os.toByteArray());
        assertEquals(map,io.readObject(is));
        assertNull(io.readObject(is));
        assertEquals("last",io.readObject(is));
        // At the end of the stream, readLength gives -1 and readBytes gives null.
        assertEquals(42,is.read());
        assertEquals(-1,io.readLength(is));
        assertNull(io.readBytes(1,is));
    }

    @Test
    public void textFormDecodesCookiesAsMapsAndEncodesMaps() throws Exception
    {
        ObjectIO io = new ObjectIO();
        // Semicolon, comma and ampersand all split pairs when decoding.
        io.setDecodingListSeparators(new char[] {';',',','&'});
        // Decoding with type byte 'M' yields a Map in which %3D stays undecoded, only the first =
        // splits key from value (LASTID=m=1), a bare name maps to the empty string, and the space
        // after a semicolon is dropped.
        Map cookie = (Map)io.decodeObject("SESSIONID=a%3Db; CONNTYPE=3,LASTID=m=1&Secure",(byte)'M');

        Map expected = new HashMap();
        expected.put("SESSIONID","a%3Db");
        expected.put("CONNTYPE","3");
        expected.put("LASTID","m=1");
        expected.put("Secure","");
        assertEquals(expected,cookie);

        io.setEncodingListSeparator(',');
        expected.put("time",new Date(0));
        Map decoded = (Map)io.decodeObject(io.encodeObject(expected),(byte)'M');
        // Decoding does not restore a Date: time comes back as its UTC ISO-8601 string, here for
        // epoch 0.
        assertEquals("1970-01-01T00:00:00.000Z",decoded.remove("time"));
        expected.remove("time");
        assertEquals(expected,decoded);

        // The static decode builds the same map from a string split by semicolons alone, without
        // any separators being set on an instance.
        assertEquals(expected,ObjectIO.decode("SESSIONID=a%3Db;CONNTYPE=3;LASTID=m=1;Secure",(byte)'M'));
    }
}
