package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * RFC 3961 decryption with an AES key: aes128-cts-hmac-sha1-96 for a 16-byte
 * key, aes256-cts-hmac-sha1-96 for a 32-byte key. The integrity checksum of
 * the cipher text is verified while decrypting.
 */
public class Decryptor {

    private byte[] plain;

    public Decryptor() {
    }

    /**
     * Decrypts <code>cipher</code> with the key and key usage given; the plain
     * text is then read with decryptedData().
     *
     * @param ivec the initial vector, or null for none
     * @throws KrbException the key is no AES key, or the cipher text does not
     * decrypt (a bad checksum among others)
     */
    public void decrypt(byte[] cipher, byte[] keyBytes, byte[] ivec, int usage)
            throws KrbException {
        int eType;
        if (keyBytes.length == 16)
            eType = 17;
        else if (keyBytes.length == 32)
            eType = 18;
        else
            throw new KrbException("no AES key of " + keyBytes.length + " bytes", 14);

        try {
            EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
            if (ivec == null)
                plain = handler.decrypt(cipher, keyBytes, usage);
            else
                plain = handler.decrypt(cipher, keyBytes, ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e.getMessage(), e.getKrbErrorCode() == null
                    ? 0 : e.getKrbErrorCode().getValue());
        }
    }

    /**
     * Returns the plain text of the last decrypt(); the argument is not used.
     */
    public byte[] decryptedData(byte[] unused) {
        return plain;
    }
}
