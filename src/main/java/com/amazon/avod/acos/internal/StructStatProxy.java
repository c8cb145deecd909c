/*
 * Holds the stat fields in a plain object, plus a counter hook for platforms whose stat call gave
 * no result.
 */
package com.amazon.avod.acos.internal;

import com.amazon.avod.perf.Profiler;

/**
 * The fields of a file's stat result that storage placement reads.
 */
public class StructStatProxy {
    /**
     * A stat result: mode, owner, group and the id of the device holding the file.
     */
    public static class StructStat {
        public final int st_mode;
        public final int st_uid;
        public final int st_gid;
        public final long st_dev;

        /**
         * The arguments come in the order mode, uid, gid, dev; the three ints can be swapped
         * without any compile error.
         */
        public StructStat(final int mode, final int uid, final int gid, final long dev) {
            st_mode = mode;
            st_uid = uid;
            st_gid = gid;
            st_dev = dev;
        }
    }

    /**
     * Counts a platform whose stat call gave no result.
     */
    public static void reportMissingOrBadImplementation() {
        // Each call adds one to a single named profiler counter, with no detail about the file or
        // the platform.
        Profiler.incrementCounter("StructStat-MissingOrBadImplementation");
    }
}
