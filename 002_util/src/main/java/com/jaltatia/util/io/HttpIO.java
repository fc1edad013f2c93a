/*
 * Writes and reads HTTP/1.1 request and response heads and framed object bodies on raw streams,
 * parsing incoming lines with commons-httpclient. Headers travel as a Map in which real header
 * names sit beside double-underscore pseudo-keys for the line, method, URI and status. Writers
 * strip those keys before emitting and return a copy of what was written; readers put them back,
 * so a read map can feed a later write. Each object becomes a frame of length, control flags and
 * checksum, optionally gzipped and then encrypted. It is sent either as one Content-Length body or
 * as hex-sized chunks closed by a zero chunk, and writer and reader must share the same key.
 */
package com.jaltatia.util.io;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConstants;
import org.apache.commons.httpclient.HttpParser;
import org.apache.commons.httpclient.StatusLine;

/**
 * Holds only the encryption key, its algorithm name and a logger. Every read or write call creates
 * its own HttpObjectIO helper, so no framing state carries over between calls.
 */
public class HttpIO
{
    public static final String HTTP_PROTOCOL_VERSION = "HTTP/1.1";

    public static final String HTTP_METHOD_POST = "POST";

    public static final String HTTP_METHOD_GET = "GET";

    public static final String CRLF = "\r\n";

    public static final String HTTP_STATUS_200 = "200 OK";

    public static final String HTTP_STATUS_400 = "400 Bad Request";

    public static final String HTTP_STATUS_401 = "401 Unauthorized";

    public static final String HTTP_STATUS_403 = "403 Forbidden";

    public static final String HTTP_STATUS_407 = "407 Proxy Authentication Required";

    public static final String HTTP_STATUS_411 = "411 Length Required";

    public static final String HTTP_STATUS_500 = "500 Internal Error";

    public static final String HTTP_STATUS_502 = "502 Timed out";

    public static final String HTTP_STATUS_505 = "505 HTTP Version Not Supported";

    /**
     * Map key for the full request line; writeRequest removes it before writing headers and puts
     * the line it actually wrote back into its result map.
     */
    public static final String HTTP_REQUEST_LINE = "__http_request_line__";

    /**
     * Map keys for method and URI; a request line is composed from them only when no full line is
     * present, and parseRequestLine fills them on read.
     */
    public static final String HTTP_REQUEST_METHOD = "__http_request_method__";

    public static final String HTTP_REQUEST_URI = "__http_request_uri__";

    /**
     * Map key for the full status line; writeResponse prefers it over HTTP_RESPONSE_STATUS when
     * both are present and removes both.
     */
    public static final String HTTP_RESPONSE_LINE = "__http_response_line__";

    /**
     * Holds code and reason phrase together, such as "404 Not Found", as built by
     * parseResponseLine and used by composeResponseLine.
     */
    public static final String HTTP_RESPONSE_STATUS = "__http_response_status__";

    /**
     * Status code alone, as a decimal string; checkResponse parses it and falls back to 500 when
     * it is absent.
     */
    public static final String HTTP_RESPONSE_STATUS_CODE = "__http_response_status_code__";

    /**
     * Key under which checkResponse looks for a body to attach to the exception; nothing in this
     * class stores a value under it.
     */
    public static final String HTTP_BODY = "__http_body__";

    public static final String HTTP_HEADER_HOST = "Host";

    public static final String HTTP_HEADER_CONNECTION = "Connection";

    public static final String HTTP_HEADER_PROXY_CONNECTION = "Proxy-Connection";

    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";

    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String HTTP_HEADER_CACHE_CONTROL = "Cache-Control";

    public static final String HTTP_HEADER_PRAGMA = "Pragma";

    public static final String HTTP_HEADER_COOKIE = "Cookie";

    public static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";

    public static final String HTTP_HEADER_TRANSFER_ENCODING = "Transfer-Encoding";

    /**
     * Joins repeated header values in convertHeaders and separates the session entry in
     * retrieveCookie.
     */
    public static final char HTTP_HEADER_VALUELIST_SEPARATOR = ';';

    /**
     * Separator set on the encoder when writing chunk extras in writeDataChunkDescriptor.
     */
    public static final char HTTP_HEADER_MISC_VALUELIST_SEPARATOR = ',';

    /**
     * Separators handed to the map decoder for cookie strings and chunk extras.
     */
    public static final char[] HTTP_HEADER_VALUELIST_SEPARATORS = {';', ',', '&'};

    /**
     * Cookie name for the session id. In header maps it is also a top-level key: retrieveCookie
     * folds it into the Cookie header on write, and parseCookie lifts it out, URL-decoded, on
     * read.
     */
    public static final String HTTP_COOKIE_SESSION = "SESSIONID";

    public static final String HTTP_COOKIE_CONNECTION_TYPE = "CONNTYPE";

    public static final String HTTP_COOKIE_LASTOBJECT = "LASTID";

    public static final String CONNECTION_NO_CACHE = "no-cache";

    public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";

    public static final String CONNECTION_CLOSE = "close";

    public static final String CONTENT_TYPE_APPLICATION_OCTETSTREAM = "application/octet-stream";

    public static final String CONTENT_TYPE_APPLICATION_URLENCODED = "application/x-www-form-urlencoded";

    public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

    public static final String CONTENT_ENCODING_GZIP = "gzip";

    public static final String TRANSFER_ENCODING_CHUNKED = "chunked";

    /**
     * Ends the hex length in a chunk descriptor line; any text after it holds extensions such as
     * Content-Encoding=gzip.
     */
    public static final char CHUNK_LENGTH_TERMINATOR = ';';

    /**
     * Default algorithm set by the constructor, and the one recorded in the key spec.
     */
    public static final String CONTENT_ENCRYPTION_ALGORITHM = "AES";

    /**
     * Appended to the algorithm name to form the Cipher transformation, giving
     * "AES/ECB/PKCS5Padding" with the default algorithm.
     */
    public static final String CONTENT_ENCRYPTION_MODE_AND_PADDING = "/ECB/PKCS5Padding";

    /**
     * Bit flags in the frame's control byte: 0x01 when the payload was gzipped, 0x02 when
     * encrypted, 0x03 for both. readObject picks its decoding layers from these bits.
     */
    public static final byte CONTROL_COMPRESSED = 0x01;
    public static final byte CONTROL_ENCRYPTED = 0x02;

    /**
     * Null means frames are written in the clear. readObject rejects any frame whose encrypted
     * flag disagrees with whether a key is set, so both ends must match.
     */
    private Key _encryptionKey;
    private String _encryptionAlgorithm;

    /**
     * The algorithm is set before the key because setEncryptionKey binds the current algorithm
     * name into the SecretKeySpec; null key bytes leave encryption off.
     */
    public HttpIO(byte[] encryptionKeyBytes)
    {
        setEncryptionAlgorithm(CONTENT_ENCRYPTION_ALGORITHM);
        setEncryptionKey(encryptionKeyBytes);
    }

    /**
     * Same as passing null: no key, so frames are written unencrypted and frames flagged as
     * encrypted are refused.
     */
    public HttpIO()
    {
        this(null);
    }

    /**
     * Builds the key with whatever algorithm is set at this moment. Calling setEncryptionAlgorithm
     * later changes the Cipher transformation but not the algorithm recorded in this key.
     */
    public void setEncryptionKey(byte[] encryptionKeyBytes)
    {
        if (encryptionKeyBytes != null)
        {
            _encryptionKey = new SecretKeySpec(encryptionKeyBytes,_encryptionAlgorithm);
        }
        else
        {
            _encryptionKey = null;
        }
    }

    /**
     * Returns the raw key bytes from the spec, or null when encryption is off.
     */
    public byte[] getEncryptionKey()
    {
        if (_encryptionKey != null)
        {
            return _encryptionKey.getEncoded();
        }
        return null;
    }

    /**
     * Affects later setEncryptionKey calls and the transformation that writeObject and readObject
     * request from Cipher.
     */
    public void setEncryptionAlgorithm(String algorithm)
    {
        _encryptionAlgorithm = algorithm;
    }

    public String getEncryptionAlgorithm()
    {
        return _encryptionAlgorithm;
    }

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Log _logger = LogFactory.getLog(getClass().getName());

    public Log getLogger()
    {
        return _logger;
    }

    /**
     * toExternalForm renders the "name: value" line together with its CRLF, so callers add only
     * the blank line that closes the header block.
     */
    private void writeHeader(Header header,OutputStream os) throws IOException
    {
        os.write(HttpConstants.getBytes(header.toExternalForm()));
    }

    private void writeHeader(String headerName,String headerValue,
        OutputStream os) throws IOException
    {
        writeHeader(new Header(headerName,headerValue),os);
    }

    /**
     * Writes every remaining entry, pseudo-keys included, so callers must first remove anything
     * that is not a real header. Keys and values are cast to String, so any other type throws
     * ClassCastException.
     */
    private void writeHeaders(Map headers,OutputStream os)
        throws IOException
    {
        if (headers != null)
        {
            for (Iterator it = headers.entrySet().iterator();it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();

                writeHeader((String)entry.getKey(),(String)entry.getValue(),os);
            }
        }
    }

    /**
     * Returns a properly formatted complete HTTP request line,
     * appropriate to the specified URI.
     * @return request line
     */
    protected String composeRequestLine(String method,String uri)
        throws IOException
    {
        // Missing parts default to POST and the root path, so composeRequestLine(null, null) gives
        // "POST / HTTP/1.1".
        if (method == null)
        {
            method = HTTP_METHOD_POST;
        }
        if (uri == null)
        {
            uri = "/";
        }

        StringBuffer requestLine = new StringBuffer(method);

        requestLine.append(" ");
        requestLine.append(uri);
        requestLine.append(" ");
        requestLine.append(HTTP_PROTOCOL_VERSION);

        return requestLine.toString();
    }

    /**
     * Removes all three line pseudo-keys in either branch, so none reach the header output. An
     * explicit line wins and is trimmed; otherwise one is composed, so GET and /status give "GET
     * /status HTTP/1.1".
     */
    protected String retrieveRequestLine(Map headers)
        throws IOException
    {
        String requestLine = (String)headers.remove(HTTP_REQUEST_LINE);

        if (requestLine != null)
        {
            requestLine = requestLine.trim();
            headers.remove(HTTP_REQUEST_METHOD);
            headers.remove(HTTP_REQUEST_URI);
        }
        else
        {
            String method = (String)headers.remove(HTTP_REQUEST_METHOD);
            String uri = (String)headers.remove(HTTP_REQUEST_URI);

            requestLine = composeRequestLine(method,uri);
        }
        return requestLine;
    }

    /**
     * Removes both Cookie and SESSIONID from the map and returns one merged value, or null when
     * neither is present. The id is URL-encoded, so cookie "a=b" with id "x y" yields
     * "a=b;SESSIONID=x+y".
     */
    protected String retrieveCookie(Map headers)
        throws IOException
    {
        String cookie = (String)headers.remove(HTTP_HEADER_COOKIE);
        String sessionId = (String)headers.remove(HTTP_COOKIE_SESSION);

        // Form a combined cookie, i.e. session cookie and custom ones
        if (sessionId != null)
        {
            if (cookie == null)
            {
                cookie = HTTP_COOKIE_SESSION + "=" +
                    URLEncoder.encode(sessionId,"UTF-8");
            }
            else
            {
                cookie += (HTTP_HEADER_VALUELIST_SEPARATOR + HTTP_COOKIE_SESSION + "=" +
                    URLEncoder.encode(sessionId,"UTF-8"));
            }
        }
        return cookie;
    }

    protected Map writeRequest(Map headers,String method,
        OutputStream os) throws IOException
    {
        Map resultHeaders = new HashMap(headers);

        // An explicit method is stored as the method pseudo-key so that it is used when no full
        // line exists. With a null method, the map's own method, if any, is the one checked below.
        if (method != null)
        {
            resultHeaders.put(HTTP_REQUEST_METHOD,method);
        }
        else
        {
            method = (String)resultHeaders.get(HTTP_REQUEST_METHOD);
        }
        // The line returned here is the one written and matched against the method.
        String requestLine = retrieveRequestLine(resultHeaders);

        // A full line in the map must begin with the chosen method, so writeGetRequest on a map
        // whose line is "POST / HTTP/1.1" fails here. This is only a prefix test.
        if ((method != null) && (!requestLine.startsWith(method)))
        {
            throw new IOException("Invalid method specified for request '"+
                requestLine+"'. Expected method - "+method);
        }

        // POST starts out chunked, and only a caller-supplied Content-Length turns that off below.
        // Any other method takes the branch that drops Content-Length and Content-Encoding.
        boolean isPostRequest = requestLine.startsWith(HTTP_METHOD_POST);
        boolean isChunkedRequest = isPostRequest;

        // Host is removed so that it is written once, in its fixed position.
        String host = (String)resultHeaders.remove(HTTP_HEADER_HOST);

        // Without a Host entry, the host comes from an absolute URI in the request line: host h
        // with port 8080 gives "h:8080", and with no port (getPort is -1) just "h". A relative URI
        // such as "/", or one that fails to parse, leaves host null and the request fails.
        if (host == null)
        {
            String[] requestLineTokens = requestLine.split(" ");

            if (requestLineTokens.length > 1 && requestLineTokens[1] != null)
            {
                try
                {
                    URI uri = new URI(requestLineTokens[1]);
                    String hostToken = uri.getHost();

                    if (hostToken != null)
                    {
                        host = hostToken + ((uri.getPort() > 0) ? ":"+uri.getPort() : "");
                    }
                }
                catch (URISyntaxException e)
                {
                }
            }
            if (host == null)
            {
                throw new IOException("Host is required");
            }
        }

        // Retrieve Cookies
        String cookie = retrieveCookie(resultHeaders);

        // Write the request line
        os.write(HttpConstants.getBytes(requestLine));
        os.write(HttpConstants.getBytes(CRLF));

        writeHeader(HTTP_HEADER_HOST,host,os);
        writeHeader(HTTP_HEADER_CONNECTION,CONNECTION_KEEP_ALIVE,os);
        // Each fixed header is removed from the copy after writing, so writeHeaders cannot emit a
        // second, different value for it.
        resultHeaders.remove(HTTP_HEADER_CONNECTION);
        writeHeader(HTTP_HEADER_PROXY_CONNECTION,CONNECTION_KEEP_ALIVE,os);
        resultHeaders.remove(HTTP_HEADER_PROXY_CONNECTION);
        writeHeader(HTTP_HEADER_PRAGMA,CONNECTION_NO_CACHE,os);
        resultHeaders.remove(HTTP_HEADER_PRAGMA);
        writeHeader(HTTP_HEADER_CACHE_CONTROL,CONNECTION_NO_CACHE,os);
        resultHeaders.remove(HTTP_HEADER_CACHE_CONTROL);

        // Defaults to application/octet-stream unless the caller supplied a Content-Type.
        String contentType = CONTENT_TYPE_APPLICATION_OCTETSTREAM;

        // A caller's Content-Length stays in the map and goes out through writeHeaders. When it is
        // absent, chunked transfer encoding is declared instead, and any caller Transfer-Encoding
        // entry is dropped.
        if (isPostRequest)
        {
            // Must write content-length header if it exists,
            // otherwise use transfer-encoding: chunked encoding
            if (!resultHeaders.containsKey(HTTP_HEADER_CONTENT_LENGTH))
            {
                writeHeader(HTTP_HEADER_TRANSFER_ENCODING,TRANSFER_ENCODING_CHUNKED,os);
                resultHeaders.remove(HTTP_HEADER_TRANSFER_ENCODING);
            }
            else
            {
                isChunkedRequest = false;
            }

            // Use the specified content type, if specified
            if (resultHeaders.containsKey(HTTP_HEADER_CONTENT_TYPE))
            {
                contentType = (String)resultHeaders.get(HTTP_HEADER_CONTENT_TYPE);
            }

            writeHeader(HTTP_HEADER_CONTENT_TYPE,contentType,os);
            resultHeaders.remove(HTTP_HEADER_CONTENT_TYPE);
        }
        else
        {
            // Remove the headers - not applicable for a GET request
            resultHeaders.remove(HTTP_HEADER_CONTENT_LENGTH);
            resultHeaders.remove(HTTP_HEADER_CONTENT_ENCODING);
        }

        // The merged cookie is sent for GET as well as POST, after any body headers.
        if (cookie != null)
        {
            writeHeader(HTTP_HEADER_COOKIE,cookie,os);
        }

        // Write the headers
        writeHeaders(resultHeaders,os);

        // Blank line ending the head; the body, if any, is for the caller to write next.
        os.write(HttpConstants.getBytes(CRLF));

        // Records what was sent so callers such as writeNonChunkedRequest can read back the
        // request line. Transfer-Encoding is recorded only when this method itself chose chunking.
        resultHeaders.put(HTTP_REQUEST_LINE,requestLine);
        resultHeaders.put(HTTP_HEADER_HOST,host);
        resultHeaders.put(HTTP_HEADER_CONNECTION,CONNECTION_KEEP_ALIVE);
        resultHeaders.put(HTTP_HEADER_PROXY_CONNECTION,CONNECTION_KEEP_ALIVE);
        resultHeaders.put(HTTP_HEADER_PRAGMA,CONNECTION_NO_CACHE);
        resultHeaders.put(HTTP_HEADER_CACHE_CONTROL,CONNECTION_NO_CACHE);
        if (isPostRequest)
        {
            if (isChunkedRequest)
            {
                resultHeaders.put(HTTP_HEADER_TRANSFER_ENCODING,TRANSFER_ENCODING_CHUNKED);
            }
            resultHeaders.put(HTTP_HEADER_CONTENT_TYPE,contentType);
        }
        if (cookie != null)
        {
            resultHeaders.put(HTTP_HEADER_COOKIE,cookie);
        }

        return resultHeaders;
    }

    /**
     * Forces POST: a map carrying a different full request line is rejected, while a map with no
     * line gets "POST <uri> HTTP/1.1".
     */
    public Map writePostRequest(Map headers,OutputStream os)
        throws IOException
    {
        return writeRequest(headers,HTTP_METHOD_POST,os);
    }

    public Map writeGetRequest(Map headers,OutputStream os)
        throws IOException
    {
        return writeRequest(headers,HTTP_METHOD_GET,os);
    }

    /**
     * Uses whatever method or request line the map holds, defaulting to POST through
     * composeRequestLine.
     */
    public Map writeRequest(Map headers,OutputStream os)
        throws IOException
    {
        return writeRequest(headers,null,os);
    }

    /**
     * Returns a properly formatted complete HTTP response line,
     * appropriate to the specified status.
     * @return response line
     */
    protected String composeResponseLine(String status)
        throws IOException
    {
        // A null status defaults to 200 OK, giving "HTTP/1.1 200 OK".
        if (status == null)
        {
            status = HTTP_STATUS_200;
        }

        StringBuffer responseLine = new StringBuffer(HTTP_PROTOCOL_VERSION);

        responseLine.append(" ");
        responseLine.append(status);

        return responseLine.toString();
    }

    /**
     * Prefers an explicit response line, trimmed; otherwise the line is built from the status
     * pseudo-key. Both keys are removed either way, while the status-code key is left in the map.
     */
    protected String retrieveResponseLine(Map headers)
        throws IOException
    {
        String responseLine = (String)headers.remove(HTTP_RESPONSE_LINE);

        if (responseLine != null)
        {
            responseLine = responseLine.trim();
            headers.remove(HTTP_RESPONSE_STATUS);
        }
        else
        {
            String status = (String)headers.remove(HTTP_RESPONSE_STATUS);

            responseLine = composeResponseLine(status);
        }
        return responseLine;
    }

    /**
     * Like writeRequest, this works on a copy and returns what was written. A response is chunked
     * whenever no Content-Length is given, whatever its status, and the body is left to the
     * caller.
     */
    public Map writeResponse(Map headers,OutputStream os)
        throws IOException
    {
        Map resultHeaders = new HashMap(headers);

        String responseLine = retrieveResponseLine(resultHeaders);

        // Must write content-length header if it exists,
        // otherwise use chunked encoding (assume its the case)
        boolean isChunkedResponse = !resultHeaders.containsKey(HTTP_HEADER_CONTENT_LENGTH);

        // Write the headers
        os.write(HttpConstants.getBytes(responseLine));
        os.write(HttpConstants.getBytes(CRLF));

        writeHeader(HTTP_HEADER_CONNECTION,CONNECTION_KEEP_ALIVE,os);
        resultHeaders.remove(HTTP_HEADER_CONNECTION);
        writeHeader(HTTP_HEADER_PROXY_CONNECTION,CONNECTION_KEEP_ALIVE,os);
        resultHeaders.remove(HTTP_HEADER_PROXY_CONNECTION);
        writeHeader(HTTP_HEADER_PRAGMA,CONNECTION_NO_CACHE,os);
        resultHeaders.remove(HTTP_HEADER_PRAGMA);
        writeHeader(HTTP_HEADER_CACHE_CONTROL,CONNECTION_NO_CACHE,os);
        resultHeaders.remove(HTTP_HEADER_CACHE_CONTROL);

        String contentType = CONTENT_TYPE_APPLICATION_OCTETSTREAM;

        // Chunking is declared before Content-Type. Any caller Transfer-Encoding entry is dropped
        // so that it is not sent twice.
        if (isChunkedResponse)
        {
            writeHeader(HTTP_HEADER_TRANSFER_ENCODING,TRANSFER_ENCODING_CHUNKED,os);
            resultHeaders.remove(HTTP_HEADER_TRANSFER_ENCODING);
        }
        if (resultHeaders.containsKey(HTTP_HEADER_CONTENT_TYPE))
        {
            contentType = (String)resultHeaders.get(HTTP_HEADER_CONTENT_TYPE);
        }

        // Content-Type is written for every response, whether or not a body follows.
        writeHeader(HTTP_HEADER_CONTENT_TYPE,contentType,os);
        resultHeaders.remove(HTTP_HEADER_CONTENT_TYPE);

        // The remaining caller headers follow, including Content-Length and Content-Encoding when
        // present.
        writeHeaders(resultHeaders,os);

        os.write(HttpConstants.getBytes(CRLF));

        // Record the headers that have been written
        resultHeaders.put(HTTP_RESPONSE_LINE,responseLine);
        resultHeaders.put(HTTP_HEADER_CONNECTION,CONNECTION_KEEP_ALIVE);
        resultHeaders.put(HTTP_HEADER_PROXY_CONNECTION,CONNECTION_KEEP_ALIVE);
        resultHeaders.put(HTTP_HEADER_PRAGMA,CONNECTION_NO_CACHE);
        resultHeaders.put(HTTP_HEADER_CACHE_CONTROL,CONNECTION_NO_CACHE);
        if (isChunkedResponse)
        {
            resultHeaders.put(HTTP_HEADER_TRANSFER_ENCODING,TRANSFER_ENCODING_CHUNKED);
        }
        resultHeaders.put(HTTP_HEADER_CONTENT_TYPE,contentType);

        return resultHeaders;
    }

    /**
     * A null result means the stream ended before any line; readRequestHeaders and
     * readResponseHeaders turn that into an IOException.
     */
    private String readLine(InputStream is)
        throws IOException
    {
        // Use the Apache HttpParser to read the line
        return HttpParser.readLine(is);
    }

    /**
     * Reads header lines up to the blank line that ends the block and returns them as a
     * name-to-value map.
     */
    private Map readHeaders(InputStream is)
        throws IOException
    {
        // Use the Apache HttpParser to read the associated headers
        Header[] headers = HttpParser.parseHeaders(is);

        // Iterate through the headers for storage convenience
        return convertHeaders(headers);
    }

    /**
     * Header names are used exactly as received, so keys are case-sensitive and "content-length"
     * would not match HTTP_HEADER_CONTENT_LENGTH. Repeated names are joined with ';' in arrival
     * order: Set-Cookie lines a=1 and b=2 become "a=1;b=2".
     */
    protected Map convertHeaders(Header[] headers)
    {
        Map headersMap = new HashMap(headers.length);

        for (int i=0;i<headers.length;i++)
        {
            String name = headers[i].getName();
            String existingValue = (String)headersMap.get(name);

            if (existingValue == null)
            {
                headersMap.put(name,headers[i].getValue());
            }
            else
            {
                headersMap.put(name,existingValue + HTTP_HEADER_VALUELIST_SEPARATOR +headers[i].getValue());
            }

        }
        return headersMap;
    }

    /**
     * Returns an empty map for a null cookie. The session entry is URL-decoded because
     * retrieveCookie encoded it, so "SESSIONID=x+y" reads back as "x y"; other values are kept as
     * the decoder returns them.
     */
    protected Map parseCookie(String cookie)
        throws IOException
    {
        if (cookie != null)
        {
            // Iterate through the cookie parameters
            HttpObjectIO io = new HttpObjectIO();

            io.setDecodingListSeparators(HTTP_HEADER_VALUELIST_SEPARATORS);

            // Decode as a map
            Map cookieHeaders = (Map)io.decodeObject(cookie,(byte)'M');

            // Ensure SESSIONID is handled accordingly
            String sessionId = (String)cookieHeaders.remove(HTTP_COOKIE_SESSION);

            if (sessionId != null)
            {
                cookieHeaders.put(HTTP_COOKIE_SESSION,URLDecoder.decode(sessionId,"UTF-8"));
            }

            return cookieHeaders;
        }
        return new HashMap();
    }

    /**
     * Splits on single spaces, so "GET /a HTTP/1.1" yields method GET and URI /a, and any tokens
     * past the third are ignored. The following all throw: fewer than three tokens, an empty
     * method (leading space), an empty URI (two adjacent spaces), or any protocol other than
     * HTTP/1.1, compared case-insensitively.
     */
    protected Map parseRequestLine(String requestLine)
        throws IOException
    {
        Map headers = new HashMap();
        String[] requestTokens = requestLine.split(" ");

        if (requestTokens.length < 3)
        {
            throw new IOException("Request not valid");
        }

        String method = requestTokens[0];
        String uri = requestTokens[1];
        String protocol = requestTokens[2];

        if (method != null && method.length() != 0)
        {
            if (!HTTP_PROTOCOL_VERSION.equalsIgnoreCase(protocol))
            {
                throw new IOException("Protocol version '" + protocol + "' not supported");
            }
            if (uri == null || uri.length() == 0)
            {
                throw new IOException("Request URI not valid");
            }
        }
        else
        {
            throw new IOException("Request method not valid");
        }

        headers.put(HTTP_REQUEST_LINE,requestLine);
        headers.put(HTTP_REQUEST_METHOD,method);
        headers.put(HTTP_REQUEST_URI,uri);

        return headers;
    }

    /**
     * Builds a map that writeRequest can consume, adding real headers, then the request-line
     * pseudo-keys, then cookie entries. Each later step overwrites equal keys, so a header named
     * like a pseudo-key cannot replace the parsed line, while a cookie named like a header
     * replaces that header.
     */
    public Map readRequestHeaders(InputStream is)
        throws IOException
    {
        // Read the request line
        String requestLine = readLine(is);

        if (requestLine == null)
        {
            throw new IOException("No request line has been specified");
        }
        // The request line is parsed before the headers are read, so a malformed line fails
        // without consuming the header block.
        Map requestLineHeaders = parseRequestLine(requestLine);

        // Read any associated headers
        Map headers = readHeaders(is);

        headers.putAll(requestLineHeaders);

        // Decode the cookie if specified
        String cookie = (String)headers.get(HTTP_HEADER_COOKIE);

        if (cookie != null)
        {
            headers.putAll(parseCookie(cookie));
        }

        return headers;
    }

    /**
     * StatusLine parses the line, and only HTTP/1.1 is accepted. "HTTP/1.1 404 Not Found" stores
     * status "404 Not Found" and code "404".
     */
    protected Map parseResponseLine(String responseLine)
        throws IOException
    {
        Map headers = new HashMap();
        StatusLine statusLine = new StatusLine(responseLine);
        String protocol = statusLine.getHttpVersion();
        int statusCode = statusLine.getStatusCode();
        String statusPhrase = statusLine.getReasonPhrase();

        if (!HTTP_PROTOCOL_VERSION.equalsIgnoreCase(protocol))
        {
            throw new IOException("Protocol version '" + protocol + "' not supported");
        }

        headers.put(HTTP_RESPONSE_LINE,responseLine);
        headers.put(HTTP_RESPONSE_STATUS,String.valueOf(statusCode)+" "+statusPhrase);
        headers.put(HTTP_RESPONSE_STATUS_CODE,String.valueOf(statusCode));

        return headers;
    }

    /**
     * Same layout as readRequestHeaders, but cookies come from Set-Cookie. Several Set-Cookie
     * lines arrive already joined by ';' through convertHeaders and decode as one map.
     */
    public Map readResponseHeaders(InputStream is)
        throws IOException
    {
        // Read the response line
        String responseLine = readLine(is);

        if (responseLine == null)
        {
            throw new IOException("No response line has been specified");
        }

        Map responseLineHeaders = parseResponseLine(responseLine);

        // Read any associated headers
        Map headers = readHeaders(is);

        headers.putAll(responseLineHeaders);

        String cookie = (String)headers.get(HTTP_HEADER_SET_COOKIE);

        if (cookie != null)
        {
            headers.putAll(parseCookie(cookie));
        }

        return headers;
    }

    /**
     * Removes Content-Length from the caller's own map and writes its value verbatim as the
     * length, followed by ';' and the remaining entries encoded with the ',' list separator.
     */
    public void writeDataChunkDescriptor(Map chunkHeaders,OutputStream os)
        throws IOException
    {
        HttpObjectIO io = new HttpObjectIO();
        io.setEncodingListSeparator(HTTP_HEADER_MISC_VALUELIST_SEPARATOR);

        String length = (String)chunkHeaders.remove(HTTP_HEADER_CONTENT_LENGTH);

        String extras = io.encodeObject(chunkHeaders);

        StringBuffer chunkDescriptor = new StringBuffer(length);

        // The ';' is written even when there are no extras, for example "2d;".
        chunkDescriptor.append(CHUNK_LENGTH_TERMINATOR);
        if (extras != null)
        {
            chunkDescriptor.append(extras);
        }

        os.write(HttpConstants.getBytes(chunkDescriptor.toString()));
        os.write(HttpConstants.getBytes(CRLF));
    }

    /**
     * Returns the number of bytes written, or 0 for a null object; unlike writeDataChunk, it adds
     * no chunk framing.
     */
    public int writeObject(Object o,boolean compression,OutputStream os)
        throws IOException
    {
        if (o != null)
        {
            byte[] bytes = writeObject(o,compression);

            if (bytes != null && bytes.length > 0)
            {
                os.write(bytes);

                return bytes.length;
            }
        }
        return 0;
    }

    /**
     * Builds one complete frame in memory: header fields first as placeholders, then the payload,
     * then the real header values written over the placeholders in place. The length stored counts
     * the whole frame, header included.
     */
    private byte[] writeObject(Object o,boolean compression)
        throws IOException
    {
        if (o != null)
        {
            HttpObjectIO io = new HttpObjectIO();

            // Buffer this out so that IO is reduced as much as possible
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            OutputStream os = baos;

            // Write a zero length, as this will be updated later on
            int length = 0;

            // The placeholders must occupy exactly 13 bytes (a 4-byte length, a 1-byte control and
            // an 8-byte checksum), because the ByteBuffer puts below overwrite bytes 0 to 12.
            io.writeLength(length,baos);

            // Write the control byte, and check sum, and again update this later on
            byte controlByte = 0;
            io.writeControlByte(controlByte,baos);
            long checksum = 0L;
            io.writeChecksum(checksum,baos);

            // Only encrypt the content if the caller has specified an encryption key
            CipherOutputStream cos = null;

            // The cipher wraps the buffer directly and the gzip stream wraps the cipher, so
            // compressed bytes are what get encrypted, while the 13-byte header stays in the
            // clear.
            if (_encryptionKey != null)
            {
                try
                {
                    // A missing algorithm, or a key unsuited to it, surfaces here as an
                    // IOException carrying the security exception's message.
                    Cipher cipher = Cipher.getInstance(
                        _encryptionAlgorithm+
                        CONTENT_ENCRYPTION_MODE_AND_PADDING);

                    cipher.init(Cipher.ENCRYPT_MODE,_encryptionKey);

                    cos = new CipherOutputStream(os,cipher);
                    os = cos;
                }
                catch (GeneralSecurityException gse)
                {
                    throw new IOException(gse.getMessage());
                }
            }

            GZIPOutputStream gzos = null;

            if (compression)
            {
                // Compress the object data
                gzos = new GZIPOutputStream(os);

                os = gzos;
            }
            // Write out the object
            checksum = io.writeObject(o,os);

            // Write a trailing check sum (last 8 bytes)
            io.writeChecksum(checksum,os);

            // Nullify for gc (minor memory optimization)
            os = null;

            // Closing gzip and then the cipher stream flushes the gzip trailer and the final
            // padded cipher block into the buffer. Flags are set only here, and toByteArray must
            // follow both closes, or the frame would be cut short.
            if (gzos != null)
            {
                gzos.close();

                controlByte |= CONTROL_COMPRESSED;
            }

            if (cos != null)
            {
                cos.close();

                controlByte |= CONTROL_ENCRYPTED;
            }

            byte[] bytes = baos.toByteArray();

            baos.close();

            // wrap shares the array, so these puts land at offset 0 of the very bytes returned. A
            // 32-byte encrypted payload makes a 45-byte frame, so 45 is stored, with control byte
            // 0x03 if it was also compressed.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);

            // Now write this information (length and control byte)
            length = bytes.length;

            // The header checksum is the value io.writeObject returned, the same one written as
            // the payload's trailing 8 bytes; readObject compares the two after decoding.
            buffer.putInt(length);
            buffer.put(controlByte);

            // Write the checksum now, lengths have been performed
            buffer.putLong(checksum);

            return bytes;
        }
        return null;
    }

    /**
     * Emits one chunk: the frame size in hex, an optional gzip note, CRLF, the frame, then CRLF. A
     * 45-byte compressed frame gives the descriptor "2d; Content-Encoding=gzip". Returns the frame
     * size, or 0 with nothing written for a null object.
     */
    public long writeDataChunk(Object o,OutputStream os,
        boolean compression)
        throws IOException
    {
        // Data Chunks are
        //      <hex-chunk-length>; [Content-Encoding=gzip]

        long length = 0L;

        if (o != null)
        {
            byte[] bytes = writeObject(o,compression);

            length = bytes.length;

            if (length > 0)
            {
                // Write the chunk size descriptor
                StringBuffer chunkDescriptor = new StringBuffer(
                    Long.toHexString(length));

                chunkDescriptor.append(CHUNK_LENGTH_TERMINATOR);

                if (compression)
                {
                    chunkDescriptor.append(" ").append(HTTP_HEADER_CONTENT_ENCODING).
                        append("=").append(CONTENT_ENCODING_GZIP);
                }

                os.write(HttpConstants.getBytes(chunkDescriptor.toString()));
                os.write(HttpConstants.getBytes(CRLF));

                // Write the object data out for the chunk
                os.write(bytes);

                // Write out a CRLF (after the chunk data)
                os.write(HttpConstants.getBytes(CRLF));
            }
        }
        return length;
    }

    /**
     * Writes the zero-size chunk followed by an empty line. On the reading side, readDataChunk
     * consumes the "0" line and readEndOfChunks consumes the empty one.
     */
    public void writeEndOfChunks(OutputStream os)
        throws IOException
    {
        os.write(HttpConstants.getBytes("0"));
        os.write(HttpConstants.getBytes(CRLF));
        os.write(HttpConstants.getBytes(CRLF));
    }

    /**
     * Returns an empty map at end of stream. Otherwise Content-Length holds the length text, still
     * in hex, so "2d; Content-Encoding=gzip" gives "2d" plus the decoded extras. A line starting
     * with ';' has no length and throws.
     */
    public Map readDataChunkDescriptor(InputStream is)
        throws IOException
    {
        // First descriptor line is in the following format.
        //      <hex-chunk-length>; [Content-Encoding=gzip]

        // - End of Chunks, i.e. 0<CRLF>, yields a length of "0".

        Map chunkHeaders = new HashMap();
        String chunkDescriptor = readLine(is);

        if (chunkDescriptor != null)
        {
            // A negative pos covers the bare "0" end marker and any length written with no
            // extensions.
            int pos = chunkDescriptor.indexOf(CHUNK_LENGTH_TERMINATOR);

            String length = null;
            String extras = null;

            // Check for End of Chunks
            if (pos < 0)
            {
                // End of last chunk
                length = chunkDescriptor.trim();
            }
            else if (pos > 0)
            {
                length = chunkDescriptor.substring(
                    0,pos).trim();
                if (pos < chunkDescriptor.length()-1)
                {
                    extras = chunkDescriptor.substring(
                        pos+1).trim();
                }
            }
            else
            {
                throw new IOException("Invalid chunk. Length is not specified");
            }

            // Handle the extras
            if (extras != null)
            {
                HttpObjectIO io = new HttpObjectIO();
                io.setDecodingListSeparators(HTTP_HEADER_VALUELIST_SEPARATORS);

                // Decode as a map
                chunkHeaders = (Map)io.decodeObject(extras,(byte)'M');
            }

            chunkHeaders.put(HTTP_HEADER_CONTENT_LENGTH,length);
        }
        return chunkHeaders;
    }

    /**
     * length is the frame size the caller expects, or negative when unknown; 0 reads nothing and
     * returns null. The frame's own length field is read, checked, and the remaining bytes after
     * that 4-byte field are read and decoded.
     */
    public Object readObject(InputStream is,int length)
        throws IOException
    {
        if (length != 0)
        {
            HttpObjectIO io = new HttpObjectIO();

            // Read the length
            int recordedLength = io.readLength(is);

            // Cases: expected 45 and recorded 45 passes, reading 41 more bytes; expected -1 and
            // recorded 45 passes; expected 45 and recorded 44 throws; expected -1 and recorded 0
            // returns null.
            if (!(recordedLength > 0 && (recordedLength == length || length < 0)))
            {
                // only length mismatch if content-length > 0
                if (length >= 0 || recordedLength > 0)
                {
                    throw new IOException("Length mismatch. Expected "+
                        length+", found "+recordedLength);
                }
                else
                {
                    return null;
                }
            }
            // Read the rest of the object representation
            byte[] bytes = io.readBytes(
                (recordedLength-4),is);

            if (bytes != null)
            {
                return readObject(bytes);
            }
        }
        return null;
    }

    /**
     * Decodes a frame without its length field. Byte 0 is the control byte, bytes 1 to 8 are the
     * header checksum and the rest is payload, so at least 10 bytes are needed. Layers come off in
     * the reverse order of writeObject: decrypt, gunzip, then read the object and its trailing
     * checksum.
     */
    private Object readObject(byte[] bytes)
        throws IOException
    {
        HttpObjectIO io = new HttpObjectIO();

        if (bytes.length == 0)
        {
            return null;
        }

        // Read the control byte
        int offset = 0;
        byte controlByte = io.readControlByte(bytes,offset);

        offset++;

        // Read the check sum
        long checksum = io.readChecksum(bytes,offset);

        offset += 8;

        // A frame holding only the 9-byte prefix, with no payload, is treated as truncated.
        if (bytes.length <= offset)
        {
            throw new IOException("Unexpected end of stream");
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(
            bytes,offset,(bytes.length-offset));

        InputStream is = bais;

        CipherInputStream cis = null;

        // Check if decryption is needed
        if (_encryptionKey != null || ((controlByte & CONTROL_ENCRYPTED) == CONTROL_ENCRYPTED))
        {
            // A key and the encrypted flag must agree. A frame flagged as encrypted with no key
            // set, or an unflagged frame while a key is set, is rejected rather than misread.
            if (_encryptionKey == null || ((controlByte & CONTROL_ENCRYPTED) != CONTROL_ENCRYPTED))
            {
                throw new IOException("Object is "+
                    ((_encryptionKey != null) ? "" : "not")+
                    " expected to be encrypted");
            }
            try
            {
                Cipher cipher = Cipher.getInstance(
                    _encryptionAlgorithm+
                    CONTENT_ENCRYPTION_MODE_AND_PADDING);

                cipher.init(Cipher.DECRYPT_MODE,_encryptionKey);

                cis = new CipherInputStream(is,cipher);

                is = cis;
            }
            catch (GeneralSecurityException gse)
            {
                throw new IOException(gse.getMessage());
            }
        }
        GZIPInputStream gzis = null;

        // Decompression is chosen only from the control byte; the chunk descriptor's
        // Content-Encoding note is not consulted.
        if ((controlByte & CONTROL_COMPRESSED) == CONTROL_COMPRESSED)
        {
            // Uncompress the chunk
            gzis = new GZIPInputStream(is);

            is = gzis;
        }
        // Read the object
        Object o = io.readObject(is);
        // The trailing checksum comes from inside the decoded payload and must equal the clear
        // header copy.
        long tailChecksum = io.readChecksum(is);

         // Nullify for gc (minor memory optimization)
        is = null;

        if (gzis != null)
        {
            gzis.close();
        }
        if (cis != null)
        {
            cis.close();
        }
        bais.close();

        if (checksum != tailChecksum)
        {
            throw new IOException("Checksum mismatch. Expected "+
                checksum+", found "+tailChecksum);
        }
        return o;
    }

   /**
    * Returns null for the "0" end chunk, a missing length or end of stream, which is how callers
    * detect the end of a sequence, after which readEndOfChunks consumes the final empty line. The
    * hex length, "2d" for 45, becomes the expected frame size; a non-hex length becomes an
    * IOException.
    */
   public Object readDataChunk(InputStream is)
        throws IOException
    {
        // First read the ChunkDescriptor, until and CRLF.
        // The Chunk descriptor is of the format:
        //      <hex-chunk-length>; [Content-Encoding=gzip]

        // - End of Chunks, i.e. 0<CRLF>, returns null.
        Map chunkHeaders = readDataChunkDescriptor(is);

        long length = 0L;
        String lengthStr = (String)
            chunkHeaders.get(HTTP_HEADER_CONTENT_LENGTH);

        if (lengthStr != null)
        {
            // Parse hex number string
            try
            {
                length = Long.parseLong(lengthStr,16);
            }
            catch (NumberFormatException nfe)
            {
                throw new IOException(nfe.getMessage());
            }
        }

        if (length > 0)
        {
            // Reads exactly the announced frame; the readLine below then consumes the CRLF that
            // writeDataChunk wrote after it.
            Object o = readObject(is,(int)length);

            // Read the CRLF following the chunk data
            readLine(is);

            return o;
        }
        return null;
    }

    /**
     * Consumes the empty line that writeEndOfChunks writes after "0", once readDataChunk has
     * returned null for the zero chunk.
     */
    public void readEndOfChunks(InputStream is)
        throws IOException
    {
        // End of chunks is represented by 0<CRLF>
        readLine(is);

        // End of object chunks has been reached, so return
    }

    /**
     * Serializes first so that the exact frame size goes into Content-Length, which also keeps
     * writeRequest from choosing chunked encoding; the method comes from the map. Content-Encoding
     * gzip is added only for a non-empty compressed body. The body is written only for a POST
     * line, and for GET, writeRequest drops both body headers.
     */
    public Map writeNonChunkedRequest(Map headers,Object o,
        OutputStream os,boolean compression)
        throws IOException
    {
        // Clone the map
        Map initialHeaders = new HashMap(headers);
        // A null object yields null bytes and therefore Content-Length 0.
        byte[] bytes = writeObject(o,compression);

        int length = (bytes != null) ? bytes.length : 0;

        initialHeaders.put(HTTP_HEADER_CONTENT_LENGTH,String.valueOf(length));

        if (compression && length > 0)
        {
            initialHeaders.put(HTTP_HEADER_CONTENT_ENCODING,CONTENT_ENCODING_GZIP);
        }

        Map resultHeaders = writeRequest(initialHeaders,os);

        String requestLine = (String)resultHeaders.get(HTTP_REQUEST_LINE);

        if (length > 0 && requestLine.startsWith(HTTP_METHOD_POST))
        {
            // Write out the object data (for the POST request)
            os.write(bytes);
        }

        return resultHeaders;
    }

    /**
     * Same as writeNonChunkedRequest but for responses, and the body is written whatever the
     * status line says.
     */
    public Map writeNonChunkedResponse(Map headers,Object o,
        OutputStream os,boolean compression)
        throws IOException
    {
        // Clone the map
        Map initialHeaders = new HashMap(headers);

        byte[] bytes = writeObject(o,compression);

        int length = (bytes != null) ? bytes.length : 0;

        initialHeaders.put(HTTP_HEADER_CONTENT_LENGTH,String.valueOf(length));

        if (compression && length > 0)
        {
            initialHeaders.put(HTTP_HEADER_CONTENT_ENCODING,CONTENT_ENCODING_GZIP);
        }

        // Write out the response
        Map resultHeaders = writeResponse(initialHeaders,os);

        if (length > 0)
        {
            os.write(bytes);
        }

        return resultHeaders;
    }

    /**
     * Head-only response: Content-Length 0 keeps writeResponse from declaring chunked encoding, so
     * the receiver expects no body.
     */
    public Map writeNonChunkedResponse(Map headers,OutputStream os)
        throws IOException
    {
        Map initialHeaders = new HashMap(headers);

        initialHeaders.put(HTTP_HEADER_CONTENT_LENGTH,"0");

        // Write out the response
        return writeResponse(initialHeaders,os);
    }

    /**
     * Any code outside 200 to 299 throws HttpResponseException with the code, status text and
     * body. A missing or non-numeric code leaves 500, "500 Internal Error" and no body, so such a
     * map always throws; a code of "404" throws with 404 and the stored status.
     */
    public void checkResponse(Map responseHeaders)
        throws HttpResponseException
    {
        int responseCode = 500;
        String responseStatus = HttpIO.HTTP_STATUS_500;
        Object responseBody = null;

        String responseCodeStr = (String)responseHeaders.get(
            HttpIO.HTTP_RESPONSE_STATUS_CODE);

        if (responseCodeStr != null)
        {
            try
            {
                responseCode = Integer.parseInt(responseCodeStr);

                responseStatus = (String)responseHeaders.get(
                    HttpIO.HTTP_RESPONSE_STATUS);

                responseBody = responseHeaders.get(
                    HttpIO.HTTP_BODY);
            }
            catch (NumberFormatException nfe)
            {
                if (getLogger().isErrorEnabled())
                {
                    getLogger().error("NumberFormatException reading response code",nfe);
                }
            }
        }
        if (responseCode < 200 || responseCode > 299)
        {
            throw new HttpResponseException(responseCode,
                responseStatus,responseBody);
        }
    }

    /**
     * Adds the frame-header fields to ObjectIO's primitives: a 1-byte control flag and an 8-byte
     * checksum, each with stream and array readers. The readers return -1 when readBytes gives
     * null or the array is too short, instead of throwing.
     */
    protected static class HttpObjectIO extends ObjectIO
    {
        protected int writeControlByte(byte flag,OutputStream os)
            throws IOException
        {
            return writeBytes(toByteArray(flag),os);
        }

        protected int writeChecksum(long checksum,OutputStream os)
            throws IOException
        {
            return writeBytes(toByteArray(checksum),os);
        }

        protected byte readControlByte(InputStream is)
            throws IOException
        {
            byte[] flagBytes = readBytes(1,is);

            if (flagBytes != null)
            {
                return flagBytes[0];
            }
            return -1;
        }

        /**
         * Needs offset+1 bytes, so offset 0 on an empty array returns -1.
         */
        protected byte readControlByte(byte[] bytes,int offset)
            throws IOException
        {
            if (bytes.length >= offset+1)
            {
                return bytes[offset];
            }
            return -1;
        }

        protected long readChecksum(InputStream is)
            throws IOException
        {
            byte[] checksumBytes = readBytes(8,is);

            if (checksumBytes != null)
            {
                return toLong(checksumBytes);
            }
            return -1L;
        }

        /**
         * Reads in ByteBuffer's default big-endian order, matching the putLong that writeObject
         * uses to store the header checksum.
         */
        protected long readChecksum(byte[] bytes,int offset)
            throws IOException
        {
            if (bytes.length >= offset+8)
            {
                return ByteBuffer.wrap(bytes,offset,8).getLong();
            }
            return -1L;
        }
    }
}
