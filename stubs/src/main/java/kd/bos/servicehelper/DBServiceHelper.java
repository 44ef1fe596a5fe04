// Stand-in for the host platform's id generator (not the real platform): unique, increasing ids above any seed id.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    /** Starts at a time-based number (about 1.7e15), far above the seed data ids and below 2^53. */
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
