/*
 * Runs a ContextCleaner thread with a TTL of 1 against two registered contexts. The idle context
 * was last accessed at time zero; the busy one has an access time an hour ahead of the clock. The
 * test waits until the idle context's entry slots are nulled and the cleaner has gone back to
 * sleep. It then checks that the busy context's tables are untouched and that the idle one's first
 * table was emptied.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ContextCleanerTest {

    private static Hashtable[] entries() {
        Hashtable a = new Hashtable();
        a.put("k", "v");
        Hashtable b = new Hashtable();
        b.put("k", "v");
        return new Hashtable[] {a, b};
    }

    @Test
    void cleanerDropsOnlyIdleContexts() throws Exception {
        Hashtable[] idle = entries();
        Hashtable[] busy = entries();
        Hashtable idleFirst = idle[0];
        ContextRegistry idleContext = new ContextRegistry("cleaner-idle", idle);
        ContextRegistry busyContext = new ContextRegistry("cleaner-busy", busy);
        ContextCleaner cleaner = new ContextCleaner(1);
        // A daemon thread, so a cleaner that never stops cannot keep the JVM alive after the
        // tests.
        cleaner.setDaemon(true);
        cleaner.recordAccess("cleaner-idle", 0L);
        // an access time ahead of the clock keeps the context within half the TTL
        cleaner.recordAccess("cleaner-busy", System.currentTimeMillis() + 3600000L);
        cleaner.start();

        // Both wait loops share this one ten-second deadline.
        long deadline = System.currentTimeMillis() + 10000;
        // the cleaner writes the entries under the context's lock
        while (!dropped(idleContext, idle)) {
            assertTrue(System.currentTimeMillis() < deadline, "no cleaner pass");
            Thread.sleep(20);
        }
        // the pass is over once the cleaner sleeps again
        while (cleaner.getState() != Thread.State.TIMED_WAITING) {
            assertTrue(System.currentTimeMillis() < deadline, "pass did not end");
            Thread.sleep(5);
        }
        // Reads under the same monitor the cleaner writes under, so any change it made would be
        // visible here.
        synchronized (busyContext) {
            assertEquals("v", busy[0].get("k"));
            assertEquals("v", busy[1].get("k"));
        }
        // The cleaner empties the table as well as nulling its slot, which the reference kept
        // before start shows.
        assertTrue(idleFirst.isEmpty());
    }

    /**
     * Polled in a loop; it holds the context's lock only for the check itself.
     */
    private static boolean dropped(ContextRegistry context, Hashtable[] entries) {
        synchronized (context) {
            return entries[0] == null && entries[1] == null;
        }
    }
}
