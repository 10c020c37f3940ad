package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourCrypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4 key of RFC 4757 derived from a key, a usage and data:
 * K' = HMAC-MD5(HMAC-MD5(key, usage as 4 little-endian bytes), data).
 */
class KeyCipher {

    private byte[] derived;

    KeyCipher(EncryptionKey key, byte[] data, int usage)
            throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacMD5");
        byte[] usageKey = ArcFourCrypto.hmac(hmac, key.getBytes(),
                ArcFourCrypto.getSalt(usage));
        derived = ArcFourCrypto.hmac(hmac, usageKey, data);
    }

    /** Returns an RC4 cipher keyed with K'. */
    Cipher getCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, "ARCFOUR"));
        return cipher;
    }

    /** Returns K'. */
    byte[] getKey() {
        return derived;
    }
}
