/*
 * Checks RFC 1964 MIC tokens from WrapToken for a DES3 key (type 16) and an RC4 key (type 23). For
 * each key it checks the framing and length of a token made on the sender side. A peer reading the
 * token from bytes, or from a stream, must recover sequence number 7 and verify the token over the
 * message. It also checks refusals: a changed message, a changed checksum, a token read on the
 * sending side, and an unsupported QOP. Finally, KrbWrapToken's RC4 header must read back with the
 * right seal algorithm.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Rfc1964MicTest {

    private static final byte[] MSG = "a message to sign".getBytes();
    private static final EncryptionKey DES3 = new EncryptionKey(16, fill(24));
    private static final EncryptionKey RC4 = new EncryptionKey(23, fill(16));

    /**
     * Fixed key bytes: byte i is i*37+5 cut to a byte. For example, byte 7 is 264, which is stored
     * as 8.
     */
    private static byte[] fill(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 37 + 5);
        return b;
    }

    /**
     * Mode 1 with sender true builds a MIC over MSG with sequence number 7.
     */
    private static byte[] mic(EncryptionKey key) throws GSSException {
        return WrapToken.createFromBytes(1, MSG, 0, MSG.length,
                new MessageProp(0, false), 7, true, key).getToken();
    }

    /**
     * Mode 2 parses a received token; sender says which side is reading it, and false reads a
     * token made by the other side.
     */
    private static WrapToken received(byte[] token, EncryptionKey key, boolean sender)
            throws GSSException {
        return (WrapToken) WrapToken.createFromBytes(2, token, 0, token.length,
                new MessageProp(0, false), 0, sender, key).copy();
    }

    private static void roundTrip(EncryptionKey key, int sgnAlg, int cksumLength)
            throws GSSException {
        byte[] token = mic(key);
        // 0x60, length, OID 1.2.840.113554.1.2.2, then the RFC 1964 token
        byte[] frame = { 0x60, (byte) (token.length - 2), 0x06, 0x09, 0x2a,
                (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02,
                0x02, 0x01, 0x01, (byte) sgnAlg, 0x00, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF };
        // After the DER tag, the length and the OID, the frame ends with token ID 01 01, the
        // signing algorithm and a zero byte, and four FF filler bytes.
        assertArrayEquals(frame, Arrays.copyOf(token, frame.length));
        // Eight bytes of sequence number follow the frame, then the checksum. That gives 21 + 8 +
        // 20 = 49 bytes for DES3 and 21 + 8 + 8 = 37 for RC4.
        assertEquals(frame.length + 8 + cksumLength, token.length);

        WrapToken peer = received(token, key, false);
        assertEquals(7, peer.getSeqNumber());
        assertArrayEquals(Arrays.copyOfRange(token, token.length - cksumLength, token.length), peer.getChecksum());
        // The last 8 bytes of the frame are the token header after the OID: token ID, signing
        // algorithm and filler.
        assertArrayEquals(Arrays.copyOfRange(token, frame.length - 8, frame.length), peer.getData());
        // Verifies the checksum against MSG and throws GSSException if they disagree.
        peer.transform(MSG, 0, MSG.length);

        // The stream reader must give the same result as the byte-array reader.
        WrapToken fromStream = (WrapToken) WrapToken.createFromStream(2,
                new ByteArrayInputStream(token), new MessageProp(0, false), 0,
                false, key).copy();
        assertEquals(7, fromStream.getSeqNumber());
        fromStream.transform(MSG, 0, MSG.length);
    }

    @Test
    void des3MicMadeAndVerifiedByPeer() throws GSSException {
        roundTrip(DES3, 0x04, 20);
    }

    @Test
    void rc4MicMadeAndVerifiedByPeer() throws GSSException {
        roundTrip(RC4, 0x11, 8);
    }

    @Test
    void changedMessageOrChecksumIsRefused() throws GSSException {
        byte[] changed = MSG.clone();
        // Flips one bit in the first byte of the message.
        changed[0] ^= 1;
        for (EncryptionKey key : new EncryptionKey[] { DES3, RC4 }) {
            byte[] token = mic(key);
            GSSException e = assertThrows(GSSException.class,
                    () -> received(token, key, false).transform(changed, 0, changed.length));
            // Only the changed-message case checks the major code; the other two refusals accept
            // any GSSException.
            assertEquals(GSSException.BAD_MIC, e.getMajor());

            byte[] badChecksum = token.clone();
            // Flips the low bit of the last checksum byte.
            badChecksum[token.length - 1] ^= 1;
            assertThrows(GSSException.class,
                    () -> received(badChecksum, key, false).transform(MSG, 0, MSG.length));
            // a token is refused by a receiver on the sender's own side
            assertThrows(GSSException.class, () -> received(token, key, true));
        }
    }

    @Test
    void unknownQopIsRefused() {
        // QOP 3 is refused when the token is created, before any token is built.
        GSSException e = assertThrows(GSSException.class,
                () -> WrapToken.createFromBytes(1, MSG, 0, MSG.length,
                        new MessageProp(3, false), 7, true, DES3));
        assertEquals(GSSException.BAD_QOP, e.getMajor());
    }

    @Test
    void rc4WrapHeaderReadsBackWithItsSeal() throws GSSException {
        // With privacy the seal algorithm reads back as 7, and without it as 9.
        for (boolean privacy : new boolean[] { true, false }) {
            KrbWrapToken t = new KrbWrapToken(1, MSG, 0, MSG.length,
                    new MessageProp(0, privacy), 3, true, RC4, new KrbContext(4, 7));
            // Pads the built header with zeros to 33 bytes. The test expects parseHeader to return
            // the 9 bytes past offset 24 as the payload.
            byte[] token = Arrays.copyOf(t.buildHeader(), 24 + 9);
            ParsedToken parsed = t.parseHeader(token);
            assertEquals(privacy ? 7 : 9, parsed.getSealAlgorithm());
            assertEquals(9, parsed.getPayload().length);
        }
    }
}
