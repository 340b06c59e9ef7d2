// Stands in for the platform's id service: increasing long ids (starting from the clock, so ids of
// a later run are larger), below 2^53 so that scripts read them exactly.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
