/*
 * Holds the client side of an HTTP messaging session: an optional proxy URI, a heartbeat interval
 * and a connect attempt count, on top of the session data kept by SessionContext. Every public
 * constructor funnels into the protected one, which fills nothing itself but rejects attempt
 * counts below one. exportToMap writes these settings into a string map, and importContext
 * rebuilds a context from such a map, so values left out on export come back as the import
 * defaults.
 */
package com.jaltatia.util.messaging.impl.io.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * @hidden
 *
 */
public class ClientSessionContext extends SessionContext {

    public static final String PARAM_PROXY_URI = "PROXY_URI";
    public static final String PARAM_HEARTBEAT = "HEARTBEAT";
    public static final String PARAM_CONNECT_ATTEMPTS = "CONNECT_ATTEMPTS";

    /**
     * Marker value for the proxy key. importContext checks it before any URI parsing and turns it
     * into a null proxy with noProxy set, so usingProxy then returns false.
     */
    public static final String PROXY_URI_SYSTEM = "__SYSTEM_PROXY__";

    public static final long DEFAULT_HEARTBEAT = 60000;
    public static final long NO_HEARTBEAT = 0;

    /**
     * One attempt is both the smallest count the constructor accepts and the value importContext
     * assumes for a missing key, which is why exportToMap writes only larger counts.
     */
    public static final int DEFAULT_CONNECT_ATTEMPTS = 1;

    private final URI _proxyUri;
    private final long _heartbeat;
    private final int _connectAttempts;

    /**
     * Heartbeat is stored without checks, but connectAttempts below 1 throws
     * IllegalArgumentException; importing CONNECT_ATTEMPTS "0" fails here.
     */
    protected ClientSessionContext(String id, byte[] encryptionKey, URI outboundUri, URI inboundUri, URI proxyUri, boolean noProxy,
                                   long sessionTimeout, long heartbeat, int connectAttempts) {

        super(id, encryptionKey, outboundUri, inboundUri, sessionTimeout);

        validateUri(proxyUri);
        _proxyUri = proxyUri;
        if (_proxyUri == null && noProxy) {
        }

        _heartbeat = heartbeat;

        if (connectAttempts < 1) {
            throw new IllegalArgumentException("connectAttempts must be greater then 0");
        }
        _connectAttempts = connectAttempts;
    }

    public ClientSessionContext(String id, byte[] encryptionKey, URI outboundUri, URI inboundUri, URI proxyUri,
                                long sessionTimeout, long heartbeat, int connectAttempts) {
        this(id, encryptionKey, outboundUri, inboundUri, proxyUri, false, sessionTimeout, heartbeat, connectAttempts);
    }

    public ClientSessionContext(String id, byte[] encryptionKey, URI outboundUri, URI inboundUri,
                                long sessionTimeout, long heartbeat, int connectAttempts) {
        this(id, encryptionKey, outboundUri, inboundUri, null, sessionTimeout, heartbeat, connectAttempts);
    }

    public ClientSessionContext(String id, byte[] encryptionKey, URI outboundUri, URI inboundUri,
                                long heartbeat, int connectAttempts) {
        // Constructors without a timeout argument pass 600000L. importContext instead passes 0
        // when SESSION_TIMEOUT is absent.
        this(id, encryptionKey, outboundUri, inboundUri, null, 600000L, heartbeat, connectAttempts);
    }

    public ClientSessionContext(String id, byte[] encryptionKey, URI outboundUri, URI inboundUri,
                                long heartbeat) {
        this(id, encryptionKey, outboundUri, inboundUri, null, 600000L, heartbeat, DEFAULT_CONNECT_ATTEMPTS);
    }

    public ClientSessionContext(String id, byte[] encryptionKey, URI outboundUri, URI inboundUri, URI proxyUri,
                                long heartbeat, int connectAttempts) {
        this(id, encryptionKey, outboundUri, inboundUri, proxyUri, 600000L, heartbeat, connectAttempts);
    }

    public URI getProxyUri() {
        return _proxyUri;
    }

    public boolean usingProxy() {
        return _proxyUri != null;
    }

    public long getHeartbeatInterval() {
        return _heartbeat;
    }

    public int getConnectAttempts() {
        return _connectAttempts;
    }

    /**
     * Adds only values that importContext would not restore on its own. Heartbeat 60000 with 3
     * attempts adds HEARTBEAT "60000" and CONNECT_ATTEMPTS "3". Heartbeat 0 with 1 attempt adds
     * neither, and import restores 0 and 1.
     */
    protected Map exportToMap() {
        Map result = super.exportToMap();

        if (_proxyUri != null) {
            result.put(PARAM_PROXY_URI, _proxyUri.toString());
        }
        if (_heartbeat > 0) {
            result.put(PARAM_HEARTBEAT, String.valueOf(_heartbeat));
        }
        if (_connectAttempts > DEFAULT_CONNECT_ATTEMPTS) {
            result.put(PARAM_CONNECT_ATTEMPTS, String.valueOf(_connectAttempts));
        }

        return result;
    }

    /**
     * Every value is read as a string and parsed. A malformed URI raises URISyntaxException, and a
     * non-numeric timeout, heartbeat or count raises NumberFormatException. Absent keys give null
     * id, key and URIs, a timeout of 0, no heartbeat and one attempt.
     */
    public static ClientSessionContext importContext(Map params) throws URISyntaxException, NumberFormatException {
        String id = (String) params.get("SESSION_ID");
        String encodedKey = (String)params.get("SESSION_KEY");
        byte[] encryptionKey = (encodedKey != null) ? decodeEncryptionKey(encodedKey) : null;

        String sessionTimeoutStr = (String) params.get("SESSION_TIMEOUT");
        long sessionTimeout = (sessionTimeoutStr != null) ? Long.parseLong(sessionTimeoutStr) : 0;

        String outboundUriStr = (String) params.get("OUTBOUND_URI");
        URI outboundUri = (outboundUriStr != null) ? new URI(outboundUriStr) : null;

        String inboundUriStr = (String) params.get("INBOUND_URI");
        URI inboundUri = (inboundUriStr != null) ? new URI(inboundUriStr) : null;

        String proxyUriStr = (String) params.get(PARAM_PROXY_URI);
        URI proxyUri = null;
        boolean noProxy = false;
        if (PROXY_URI_SYSTEM.equals(proxyUriStr)) {
            noProxy = true;
        } else if (proxyUriStr != null) {
            proxyUri = new URI(proxyUriStr);
        }

        String heartbeatStr = (String) params.get(PARAM_HEARTBEAT);
        long heartbeat = (heartbeatStr != null) ? Long.parseLong(heartbeatStr) : NO_HEARTBEAT;

        String connectAttemptsStr = (String) params.get(PARAM_CONNECT_ATTEMPTS);
        int connectAttempts = (connectAttemptsStr != null) ? Integer.parseInt(connectAttemptsStr) : DEFAULT_CONNECT_ATTEMPTS;

        return new ClientSessionContext(id, encryptionKey, outboundUri, inboundUri, proxyUri, noProxy, sessionTimeout,
                heartbeat, connectAttempts);
    }

}
