package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Rfc4121WrapTest {

    static final byte[] MSG = Rfc4121MicTest.MSG;

    static byte[] wrap(boolean privacy, EncryptionKey key) throws GSSException {
        return new Krb5WrapToken2(1, MSG, 0, MSG.length, new MessageProp(0, privacy), 9, true, key, null).wrap();
    }

    static Krb5WrapToken2 unwrap(byte[] token, EncryptionKey key) throws GSSException {
        return (Krb5WrapToken2) new Krb5WrapToken2(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).unwrap();
    }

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
        assertArrayEquals(new byte[] {5, 4, 2, -1, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(token, 16));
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
        assertArrayEquals(new byte[] {5, 4, 0, -1, 0, 12, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(token, 16));
        assertArrayEquals(MSG, Arrays.copyOfRange(token, 16, 16 + MSG.length));
        assertEquals(16 + MSG.length + 12, token.length);

        Krb5WrapToken2 got = unwrap(token, key);
        assertArrayEquals(MSG, got.getPayload());
        assertFalse(got.messageProp.getPrivacy());
        assertEquals(9, got.sequenceNumber);
    }

    @Test
    void inputStreamTokenUnwrapsFromAStream() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(18, 32);
        Krb5WrapToken2 got = (Krb5WrapToken2) new InputStreamToken(2, null, new ByteArrayInputStream(wrap(true, key)),
                new MessageProp(0, false), 0, false, key).unwrap();
        assertArrayEquals(MSG, got.getPayload());
        assertEquals(9, got.sequenceNumber);
    }

    @Test
    void wrapToken5WrapsAndUnwrapsTheSameWay() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(17, 16);
        byte[] plain = new WrapToken5(1, MSG, 0, MSG.length, new MessageProp(0, false), 9, true, key, null).wrap();
        assertArrayEquals(wrap(false, key), plain);

        byte[] sealed = new WrapToken5(1, MSG, 0, MSG.length, new MessageProp(0, true), 9, true, key, null).wrap();
        assertArrayEquals(MSG, unwrap(sealed, key).getPayload());
        byte[] token = wrap(true, key);
        WrapToken5 got = (WrapToken5) new WrapToken5(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key, null).unwrap();
        assertArrayEquals(MSG, got.getPayload());
        assertEquals(9, got.sequenceNumber);
    }

    @Test
    void tamperedAndForeignTokensAreRejected() throws Exception {
        EncryptionKey key = Rfc4121MicTest.key(18, 32);
        byte[] plain = wrap(false, key);
        plain[20] ^= 1;
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> unwrap(plain, key)).getMajor());
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> new WrapToken5(2, plain, 0,
                plain.length, new MessageProp(0, false), 0, false, key, null).unwrap()).getMajor());

        byte[] sealed = wrap(true, key);
        sealed[30] ^= 1;
        assertThrows(GSSException.class, () -> unwrap(sealed, key));

        byte[] mic = Rfc4121MicTest.mic(key);
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> unwrap(mic, key)).getMajor());
    }
}
