package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Runs data through a cipher that is already initialised.
 */
public class CryptoUtil {

    /**
     * Returns <code>data</code> run through <code>cipher</code>. The cipher
     * was initialised for its direction; the RC4 ciphers passed here are
     * their own inverse, so <code>encrypt</code> only names the direction.
     */
    public static byte[] crypt(Cipher cipher, byte[] data, boolean encrypt)
            throws GeneralSecurityException {
        return cipher.doFinal(data);
    }
}
