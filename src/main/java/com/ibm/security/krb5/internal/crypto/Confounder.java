/*
 * Fills a new array of the requested length from one SecureRandom that every caller shares.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounder bytes.
 */
public class Confounder {

    private static final SecureRandom random = new SecureRandom();

    /** Returns <code>n</code> random bytes. */
    public static byte[] bytes(int n) {
        // A zero n gives an empty array, and a negative n throws NegativeArraySizeException.
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
