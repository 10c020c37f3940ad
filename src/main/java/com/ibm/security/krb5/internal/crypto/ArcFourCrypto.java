package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4-HMAC pieces of RFC 4757 that the GSS-API tokens use.
 */
public class ArcFourCrypto {

    /** The label of the signing key: "signaturekey" and a NUL (RFC 4757). */
    public static final byte[] SIGN_KEY_LABEL = { 's', 'i', 'g', 'n', 'a',
            't', 'u', 'r', 'e', 'k', 'e', 'y', 0 };

    /** Returns the key usage as the 4-byte little-endian salt of RFC 4757. */
    public static byte[] getSalt(int usage) {
        return new byte[] { (byte) usage, (byte) (usage >>> 8),
                (byte) (usage >>> 16), (byte) (usage >>> 24) };
    }

    /** RC4 with <code>key</code> over <code>len</code> bytes of <code>data</code> from <code>off</code>. */
    public static byte[] crypt(byte[] key, byte[] data, int off, int len,
            boolean encrypt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data, off, len);
    }

    /** The HMAC of <code>data</code> under <code>key</code> with the given Mac. */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data)
            throws InvalidKeyException {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
