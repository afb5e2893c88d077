package raltenex.handler.filter;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

import raltenex.call.IRemoteMessage;

/**
 * Seals every message written with the shared key once sealing is on, and opens every sealed
 * message read. Until then messages cross as they are: the key exchange's own do.
 */
public class CipherFilter implements IProtocolFilter {
    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Volatile: set on one thread and read by the reader and the writers.
     */
    private volatile SecretKey key;
    private volatile boolean sealing;

    /**
     * Reads open sealed messages with key from now on; writes are sealed once sealWrites is true.
     * The Client takes the key for reading before it hands it over, since the answer that it gets
     * from the Server is already sealed.
     */
    public void setKey(SecretKey key, boolean sealWrites) {
        this.key = key;
        sealing = sealWrites;
    }

    @Override
    public IRemoteMessage readObject(Object objectReaded) {
        // Unsealed messages pass through at any time; only sealed ones need the key.
        if (!(objectReaded instanceof SealedObject))
            return (IRemoteMessage)objectReaded;
        try {
            // Without a key this throws, and the reader then closes the connection.
            return (IRemoteMessage)((SealedObject)objectReaded).getObject(key);
        } catch (IOException | ClassNotFoundException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Object prepareWrite(IRemoteMessage remoteMessage) {
        if (!sealing)
            return remoteMessage;
        try {
            // A new cipher each time, so each message gets a fresh random IV.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // SealedObject serializes the message now and keeps the cipher's parameters, the IV
            // among them, so the reader needs only the key.
            return new SealedObject(remoteMessage, cipher);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
