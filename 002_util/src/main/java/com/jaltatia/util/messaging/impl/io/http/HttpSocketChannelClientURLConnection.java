package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.SessionConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class defines HTTP client-specific attributes and methods based on
 * {@link java.net.URL} for exchanging messages with the messaging brokers.
 *
 */
public abstract class HttpSocketChannelClientURLConnection
                       extends HttpSocketChannelClientBlockingConnection {

    private URL _url = null;

    /**
     * Default cookie attribute in the form
     * <blockquote>
     * &quot;SESSIONID&quot;=&lt;value&gt;
     * </blockquote>
     */
    protected String _defaultCookie = null;

    /**
     * Constructor of HttpSocketChannelClientURLConnection.
     *
     * @param sessionConnection The parent {@link SessionConnection} instance.
     * @param type The connection type.
     * @param reconnectAttemptsAllowed The number of inbound connection reconnect attempts allowed before
     * treating this {@link SessionConnection} as fatal and letting the upper level handle it.
     *
     * @see SessionConnection
     */
    protected HttpSocketChannelClientURLConnection(SessionConnection sessionConnection,
                                                          int type,
                                                          int reconnectAttemptsAllowed) {
        super(sessionConnection, type, reconnectAttemptsAllowed);
    }

    /**
     * Returns {@link java.net.URL} instance.
     *
     * @return {@link java.net.URL} instance.
     */
    protected URL getUrl() {
        return _url;
    }

    /**
     * Creates {@link java.net.HttpURLConnection} instance.
     *
     * @return {@link java.net.HttpURLConnection} instance.
     *
     * @throws IOException In case socket cannot be bound (e.g. no more sockets can be created).
     */
    protected HttpURLConnection createUrlConnection() throws IOException {
        // Each call returns a new, unconnected connection, so request properties can still be set
        // on it.
        return (HttpURLConnection)_url.openConnection();
    }

    /** {@inheritDoc} */
    @Override
    protected void initAddress(String host, int port) throws IOException {
        _url = new URL("http://" + host +
                        (port > 0? ":" + port + "/" : "/"));
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    protected Map initRequestHeaders(Map customHeaders) {
        // The caller's map is changed in place. Any Host it carries is dropped so the value comes
        // from the URL, and any Cookie it carries is replaced by the session cookie.
        customHeaders.remove("Host");
        customHeaders.put("Content-Type", "application/octet-stream");
        StringBuffer cookie = new StringBuffer();
        cookie.append("SESSIONID")
              .append("=").append(getSessionId());
        // Kept so the reader connection can rebuild the Cookie header with more attributes on
        // every reconnect.
        _defaultCookie = cookie.toString();
        customHeaders.put("Cookie", _defaultCookie);
        return super.initRequestHeaders(customHeaders);
    }

    /**
     * Sets HTTP headers on the request.
     *
     * @param urlConnection {@link java.net.HttpURLConnection} instance to set request headers on.
     */
    protected void setRequestHeaders(HttpURLConnection urlConnection) {
        // This must run before anything that connects the URL connection; request properties
        // cannot be set once it is connected.
        for (Iterator it = getRequestHeaders().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String headerName = (String)entry.getKey();
            String headerValue = (String)entry.getValue();
            urlConnection.setRequestProperty(headerName, headerValue);
        }
    }

    /**
     * Reads HTTP headers on the response.
     *
     * @param urlConnection {@link java.net.HttpURLConnection} instance to read response headers from.
     *
     * @return Map containing HTTP headers.
     *
     * @throws IOException In case headers cannot be read.
     */
    @SuppressWarnings("unchecked")
    protected Map readResponseHeaders(HttpURLConnection urlConnection)
                                                    throws IOException {
        Map responseHeaders = new HashMap();
        // Header field 0 is the status line, which has no key. The real header keys start at index
        // 1.
        responseHeaders.put("__http_response_line__",
                            urlConnection.getHeaderField(0));
        // getResponseCode() connects and sends the request if that has not happened yet.
        responseHeaders.put("__http_response_status_code__",
                            String.valueOf(urlConnection.getResponseCode()));
        responseHeaders.put("__http_response_status__",
                            String.valueOf(urlConnection.getResponseCode()) + " " +
                            urlConnection.getResponseMessage());
        int idx = 1;
        while (true) {
            String headerName = urlConnection.getHeaderFieldKey(idx);
            String headerValue = urlConnection.getHeaderField(idx);
            // The loop ends at the first index with no value, which marks the end of the response
            // headers.
            if (headerValue == null) {
                break;
            }
            responseHeaders.put(headerName, headerValue);
            ++idx;
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Received headers " + responseHeaders);
        }
        return responseHeaders;
    }

}
