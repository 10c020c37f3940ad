/*
 * Checks how ChannelBindingData lays out a GSS-API channel binding as RFC 1964 bytes, including
 * the case of null addresses. It also checks the sixteen-byte empty digest and that equality
 * covers both addresses and the application data. The helper resolves literal IPv4 strings only,
 * so no name lookup is involved.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.junit.jupiter.api.Test;

class ChannelBindingDataTest {

    private static ChannelBindingData binding(String init, String acc, String app) throws Exception {
        return new ChannelBindingData(new ChannelBinding(
                init == null ? null : InetAddress.getByName(init),
                acc == null ? null : InetAddress.getByName(acc), app.getBytes("US-ASCII")));
    }

    @Test
    void encodesBindingAsRfc1964() throws Exception {
        // Each address is written as a little-endian type of 2 and a length of 4, then its four
        // bytes. The application data follows as a little-endian length of 3 and the bytes of
        // "app".
        byte[] expected = {2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1,
                2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 2,
                3, 0, 0, 0, 'a', 'p', 'p'};
        assertArrayEquals(expected, binding("127.0.0.1", "127.0.0.2", "app").encodeBinding());
        // The empty digest is sixteen zero bytes, and matches accepts a null binding against it.
        assertArrayEquals(new byte[16], ChannelBindingData.emptyDigest());
        assertTrue(ChannelBindingData.matches(null, ChannelBindingData.emptyDigest()));
    }

    @Test
    void nullAddressIsTwoZeroFields() throws Exception {
        // A null address is written as a zero type and a zero length with no address bytes, which
        // makes eight zero bytes for each side.
        byte[] expected = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                3, 0, 0, 0, 'a', 'p', 'p'};
        assertArrayEquals(expected, binding(null, null, "app").encodeBinding());
    }

    @Test
    void equalityComparesAddressesAndData() throws Exception {
        ChannelBindingData cb = binding("127.0.0.1", "127.0.0.2", "app");
        // Changing one address byte or one data byte is enough to make two bindings unequal.
        assertEquals(cb, binding("127.0.0.1", "127.0.0.2", "app"));
        assertNotEquals(cb, binding("127.0.0.1", "127.0.0.3", "app"));
        assertNotEquals(cb, binding("127.0.0.1", "127.0.0.2", "apq"));
    }
}
