/*
 * Converts objects to and from two forms. In the binary form, written by writeObject through the
 * recursive write and read back by readObject through read, each value starts with one type byte,
 * and maps and lists give their size and then each element the same way. In the text form, made by
 * encodeObject and parsed by decodeObject, list items are joined by a separator and map entries
 * are written as key=value. The other helpers move big-endian numbers and length-prefixed byte
 * blocks.
 */
package com.jaltatia.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Reads and writes objects in a tagged big-endian binary form
 * (type byte followed by the value) and in a plain text form
 * (list items split on separators, map entries as key=value).
 */
public class ObjectIO
{
    /**
     * Each tag is the first byte of a value in the binary form, and read picks its branch by it,
     * so writer and reader must agree on these values.
     */
    private static final byte TYPE_NULL = 'N';
    private static final byte TYPE_STRING = 'S';
    private static final byte TYPE_INTEGER = 'I';
    private static final byte TYPE_LONG = 'J';
    private static final byte TYPE_DATE = 'T';
    private static final byte TYPE_MAP = 'M';
    private static final byte TYPE_LIST = 'L';
    private static final byte TYPE_SERIALIZABLE = 'O';

    private static final String CHARSET = "UTF-8";

    /**
     * Any of these characters ends a list item when decoding. Text made by encodeObject splits
     * back the same way only if the encoding separator is one of them.
     */
    private char[] _decodingListSeparators = {';'};
    private char _encodingListSeparator = ';';

    public void setDecodingListSeparators(char[] separators)
    {
        _decodingListSeparators = separators;
    }

    public void setEncodingListSeparator(char separator)
    {
        _encodingListSeparator = separator;
    }

    public static String formatISO8601(Date date)
    {
        if (date == null)
        {
            return null;
        }
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads. The UTC zone gives one text per instant, e.g. time 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Uses a fresh instance, so only the default ';' separator applies.
     */
    public static Object decode(String text,byte type)
        throws IOException
    {
        return new ObjectIO().decodeObject(text,type);
    }

    /**
     * Decodes text as a String ('S'), a List of items ('L') or
     * a Map of key=value items ('M').
     */
    public Object decodeObject(String text,byte type)
        throws IOException
    {
        if (text == null)
        {
            return null;
        }
        // Any other tag, including binary-form tags such as 'I', is rejected with an IOException.
        switch (type)
        {
            case TYPE_STRING:
                return text;
            case TYPE_LIST:
                return splitList(text);
            case TYPE_MAP:
                Map map = new HashMap();

                for (Iterator it = splitList(text).iterator();it.hasNext();)
                {
                    String item = (String)it.next();
                    // Only the first '=' splits, so "a=b=c" gives key a and value b=c. An item
                    // without '=' gets an empty value, and a repeated key keeps its last value:
                    // "a=1; b ;c= 2" gives a=1, b="", c=2.
                    int pos = item.indexOf('=');

                    if (pos < 0)
                    {
                        map.put(item,"");
                    }
                    else
                    {
                        map.put(item.substring(0,pos).trim(),item.substring(pos+1).trim());
                    }
                }
                return map;
            default:
                throw new IOException("Unsupported type '"+(char)type+"'");
        }
    }

    private List splitList(String text)
    {
        List items = new ArrayList();
        int start = 0;

        // The loop runs one step past the end so the text after the last separator is flushed too.
        // Trimmed empty items are dropped, so "x;;y; " gives [x, y] and an empty string gives an
        // empty list.
        for (int i=0;i<=text.length();i++)
        {
            if (i == text.length() || isDecodingListSeparator(text.charAt(i)))
            {
                String item = text.substring(start,i).trim();

                if (item.length() > 0)
                {
                    items.add(item);
                }
                start = i+1;
            }
        }
        return items;
    }

    private boolean isDecodingListSeparator(char c)
    {
        for (int i=0;i<_decodingListSeparators.length;i++)
        {
            if (_decodingListSeparators[i] == c)
            {
                return true;
            }
        }
        return false;
    }

    public String encodeObject(Object o)
    {
        if (o == null)
        {
            return null;
        }
        // Dates become ISO 8601 UTC text, also when nested in a map or list, since values come
        // back through this method.
        if (o instanceof Date)
        {
            return formatISO8601((Date)o);
        }
        StringBuffer result = new StringBuffer();

        if (o instanceof Map)
        {
            for (Iterator it = ((Map)o).entrySet().iterator();it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();

                if (result.length() > 0)
                {
                    result.append(_encodingListSeparator);
                }
                // Values are encoded recursively, but keys use their toString. With the default
                // separator, a map of a=1 and b=2 gives "a=1;b=2" in the map's iteration order,
                // and a null value appends the text null.
                result.append(entry.getKey()).append('=').append(encodeObject(entry.getValue()));
            }
            return result.toString();
        }
        if (o instanceof List)
        {
            for (Iterator it = ((List)o).iterator();it.hasNext();)
            {
                if (result.length() > 0)
                {
                    result.append(_encodingListSeparator);
                }
                result.append(encodeObject(it.next()));
            }
            return result.toString();
        }
        return o.toString();
    }

    public byte[] toByteArray(byte b)
    {
        return new byte[] {b};
    }

    /**
     * Eight bytes, most significant first. toLong reads the first eight bytes back and throws
     * BufferUnderflowException on a shorter array.
     */
    public byte[] toByteArray(long l)
    {
        return ByteBuffer.allocate(8).putLong(l).array();
    }

    public long toLong(byte[] bytes)
    {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public int writeBytes(byte[] bytes,OutputStream os)
        throws IOException
    {
        os.write(bytes);
        return bytes.length;
    }

    public int writeLength(int length,OutputStream os)
        throws IOException
    {
        // Four big-endian bytes, e.g. 258 as 00 00 01 02; the result is always 4.
        return writeBytes(ByteBuffer.allocate(4).putInt(length).array(),os);
    }

    /**
     * Reads exactly length bytes; returns null at end of stream.
     */
    public byte[] readBytes(int length,InputStream is)
        throws IOException
    {
        byte[] bytes = new byte[length];
        int offset = 0;

        // A single read may return fewer bytes than asked, so it loops until the array is full.
        // End of stream before the first byte returns null, end of stream part way throws
        // EOFException, and a length of 0 returns an empty array without reading.
        while (offset < length)
        {
            int count = is.read(bytes,offset,length-offset);

            if (count < 0)
            {
                if (offset == 0)
                {
                    return null;
                }
                throw new EOFException("Expected "+length+" bytes, found "+offset);
            }
            offset += count;
        }
        return bytes;
    }

    /**
     * Returns the length read, or -1 at end of stream.
     */
    public int readLength(InputStream is)
        throws IOException
    {
        byte[] bytes = readBytes(4,is);

        // Only a clean end of stream before the length gives -1; a partial length throws
        // EOFException from readBytes.
        if (bytes == null)
        {
            return -1;
        }
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * Writes the object and returns the CRC32 checksum of the bytes written.
     */
    public long writeObject(Object o,OutputStream os)
        throws IOException
    {
        // The checksum starts fresh on each call and covers exactly this object's bytes, type
        // bytes and size fields included. The caller's stream is flushed but not closed.
        CheckedOutputStream cos = new CheckedOutputStream(os,new CRC32());
        DataOutputStream dos = new DataOutputStream(cos);

        write(o,dos);
        dos.flush();
        return cos.getChecksum().getValue();
    }

    private void write(Object o,DataOutputStream dos)
        throws IOException
    {
        if (o == null)
        {
            dos.writeByte(TYPE_NULL);
        }
        else if (o instanceof String)
        {
            // A string is 'S', then a four-byte length of its UTF-8 bytes, then those bytes, so
            // "ab" takes 1+4+2 = 7 bytes.
            dos.writeByte(TYPE_STRING);
            writeData(((String)o).getBytes(CHARSET),dos);
        }
        else if (o instanceof Integer)
        {
            dos.writeByte(TYPE_INTEGER);
            dos.writeInt(((Integer)o).intValue());
        }
        else if (o instanceof Long)
        {
            dos.writeByte(TYPE_LONG);
            dos.writeLong(((Long)o).longValue());
        }
        else if (o.getClass() == Date.class)
        {
            dos.writeByte(TYPE_DATE);
            dos.writeLong(((Date)o).getTime());
        }
        else if (o.getClass() == HashMap.class)
        {
            dos.writeByte(TYPE_MAP);
            dos.writeInt(((Map)o).size());
            // Key then value, each tagged: a HashMap of "k" to Integer 1 takes 5+6+5 = 16 bytes.
            for (Iterator it = ((Map)o).entrySet().iterator();it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();

                write(entry.getKey(),dos);
                write(entry.getValue(),dos);
            }
        }
        else if (o.getClass() == ArrayList.class)
        {
            dos.writeByte(TYPE_LIST);
            dos.writeInt(((List)o).size());
            for (Iterator it = ((List)o).iterator();it.hasNext();)
            {
                write(it.next(),dos);
            }
        }
        else if (o instanceof Serializable)
        {
            // The object is serialized into memory first because its byte count must be written
            // before the bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(o);
            oos.close();
            dos.writeByte(TYPE_SERIALIZABLE);
            writeData(baos.toByteArray(),dos);
        }
        else
        {
            throw new IOException("Object of "+o.getClass().getName()+" cannot be written");
        }
    }

    private void writeData(byte[] bytes,DataOutputStream dos)
        throws IOException
    {
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }

    public Object readObject(InputStream is)
        throws IOException
    {
        return read(new DataInputStream(is));
    }

    private Object read(DataInputStream dis)
        throws IOException
    {
        byte type = dis.readByte();

        switch (type)
        {
            case TYPE_NULL:
                return null;
            case TYPE_STRING:
                return new String(readData(dis),CHARSET);
            case TYPE_INTEGER:
                return Integer.valueOf(dis.readInt());
            case TYPE_LONG:
                return Long.valueOf(dis.readLong());
            case TYPE_DATE:
                return new Date(dis.readLong());
            case TYPE_MAP:
                int size = dis.readInt();
                Map map = new HashMap();

                for (int i=0;i<size;i++)
                {
                    // The key is read before its value, the order write used.
                    Object key = read(dis);

                    map.put(key,read(dis));
                }
                return map;
            case TYPE_LIST:
                int count = dis.readInt();
                List list = new ArrayList(count);

                for (int i=0;i<count;i++)
                {
                    list.add(read(dis));
                }
                return list;
            case TYPE_SERIALIZABLE:
                ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(readData(dis)));

                try
                {
                    return ois.readObject();
                }
                catch (ClassNotFoundException cnfe)
                {
                    throw new IOException(cnfe.getMessage());
                }
                finally
                {
                    ois.close();
                }
            default:
                throw new IOException("Unknown type '"+(char)type+"'");
        }
    }

    private byte[] readData(DataInputStream dis)
        throws IOException
    {
        byte[] bytes = new byte[dis.readInt()];

        dis.readFully(bytes);
        return bytes;
    }
}
