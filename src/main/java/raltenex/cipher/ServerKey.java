package raltenex.cipher;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The public half of an RSA key pair that a Server makes once. The private half is transient, so
 * it stays with the Server and the copy that a Client receives holds the public key alone.
 */
public class ServerKey implements Serializable {
    final PublicKey publicKey;
    /**
     * Transient: the copy a Client deserializes has a null privateKey, so only the Server that
     * made this key can open a SharedKey.
     */
    final transient PrivateKey privateKey;

    public ServerKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // With OAEP and SHA-256, a 2048-bit key seals up to 256 - 2*32 - 2 = 190 bytes, far
            // more than an AES key.
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            publicKey = keyPair.getPublic();
            privateKey = keyPair.getPrivate();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
