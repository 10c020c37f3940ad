/*
 * Checks that credential caches read from the test resources krb5cc_v4 and krb5cc_v3 give the
 * expected principal, format version, header and credentials. It also checks that lookups by
 * server, by requested options and by principal pick the right entry or return null. The static
 * helpers path, millis and name turn a resource name into a file path, ISO-8601 text into epoch
 * milliseconds, and a string into a PrincipalName; the write test imports path and name.
 * Malformed, cut-short or absent files must give null rather than throw.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheReadTest {

    /**
     * Resolves through the class loader, so the resource must be on the test classpath; for an
     * absent name getResource returns null and the toURI call then throws a NullPointerException.
     */
    static String path(String name) throws Exception {
        return Paths.get(CredentialsCacheReadTest.class.getResource("/" + name).toURI()).toString();
    }

    /**
     * Parses ISO-8601 text with a zone, such as the Z suffix used below, into milliseconds, so the
     * result compares directly with getTime on the cache's times.
     */
    static long millis(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    static PrincipalName name(String name) throws Exception {
        return new PrincipalName(name);
    }

    @Test
    void readsCacheAndFindsCredentials() throws Exception {
        CredentialsCache cache = CredentialsCache.getCacheFromName(path("krb5cc_v4"));
        assertEquals("alice@EXAMPLE.TEST", cache.getPrincipal().toString());
        assertEquals("EXAMPLE.TEST", cache.realm.toString());
        // 0x0504 is the fourth file-cache format and the only one read here that has a header; its
        // tag 1 entry holds a time offset of zero seconds.
        assertEquals(0x0504, cache.version);
        assertEquals(1, cache.header.tag);
        assertEquals(Integer.valueOf(0), cache.header.seconds);

        // the configuration entry (its "ticket" is no DER Ticket) is left out
        Credential[] creds = cache.getCredentials();
        // Entries keep file order, so index 0 is the TGT and index 1 the service ticket, which the
        // later lookups rely on.
        assertEquals(2, creds.length);
        assertEquals("krbtgt/EXAMPLE.TEST@EXAMPLE.TEST", creds[0].server.toString());
        assertEquals("bob/host.example.test@EXAMPLE.TEST", creds[1].server.toString());
        for (Credential c : creds) {
            assertEquals("alice@EXAMPLE.TEST", c.client.toString());
            // Both tickets share encryption type 18, a 32-byte session key and the same validity
            // window.
            assertEquals(18, c.key.getEType());
            assertEquals(32, c.key.getBytes().length);
            assertEquals(millis("2026-12-16T17:23:56Z"), c.startTime.getTime());
            assertEquals(millis("2026-12-17T17:23:56Z"), c.endTime.getTime());
            assertNull(c.caddr);
            assertNull(c.authorizationData);
            assertNull(c.secondTicket);
        }
        // TGT: initial (bit 9); bob: transited-policy-checked (bit 12); both
        // carry bit 15 (enc-pa-rep), which kinit sets
        for (int bit = 0; bit < 32; bit++) {
            // Checking all 32 bits, not just the set ones, catches a stray flag as well as a
            // missing one.
            assertEquals(bit == 9 || bit == 15, creds[0].flags.get(bit), "bit " + bit);
            assertEquals(bit == 12 || bit == 15, creds[1].flags.get(bit), "bit " + bit);
        }

        Realm realm = new Realm("EXAMPLE.TEST");
        // findCredential matches server name and realm together, so the right name under
        // OTHER.TEST gives null, as does a name not in the cache; assertSame shows it returns the
        // cached objects themselves.
        assertSame(creds[0], cache.findCredential(name("krbtgt/EXAMPLE.TEST"), realm));
        assertSame(creds[1], cache.findCredential(name("bob/host.example.test"), realm));
        assertNull(cache.findCredential(name("carol/host.example.test"), realm));
        assertNull(cache.findCredential(name("krbtgt/EXAMPLE.TEST"), new Realm("OTHER.TEST")));
        // getFirstCredential gives the first entry in file order, here the TGT.
        assertSame(creds[0], cache.getFirstCredential());

        // The version 3 file has no header, so header is null; it holds one TGT whose flags
        // include bit 1 (forwardable) and bit 9 (initial).
        CredentialsCache v3 = CredentialsCache.getCacheFromName(path("krb5cc_v3"));
        assertEquals(0x0503, v3.version);
        assertNull(v3.header);
        assertEquals("alice@EXAMPLE.TEST", v3.getPrincipal().toString());
        Credential tgt = v3.getCredentials()[0];
        assertEquals(1, v3.getCredentials().length);
        assertEquals(18, tgt.key.getEType());
        assertEquals(32, tgt.key.getBytes().length);
        assertEquals(millis("2026-12-17T17:24:00Z"), tgt.endTime.getTime());
        assertTrue(tgt.flags.get(1) && tgt.flags.get(9));
    }

    @Test
    void acquireCredentialNeedsEveryOptionAsked() throws Exception {
        // LoginOptions is built from a 32-entry flag array; only bit 1 is set, so the request asks
        // for a forwardable ticket.
        boolean[] bits = new boolean[32];
        bits[1] = true; // forwardable
        LoginOptions forwardable = new LoginOptions(bits);
        PrincipalName tgs = name("krbtgt/EXAMPLE.TEST");
        Realm realm = new Realm("EXAMPLE.TEST");

        CredentialsCache v4 = CredentialsCache.getCacheFromName(path("krb5cc_v4"));
        // The v4 TGT carries only bits 9 and 15, so a forwardable request finds nothing, while
        // empty options accept the TGT.
        assertNull(v4.acquireCredential(forwardable, tgs, realm));
        assertSame(v4.getCredentials()[0], v4.acquireCredential(new LoginOptions(), tgs, realm));

        CredentialsCache v3 = CredentialsCache.getCacheFromName(path("krb5cc_v3"));
        // The v3 TGT has bit 1 set, so the same forwardable request returns it.
        assertSame(v3.getCredentials()[0], v3.acquireCredential(forwardable, tgs, realm));
    }

    @Test
    void fromStreamReadsAsTheFile() throws Exception {
        CredentialsCache cache;
        try (InputStream in = new FileInputStream(path("krb5cc_v4"))) {
            // The name argument is null here; the contents read from the stream must match those
            // read from the file path, entry by entry and down to each ticket's DER encoding.
            cache = CredentialsCache.fromStream(null, in);
        }
        assertEquals("alice@EXAMPLE.TEST", cache.getPrincipal().toString());
        Credential[] file = CredentialsCache.getCacheFromName(path("krb5cc_v4")).getCredentials();
        Credential[] stream = cache.getCredentials();
        assertEquals(file.length, stream.length);
        for (int i = 0; i < file.length; i++) {
            assertEquals(file[i].server.toString(), stream[i].server.toString());
            assertArrayEquals(file[i].ticket.asn1Encode(), stream[i].ticket.asn1Encode());
        }
    }

    @Test
    void principalGivenMustMatchTheFile() throws Exception {
        // The file's default principal is alice, so asking for bob returns null instead of a
        // cache.
        assertNull(CredentialsCache.getCacheFromNameForPrincipal(name("bob@EXAMPLE.TEST"), path("krb5cc_v4")));
        assertEquals("alice@EXAMPLE.TEST", CredentialsCache.getCacheFromNameForPrincipal(
                name("alice@EXAMPLE.TEST"), path("krb5cc_v4")).getPrincipal().toString());
    }

    @Test
    void badFilesGiveNull(@TempDir Path dir) throws Exception {
        // Every variant must read as null: an empty file, cuts at several depths, a file one byte
        // short, and a version 0x0505 that the reader does not accept.
        byte[] good = Files.readAllBytes(Paths.get(path("krb5cc_v4")));
        byte[] otherVersion = good.clone();
        // Byte 1 is the low byte of the big-endian version field, which turns 0x0504 into 0x0505.
        otherVersion[1] = 0x05; // 0x0505
        byte[][] files = {
            new byte[0],
            Arrays.copyOf(good, 30),             // in the default principal
            Arrays.copyOf(good, 0x110),          // in the TGT's server name
            Arrays.copyOf(good, good.length / 2), // in the TGT's ticket
            Arrays.copyOf(good, good.length - 1),
            otherVersion,
        };
        for (int i = 0; i < files.length; i++) {
            Path file = dir.resolve("cc" + i);
            Files.write(file, files[i]);
            assertNull(CredentialsCache.getCacheFromName(file.toString()), "file " + i);
        }
        // A path with no file behind it also gives null.
        assertNull(CredentialsCache.getCacheFromName(dir.resolve("absent").toString()));
    }

    @Test
    void defaultCacheUnderHomeWithoutKrb5ccname(@TempDir Path dir) throws Exception {
        // Runs only without KRB5CCNAME, because the test relies on defaultCachePath deriving from
        // user.home.
        assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        // user.home is JVM-wide state, so it is restored in finally even when an assertion fails.
        System.setProperty("user.home", dir.toString());
        try {
            String path = FileCredentialsCache.defaultCachePath();
            assertEquals(dir.toString(), new File(path).getParent());
            // Before the copy no file exists at the default path, so getDefault gives null; after
            // it, getDefault, getCache(null) and getDefaultCacheName all resolve to that same
            // file.
            assertNull(CredentialsCache.getDefault());
            Files.copy(Paths.get(path("krb5cc_v4")), Paths.get(path));
            assertEquals("alice@EXAMPLE.TEST", CredentialsCache.getDefault().getPrincipal().toString());
            assertEquals(2, CredentialsCache.getCache(null).getCredentials().length);
            assertEquals(path, CredentialsCache.getDefaultCacheName());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
