/*
 * Checks RFC 4121 wrap tokens from Krb5WrapToken2, WrapToken5 and InputStreamToken. It covers
 * sealed and unsealed headers, and unwrapping back to the message, its privacy flag and sequence
 * number 9. It also covers a token split across two stream reads, and that WrapToken5 and
 * Krb5WrapToken2 agree. Tampered, resequenced and MIC tokens must be refused. In a child JVM with
 * tracing on, the message bytes must appear in the trace but the key must not.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Paths;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Rfc4121WrapTest {

    static final byte[] MSG = Rfc4121MicTest.MSG;

    /**
     * Builds a sender-side token with sequence number 9 over MSG, sealed when privacy is true.
     */
    static byte[] wrap(boolean privacy, EncryptionKey key) throws GSSException {
        return new Krb5WrapToken2(1, MSG, 0, MSG.length, new MessageProp(0, privacy), 9, true, key, null).wrap();
    }

    /**
     * Parses on the receiving side. The privacy the tests later read back comes from the token,
     * not from the false passed here.
     */
    static Krb5WrapToken2 unwrap(byte[] token, EncryptionKey key) throws GSSException {
        return (Krb5WrapToken2) new Krb5WrapToken2(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).unwrap();
    }

    /**
     * Tries every start offset where part still fits within token.
     */
    static boolean contains(byte[] token, byte[] part) {
        for (int i = 0; i + part.length <= token.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(token, i, i + part.length), part))
                return true;
        return false;
    }

    @Test
    void sealedAes256TokenUnwrapsToTheMessage() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(18, 32);
        byte[] token = wrap(true, key);
        // Header bytes: 05 04, flags 2 (sealed), filler FF, two zero EC bytes and two zero RRC
        // bytes, then sequence number 9 in byte 8 with zeros after it.
        assertArrayEquals(new byte[] {5, 4, 2, -1, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(token, 16));
        // The token is sealed, so MSG must not appear anywhere in clear.
        assertFalse(contains(token, MSG));

        Krb5WrapToken2 got = unwrap(token, key);
        assertArrayEquals(MSG, got.getPayload());
        assertTrue(got.messageProp.getPrivacy());
        assertEquals(9, got.sequenceNumber);
    }

    @Test
    void unsealedAes128TokenCarriesMessageAndChecksum() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(17, 16);
        byte[] token = wrap(false, key);
        // Unsealed: flags are 0 and bytes 4 and 5 hold 12, the checksum length given as EC.
        assertArrayEquals(new byte[] {5, 4, 0, -1, 0, 12, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(token, 16));
        assertArrayEquals(MSG, Arrays.copyOfRange(token, 16, 16 + MSG.length));
        // A 16-byte header, the 21-byte message and a 12-byte checksum make 49 bytes.
        assertEquals(16 + MSG.length + 12, token.length);

        Krb5WrapToken2 got = unwrap(token, key);
        assertArrayEquals(MSG, got.getPayload());
        assertFalse(got.messageProp.getPrivacy());
        assertEquals(9, got.sequenceNumber);
    }

    @Test
    void inputStreamTokenUnwrapsFromAStream() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(18, 32);
        byte[] token = wrap(true, key);
        // the token comes in two pieces
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(token, 20)),
                new ByteArrayInputStream(Arrays.copyOfRange(token, 20, token.length)));
        // The first 20 bytes come from one stream and the rest from the next. Unwrap succeeds only
        // if reading continues across both pieces.
        Krb5WrapToken2 got = (Krb5WrapToken2) new InputStreamToken(2, null, in,
                new MessageProp(0, false), 0, false, key).unwrap();
        assertArrayEquals(MSG, got.getPayload());
        assertEquals(9, got.sequenceNumber);
    }

    @Test
    void wrapToken5WrapsAndUnwrapsTheSameWay() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(17, 16);
        byte[] plain = new WrapToken5(1, MSG, 0, MSG.length, new MessageProp(0, false), 9, true, key, null).wrap();
        // Unsealed output is the same byte for byte from both classes, so nothing random goes into
        // it.
        assertArrayEquals(wrap(false, key), plain);

        byte[] sealed = new WrapToken5(1, MSG, 0, MSG.length, new MessageProp(0, true), 9, true, key, null).wrap();
        // Sealed tokens are compared by unwrapping them across the two classes in both directions,
        // not byte for byte.
        assertArrayEquals(MSG, unwrap(sealed, key).getPayload());
        byte[] token = wrap(true, key);
        WrapToken5 got = (WrapToken5) new WrapToken5(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).unwrap();
        assertArrayEquals(MSG, got.getPayload());
        assertEquals(9, got.sequenceNumber);
    }

    // wraps and unwraps a token: keyIsNotTraced runs it in a JVM with tracing on
    public static void main(String[] args) throws Exception {
        // Uses the same key as the tests, so keyIsNotTraced can look for its hex dump in the
        // trace.
        EncryptionKey key = Rfc4121MicTest.key(17, 16);
        unwrap(wrap(false, key), key);
    }

    @Test
    void keyIsNotTraced() throws Exception {
        // Starts java from java.home with this test's class path, debug level 10 and this class as
        // main. Stderr is merged into stdout so one stream carries the whole trace.
        Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcom.ibm.security.jgss.debug=10", "-cp", System.getProperty("java.class.path"),
                Rfc4121WrapTest.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads all output to end of stream before waitFor, so a full pipe cannot stall the child.
        for (int n; (n = java.getInputStream().read(buffer)) != -1; )
            trace.write(buffer, 0, n);
        // Exit code 0 means main wrapped and unwrapped without error; the trace is given as the
        // failure message.
        assertEquals(0, java.waitFor(), trace.toString());
        HexDumpEncoder hex = new HexDumpEncoder();
        // The first 16 message bytes must appear hex-dumped. This shows tracing was really on,
        // which the check on the key needs.
        assertTrue(trace.toString().contains(hex.encode(Arrays.copyOf(MSG, 16))), trace.toString());
        // The key's hex dump must not appear anywhere in the trace.
        assertFalse(trace.toString().contains(hex.encode(Rfc4121MicTest.key(17, 16).getBytes())));
    }

    @Test
    void tamperedAndForeignTokensAreRejected() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(18, 32);
        byte[] plain = wrap(false, key);
        // Byte 20 lies inside the clear message of an unsealed token (bytes 16 to 36), so the
        // checksum fails.
        plain[20] ^= 1;
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> unwrap(plain, key)).getMajor());
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> new WrapToken5(2, plain, 0,
                plain.length, new MessageProp(0, false), 0, false, key, null).unwrap()).getMajor());

        byte[] sealed = wrap(true, key);
        // Byte 30 lies past the 16-byte header, in the encrypted part. Any GSSException is
        // accepted here.
        sealed[30] ^= 1;
        assertThrows(GSSException.class, () -> unwrap(sealed, key));

        // the outer sequence number no longer matches the encrypted header copy
        byte[] resequenced = wrap(true, key);
        // Changes the outer sequence number in byte 8 from 9 to 10.
        resequenced[8] = 10;
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> unwrap(resequenced, key)).getMajor());
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> new WrapToken5(2, resequenced, 0,
                resequenced.length, new MessageProp(0, false), 0, false, key, null).unwrap()).getMajor());

        byte[] mic = Rfc4121MicTest.mic(key);
        // A MIC token, with token ID 04 04, is refused as DEFECTIVE_TOKEN when it is given as a
        // wrap token.
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> unwrap(mic, key)).getMajor());
    }
}
