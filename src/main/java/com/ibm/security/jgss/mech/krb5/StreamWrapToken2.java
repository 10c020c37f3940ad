/*
 * Reads one received wrap token from an input stream and decodes it with the byte-array logic it
 * inherits. The constructor only checks for a stream and keeps it, so no bytes are read until
 * copy() is called. copy() then reads exactly the token's fixed size with readFully and passes the
 * bytes to decodeData, which builds a separate type 3 token for verification.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2
extends WrapToken4 {
    private InputStream stream;
    private static final String[] messages;

    /**
     * A null stream is reported as a FAILURE through I18NException rather than stored, so copy()
     * can rely on the field being set.
     */
    protected StreamWrapToken2(int type, InputStream inputStream, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, byte[] tokenFlags) throws GSSException {
        super(type, messageProp, seqNumber, initiator, encryptionKey, tokenFlags);
        if (inputStream != null) {
            this.stream = inputStream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    Krb5Token copy() throws GSSException {
        // Only a type 2 token may be copied; for any other type the actual type is passed as the
        // message argument.
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(this.tokenType)});
        }
        // the raw token: 16 header bytes and a 12 byte checksum
        byte[] token = new byte[16 + 12];
        try {
            // readFully blocks until all 28 bytes have arrived, and an earlier end of stream
            // raises EOFException, which is an IOException and is reported as DEFECTIVE_TOKEN.
            new java.io.DataInputStream(this.stream).readFully(token);
        }
        catch (java.io.IOException e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "cannot read the token: {0}", new String[]{e.toString()});
        }
        return this.decodeData(token);
    }

    static {
        messages = new String[]{decode(""), decode("")};
    }

    // String constants are stored XOR-masked and unmasked when the class loads.
    private static String decode(String masked) {
        // Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses the
        // key for position 2, and applying the same pass twice restores the input.
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
