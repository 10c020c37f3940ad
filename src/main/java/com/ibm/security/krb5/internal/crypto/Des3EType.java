package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Raw triple DES (DESede) in CBC mode without padding, as the sequence
 * numbers of the DES3 per-message tokens use it.
 */
public class Des3EType {

    /**
     * Encrypts or decrypts <code>data</code> (a multiple of 8 bytes) with the
     * 24-byte <code>key</code> and the 8-byte <code>iv</code>.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    public static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key,
            int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"),
                new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
