package com.jaltatia.util.messaging.impl.io.http;

import java.net.URI;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Defines as much minimums context associated with the session as necessary to maintain
 * data required to reuse disconnected sessions upon reconnect attempts.
 */
public class ServerSessionContext extends SessionContext {

    /**
     * Constructor of a ServerSessionContext instance
     *
     * @param sessionId The session Id.
     * @param encryptionKey The encryption key.
     * @param outboundUri The outbound URI.
     * @param inboundUri The inbound URI.
     * @param sessionTimeout The session timeout.
     */
    public ServerSessionContext(String sessionId,
                                byte[] encryptionKey,
                                URI outboundUri,
                                URI inboundUri,
                                long sessionTimeout) {
        super(sessionId, encryptionKey, outboundUri, inboundUri, sessionTimeout);
    }

    /**
     * Constructor of a ServerSessionContext instance
     *
     * @param sessionId The session Id.
     * @param encryptionKey The encryption key.
     * @param outboundUri The outbound URI.
     * @param inboundUri The inbound URI.
     */
    public ServerSessionContext(String sessionId,
                                byte[] encryptionKey,
                                URI outboundUri,
                                URI inboundUri) {
        super(sessionId, encryptionKey, outboundUri, inboundUri);
    }

    /**
     * Public and not final, so assigning either field changes the defaults for every later call of
     * generateEncryptionKey().
     */
    public static String DEFAULT_ENCRYPTION_ALGORITHM = "AES";
    public static int DEFAULT_ENCRYPTION_KEY_LENGTH = 128;

    /**
     * Generate encryption key binary data with the given algorithm and key length.
     *
     * @param algorithm The key algorithm.
     * @param keyLength The key length.
     *
     * @return Encryption key binary data with the given algorithm and key length.
     *
     * @throws NoSuchAlgorithmException In case given key algorithm is not implemented.
     */
    public static byte[] generateEncryptionKey(String algorithm, int keyLength) throws NoSuchAlgorithmException {
        // getInstance() throws NoSuchAlgorithmException when no installed provider supports the
        // algorithm name.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        // init() throws InvalidParameterException for a key size the algorithm does not support.
        // AES accepts 128, 192 or 256.
        keyGenerator.init(keyLength);
        Key secretKey = keyGenerator.generateKey();
        // Returns the raw key bytes; with the defaults that is 128 bits, or 16 bytes.
        return secretKey.getEncoded();
    }

    /**
     * Generate encryption key binary data with default algorithm and key length.
     *
     * @return Encryption key binary data with default algorithm and key length.
     *
     * @throws NoSuchAlgorithmException In case default key algorithm is not implemented
     * (should not normally happen).
     */
    public static byte[] generateEncryptionKey() throws NoSuchAlgorithmException {
        return generateEncryptionKey(DEFAULT_ENCRYPTION_ALGORITHM,
                                     DEFAULT_ENCRYPTION_KEY_LENGTH);
    }
}
