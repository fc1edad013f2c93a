package com.jaltatia.util.messaging.impl.io.http;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Data of an HTTP session shared by its server and client ends: session id,
 * encryption key, outbound and inbound URIs and session timeout.
 */
public class SessionContext {

    private final String _sessionId;
    private final byte[] _encryptionKey;
    private final URI _outboundUri;
    private final URI _inboundUri;
    private final long _sessionTimeout;

    public SessionContext(String sessionId, byte[] encryptionKey, URI outboundUri, URI inboundUri,
                          long sessionTimeout) {
        validateUri(outboundUri);
        validateUri(inboundUri);

        _sessionId = sessionId;
        _encryptionKey = encryptionKey;
        _outboundUri = outboundUri;
        _inboundUri = inboundUri;
        _sessionTimeout = sessionTimeout;
    }

    public SessionContext(String sessionId, byte[] encryptionKey, URI outboundUri, URI inboundUri) {
        this(sessionId, encryptionKey, outboundUri, inboundUri, 600000L);
    }

    public String getSessionId() {
        return _sessionId;
    }

    public byte[] getEncryptionKey() {
        return _encryptionKey;
    }

    public URI getOutboundUri() {
        return _outboundUri;
    }

    public URI getInboundUri() {
        return _inboundUri;
    }

    public long getSessionTimeout() {
        return _sessionTimeout;
    }

    /**
     * Checks that a URI names a host to connect to; null is allowed.
     *
     * @param uri The URI to check.
     */
    protected static void validateUri(URI uri) {
        if (uri != null && uri.getHost() == null) {
            throw new IllegalArgumentException("URI has no host: " + uri);
        }
    }

    protected Map exportToMap() {
        Map result = new HashMap();

        result.put("SESSION_ID", _sessionId);
        if (_encryptionKey != null) {
            result.put("SESSION_KEY", encodeEncryptionKey(_encryptionKey));
        }
        result.put("SESSION_TIMEOUT", String.valueOf(_sessionTimeout));
        if (_outboundUri != null) {
            result.put("OUTBOUND_URI", _outboundUri.toString());
        }
        if (_inboundUri != null) {
            result.put("INBOUND_URI", _inboundUri.toString());
        }

        return result;
    }

    /**
     * Encodes an encryption key as hex digits (safe in cookies and parameters).
     *
     * @param encryptionKey The key bytes.
     * @return The key as hex digits.
     */
    public static String encodeEncryptionKey(byte[] encryptionKey) {
        StringBuffer result = new StringBuffer(encryptionKey.length * 2);
        for (int i = 0; i < encryptionKey.length; i++) {
            result.append(Character.forDigit((encryptionKey[i] >> 4) & 0x0f, 16));
            result.append(Character.forDigit(encryptionKey[i] & 0x0f, 16));
        }
        return result.toString();
    }

    /**
     * Decodes an encryption key written by {@link #encodeEncryptionKey(byte[])}.
     *
     * @param encodedKey The key as hex digits.
     * @return The key bytes.
     */
    public static byte[] decodeEncryptionKey(String encodedKey) {
        if (encodedKey.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hex digits in the key");
        }
        byte[] result = new byte[encodedKey.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(encodedKey.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
