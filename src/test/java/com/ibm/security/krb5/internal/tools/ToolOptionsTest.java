/*
 * Checks how ToolOptions parses command-line arguments into a client principal, target name, cache
 * name, use flags and realm, and that bad arguments are rejected. Before all tests, a krb5.conf
 * naming EXAMPLE.TEST as its default realm is written to the class's static temp directory and set
 * as java.security.krb5.conf. After all tests the earlier value of that property is put back, or
 * cleared if there was none.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolOptionsTest {

    private static final String CONF = "java.security.krb5.conf";

    @TempDir
    static Path dir;

    /**
     * Null when the property was unset, which restoreConf handles by clearing rather than setting
     * it.
     */
    private static String saved;

    @BeforeAll
    static void useConf() throws Exception {
        Path conf = dir.resolve("krb5.conf");
        Files.write(conf, "[libdefaults]\n  default_realm = EXAMPLE.TEST\n".getBytes("US-ASCII"));
        saved = System.getProperty(CONF);
        System.setProperty(CONF, conf.toString());
    }

    @AfterAll
    static void restoreConf() {
        if (saved == null) {
            System.clearProperty(CONF);
        } else {
            System.setProperty(CONF, saved);
        }
    }

    @Test
    void parsesClientAndTarget() throws Exception {
        // The first argument is the client and the second the target; the cache name defaults to
        // the file cache's default path, and the realm comes from the configuration until setRealm
        // overrides it.
        ToolOptions opt = new ToolOptions(new String[] {"alice@EXAMPLE.TEST", "bob"});
        assertEquals("alice@EXAMPLE.TEST", opt.getClientPrincipal().toString());
        assertEquals("bob", opt.targetName);
        assertEquals(FileCredentialsCache.defaultCachePath(), opt.cacheName);
        assertTrue(opt.getUseCache());
        assertFalse(opt.getUseKeyTab());
        assertEquals("EXAMPLE.TEST", opt.getRealm());
        opt.setRealm("OTHER");
        assertEquals("OTHER", opt.getRealm());
    }

    @Test
    void rejectsBadArguments() {
        // the default realm's krb5.conf key is a hidden (blank) name: a bare name finds no realm
        assertThrows(IllegalArgumentException.class, () -> new ToolOptions(new String[] {"alice"}));
        // A third argument is more than the parser accepts.
        assertThrows(IllegalArgumentException.class,
                () -> new ToolOptions(new String[] {"alice@EXAMPLE.TEST", "bob", "carol"}));
    }

    @Test
    void findsNoPrincipalUnderBlankPropertyNames() throws Exception {
        assertNull(new ToolOptions().getClientPrincipal());
        // The no-argument constructor finds no client principal with or without a readable
        // configuration; finally puts the path back to the class's file so later tests keep the
        // default realm.
        System.setProperty(CONF, dir.resolve("absent.conf").toString());
        try {
            assertNull(new ToolOptions().getClientPrincipal());
        } finally {
            System.setProperty(CONF, dir.resolve("krb5.conf").toString());
        }
    }
}
