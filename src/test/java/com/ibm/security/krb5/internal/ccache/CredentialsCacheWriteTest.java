/*
 * Checks that credential caches written by this package read back unchanged. It covers new named
 * caches, credentials added and saved, caches written directly through CCacheOutputStream in
 * format versions 0x0501 to 0x0504, and a loaded v4 cache saved again. The credentials come from
 * the krb5cc_v4 test resource through tickets(). assertSameCredentials compares every field by
 * value, and tickets by their DER encoding, because a round trip yields new objects. Each test
 * writes into its own temporary directory, and the last one also points user.home there and
 * restores it afterward.
 */
package com.ibm.security.krb5.internal.ccache;

import static com.ibm.security.krb5.internal.ccache.CredentialsCacheReadTest.name;
import static com.ibm.security.krb5.internal.ccache.CredentialsCacheReadTest.path;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheWriteTest {

    /**
     * Reads the v4 resource afresh on each call, giving the TGT at index 0 and the service ticket
     * at index 1.
     */
    static Credential[] tickets() throws Exception {
        return CredentialsCache.getCacheFromName(path("krb5cc_v4")).getCredentials();
    }

    /**
     * Compares in order and by value, since read-back objects are new instances; addresses,
     * authorization data and second ticket are left to the tests that set them.
     */
    static void assertSameCredentials(Credential[] expected, Credential[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            Credential e = expected[i], a = actual[i];
            assertEquals(e.client.toString(), a.client.toString());
            assertEquals(e.server.toString(), a.server.toString());
            assertEquals(e.key.getEType(), a.key.getEType());
            assertArrayEquals(e.key.getBytes(), a.key.getBytes());
            assertEquals(e.authTime.getTime(), a.authTime.getTime());
            assertEquals(e.startTime.getTime(), a.startTime.getTime());
            assertEquals(e.endTime.getTime(), a.endTime.getTime());
            assertEquals(e.renewTill.getTime(), a.renewTill.getTime());
            assertEquals(e.isEncInSKey, a.isEncInSKey);
            for (int bit = 0; bit < 32; bit++) {
                assertEquals(e.flags.get(bit), a.flags.get(bit));
            }
            assertArrayEquals(e.ticket.asn1Encode(), a.ticket.asn1Encode());
        }
    }

    @Test
    void createAddSaveReadBackDestroy(@TempDir Path dir) throws Exception {
        Credential[] tickets = tickets();
        String file = dir.resolve("cc").toString();

        // getNamedCache creates the file at once, holding the version 0x0503 marker and the
        // principal but no entries; a reader then finds no credentials, getting null rather than
        // an empty array.
        CredentialsCache cache = CredentialsCache.getNamedCache(name("alice@EXAMPLE.TEST"), file);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            assertEquals(0x0503, in.readShort());
        }
        CredentialsCache empty = CredentialsCache.getCacheFromName(file);
        assertEquals("alice@EXAMPLE.TEST", empty.getPrincipal().toString());
        assertNull(empty.getCredentials());

        // Added credentials reach the file only on save; the reread shows both, in order, under
        // version 0x0503.
        cache.addCredential(tickets[0]);
        cache.addCredential(tickets[1]);
        cache.save();
        CredentialsCache back = CredentialsCache.getCacheFromName(file);
        assertEquals(0x0503, back.version);
        assertEquals("alice@EXAMPLE.TEST", back.getPrincipal().toString());
        assertSameCredentials(tickets, back.getCredentials());

        // destroy deletes the file, after which reading that name gives null.
        back.destroy();
        assertFalse(Files.exists(Paths.get(file)));
        assertNull(CredentialsCache.getCacheFromName(file));
    }

    @Test
    void twoCachesKeepToTheirOwnFiles(@TempDir Path dir) throws Exception {
        Credential tgt = tickets()[0];
        String one = dir.resolve("one").toString(), two = dir.resolve("two").toString();
        CredentialsCache alice = CredentialsCache.getNamedCache(name("alice@EXAMPLE.TEST"), one);
        // bob's cache is created only to put a second file beside alice's; saving and destroying
        // alice must leave it in place.
        CredentialsCache.getNamedCache(name("bob@EXAMPLE.TEST"), two);
        alice.addCredential(tgt);
        alice.save();
        assertEquals(1, CredentialsCache.getCacheFromName(one).getCredentials().length);
        assertEquals("bob@EXAMPLE.TEST", CredentialsCache.getCacheFromName(two).getPrincipal().toString());
        alice.destroy();
        assertFalse(Files.exists(Paths.get(one)));
        assertTrue(Files.exists(Paths.get(two)));
    }

    @Test
    void principalWithoutRealmReadsBack(@TempDir Path dir) throws Exception {
        Credential tgt = tickets()[0];
        String file = dir.resolve("cc").toString();
        // Writing through CCacheOutputStream bypasses the cache class so that a principal with no
        // realm can be stored; reading must then give a null realm while the credential still
        // matches.
        try (CCacheOutputStream out = new CCacheOutputStream(new FileOutputStream(file), 0x0503)) {
            out.writePrincipal(new PrincipalName(new String[] {"alice"}, 1));
            out.writeCredential(tgt);
        }
        CredentialsCache back = CredentialsCache.getCacheFromName(file);
        assertNull(back.getPrincipal().getRealm());
        assertSameCredentials(new Credential[] {tgt}, back.getCredentials());
    }

    @Test
    void addCredentialReplacesOnlyWithALaterEnd(@TempDir Path dir) throws Exception {
        Credential[] tickets = tickets();
        Credential tgt = tickets[0];
        // One hour (3,600,000 ms) after and before the TGT's end time, with every other field
        // shared.
        Credential later = copy(tgt, tgt.endTime.getTime() + 3600000);
        Credential earlier = copy(tgt, tgt.endTime.getTime() - 3600000);

        CredentialsCache cache = CredentialsCache.getNamedCache(name("alice@EXAMPLE.TEST"),
                dir.resolve("cc").toString());
        cache.addCredential(tgt);
        // Same server with an earlier end leaves the cached TGT. A later end replaces it in the
        // same slot, and a different server is appended, giving later followed by the service
        // ticket.
        cache.addCredential(earlier);
        assertArrayEquals(new Credential[] {tgt}, cache.getCredentials());
        cache.addCredential(later);
        assertArrayEquals(new Credential[] {later}, cache.getCredentials());
        cache.addCredential(tickets[1]);
        assertArrayEquals(new Credential[] {later, tickets[1]}, cache.getCredentials());
    }

    /**
     * Builds a credential equal to c except for its end time; the other fields are the same object
     * references.
     */
    static Credential copy(Credential c, long end) {
        return new Credential(c.client, c.server, c.key, c.authTime, c.startTime,
                new KerberosTime(end), c.renewTill, c.isEncInSKey, c.flags, c.caddr,
                c.authorizationData, c.ticket, c.secondTicket);
    }

    @Test
    void eachVersionReadsBackWhatWasWritten(@TempDir Path dir) throws Exception {
        Credential tgt = tickets()[0];
        // a single-component client (one more in 0x0501's count), addresses,
        // authorization data, a second ticket and the enc-tkt-in-skey byte
        Credential full = new Credential(new PrincipalName(new String[] {"alice"}, 1), tgt.server,
                tgt.key, tgt.authTime, tgt.startTime, tgt.endTime, new KerberosTime(0), true,
                tgt.flags,
                new HostAddresses(new HostAddress[] {new HostAddress(2, new byte[] {127, 0, 0, 1})}),
                new AuthorizationData(new AuthorizationDataEntry[] {new AuthorizationDataEntry(1, new byte[] {5})}),
                tgt.ticket, tgt.ticket);
        full.client.setRealm("EXAMPLE.TEST");
        // Covers each of the four versions 0x0501 through 0x0504, with one file apiece.
        for (int version = 0x0501; version <= 0x0504; version++) {
            String file = dir.resolve("cc" + version).toString();
            try (CCacheOutputStream out = new CCacheOutputStream(new FileOutputStream(file), version)) {
                out.writePrincipal(full.client);
                out.writeCredential(full);
            }
            CredentialsCache back = CredentialsCache.getCacheFromName(file);
            assertEquals(version, back.version);
            // Only 0x0504 has a header, whose time offset reads back as zero seconds; earlier
            // versions give a null header and so null here.
            assertEquals(version == 0x0504 ? Integer.valueOf(0) : null,
                    back.header == null ? null : back.header.seconds);
            assertEquals("alice@EXAMPLE.TEST", back.getPrincipal().toString());
            Credential read = back.getCredentials()[0];
            assertSameCredentials(new Credential[] {full}, new Credential[] {read});
            // The name type reads back as 0 under 0x0501 and as the written 1 in later versions.
            assertEquals(version == 0x0501 ? 0 : 1, read.client.getNameType());
            // The fields assertSameCredentials skips are checked here: the address, the single
            // authorization entry of type 1 with data {5}, and the second ticket, which is the
            // TGT's own ticket.
            assertEquals(full.caddr.getAddresses()[0], read.caddr.getAddresses()[0]);
            assertEquals(1, read.authorizationData.entries[0].adType);
            assertArrayEquals(new byte[] {5}, read.authorizationData.entries[0].adData);
            assertArrayEquals(tgt.ticket.asn1Encode(), read.secondTicket.asn1Encode());
        }
    }

    @Test
    void loadedV4CacheSavesAsV4(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("cc");
        Files.copy(Paths.get(path("krb5cc_v4")), file);
        // Saving a cache loaded from a v4 file keeps version 0x0504 and its header tag, unlike
        // getNamedCache, which writes 0x0503.
        CredentialsCache.getCacheFromName(file.toString()).save();
        CredentialsCache back = CredentialsCache.getCacheFromName(file.toString());
        assertEquals(0x0504, back.version);
        assertEquals(1, back.header.tag);
        assertSameCredentials(tickets(), back.getCredentials());
    }

    @Test
    void getCacheForPrincipalWritesAtTheDefaultPath(@TempDir Path dir) throws Exception {
        // The default path must follow user.home, which is pointed at the temp dir and restored in
        // finally.
        assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            // getCacheForPrincipal creates the file at the default path for bob, and getDefault
            // then reads that principal back.
            CredentialsCache.getCacheForPrincipal(name("bob@EXAMPLE.TEST"));
            String path = FileCredentialsCache.defaultCachePath();
            assertTrue(Files.exists(Paths.get(path)));
            assertEquals("bob@EXAMPLE.TEST", CredentialsCache.getDefault().getPrincipal().toString());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
