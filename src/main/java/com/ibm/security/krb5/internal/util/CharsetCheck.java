package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Tells whether the platform's default charset is ASCII-based.
 */
public class CharsetCheck {
    private static final byte[] ASCII = { 0x20, 0x30, 0x41, 0x61, 0x7e };

    /**
     * Returns true when the platform's default charset does not write
     * ASCII characters as their ASCII bytes (an EBCDIC platform, say).
     */
    public static boolean useAlternate() {
        return !Arrays.equals(ASCII,
                " 0Aa~".getBytes(Charset.defaultCharset()));
    }
}
