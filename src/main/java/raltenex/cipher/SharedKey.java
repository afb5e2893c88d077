package raltenex.cipher;

import java.io.Serializable;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A fresh AES key, sealed with a ServerKey so that only the Server holding its private half can
 * open it. The key itself is transient: only the sealed bytes cross the wire.
 */
public class SharedKey implements Serializable {
    /**
     * Used to seal and to open, so both ends name the same transformation.
     */
    private static final String SEALING = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private final transient SecretKey key;
    private final byte[] sealedKey;

    public SharedKey(ServerKey serverKey) {
        try {
            // Made on the Client; it never crosses the wire itself.
            key = KeyGenerator.getInstance("AES").generateKey();
            Cipher cipher = Cipher.getInstance(SEALING);
            // Only the public half is needed to seal, and the Client's copy of ServerKey holds it.
            cipher.init(Cipher.WRAP_MODE, serverKey.publicKey);
            sealedKey = cipher.wrap(key);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The key, on the end that made it.
     */
    public SecretKey getKey() {
        // Null on an end that received this by deserialization.
        return key;
    }

    /**
     * The key, opened on the Server whose ServerKey sealed it.
     */
    public SecretKey open(ServerKey serverKey) {
        try {
            Cipher cipher = Cipher.getInstance(SEALING);
            // Needs the private half, so on a ServerKey copy that crossed the wire this fails with
            // IllegalStateException.
            cipher.init(Cipher.UNWRAP_MODE, serverKey.privateKey);
            return (SecretKey)cipher.unwrap(sealedKey, "AES", Cipher.SECRET_KEY);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
