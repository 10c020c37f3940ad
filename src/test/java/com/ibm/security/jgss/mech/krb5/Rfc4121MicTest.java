/*
 * Checks RFC 4121 MIC tokens from WrapToken3 for AES keys. An aes128 token is compared byte for
 * byte with a fixed expected token. Tokens are read back from bytes or from a stream, and the peer
 * must finish to the same bytes. A changed message, a token from the wrong direction, a truncated
 * stream and a DES3 key must each fail with the expected major code.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Rfc4121MicTest {

    static final byte[] MSG = "hello, RFC 4121 world".getBytes();

    /**
     * Key byte i is i*7+1, so the aes128 key starts 1, 8, 15 and is the same each run.
     */
    static EncryptionKey key(int eType, int length) {
        byte[] k = new byte[length];
        for (int i = 0; i < k.length; i++)
            k[i] = (byte) (i * 7 + 1);
        return new EncryptionKey(eType, k);
    }

    /**
     * Mode 1 with sender true builds a MIC over MSG with sequence number 5; the readers use mode 2
     * with sender false.
     */
    static byte[] mic(EncryptionKey key) throws GSSException {
        return WrapToken3.create(1, MSG, 0, MSG.length, new MessageProp(0, false), 5, true, key, null).getToken();
    }

    /**
     * Requires the call to throw GSSException and returns its major code for comparison.
     */
    static int major(Executable e) {
        return assertThrows(GSSException.class, e::run).getMajor();
    }

    /**
     * Works like Runnable but may throw a checked exception, so the lambdas that call WrapToken3
     * compile.
     */
    interface Executable { void run() throws Exception; }

    @Test
    void aes128MicIsMadeAndVerifiedByThePeer() throws Exception {
        EncryptionKey key = key(17, 16);
        byte[] token = mic(key);
        // 04 04, flags, FF x5, sequence bytes (little-endian 5), then HMAC-SHA1-96 (key usage 25)
        // over message | header, as the JDK's own aes128-cts-hmac-sha1-96 computes it
        byte[] expected = {4, 4, 0, -1, -1, -1, -1, -1, 5, 0, 0, 0, 0, 0, 0, 0,
                (byte) 0xea, 0x6b, 0x1e, (byte) 0x88, 0x3e, 0x3b, (byte) 0xa0, 0x37, 0x33, 0x47, 0x77, 0x69};
        assertArrayEquals(expected, token);

        // The peer parses the token, update feeds it the message, and finish must rebuild the
        // token it was given.
        WrapToken3 peer = (WrapToken3) WrapToken3.create(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).copy();
        assertEquals(5, peer.getSeqNumber());
        peer.update(MSG, 0, MSG.length);
        assertArrayEquals(token, peer.finish());
    }

    @Test
    void aes256MicIsReadFromAStream() throws Exception {
        EncryptionKey key = key(18, 32);
        byte[] token = mic(key);
        // A 16-byte header plus a 12-byte HMAC-SHA1-96 checksum gives 28 bytes, the same as for
        // aes128.
        assertEquals(28, token.length);

        WrapToken3 peer = (WrapToken3) WrapToken3.create(2, new ByteArrayInputStream(token),
                new MessageProp(0, false), 0, false, key, null).copy();
        assertEquals(5, peer.getSeqNumber());
        peer.update(MSG, 0, MSG.length);
        assertArrayEquals(token, peer.finish());
    }

    @Test
    void badMessagesTokensAndKeysAreRejected() throws Exception {
        EncryptionKey key = key(18, 32);
        byte[] token = mic(key);
        WrapToken3 peer = (WrapToken3) WrapToken3.create(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).copy();
        byte[] changed = MSG.clone();
        changed[3] ^= 1;
        // The changed message is refused during update, before finish is ever called.
        assertEquals(GSSException.BAD_MIC, major(() -> peer.update(changed, 0, changed.length)));

        // a token from the wrong direction: the peer's key usage differs
        byte[] own = mic(key);
        assertEquals(GSSException.BAD_MIC, major(() -> ((WrapToken3) WrapToken3.create(2, own, 0, own.length,
                new MessageProp(0, false), 0, true, key, null).copy()).update(MSG, 0, MSG.length)));

        // A stream that ends after 20 of the 28 bytes is refused as DEFECTIVE_TOKEN.
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> WrapToken3.create(2,
                new ByteArrayInputStream(Arrays.copyOf(token, 20)), new MessageProp(0, false), 0, false, key, null).copy()));

        EncryptionKey des3 = key(16, 24);
        // A DES3 key (type 16, 24 bytes) gets BAD_QOP both when making a token and when reading
        // one from a stream.
        assertEquals(GSSException.BAD_QOP, major(() -> mic(des3)));
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken3.create(2, new ByteArrayInputStream(token),
                new MessageProp(0, false), 0, false, des3, null)));
    }
}
