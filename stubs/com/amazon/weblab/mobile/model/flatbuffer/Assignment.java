// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model.flatbuffer;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Flatbuffer table of one treatment: 0 weblab name, 1 treatment, 2 version, 3 keep-in-cache date,
 * 5 can trigger, 6 valid, 7 locked.
 */
public final class Assignment extends Table {
    public Assignment init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public String name() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String treatment() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String version() {
        final int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public long keepInCacheDateInMillis() {
        final int o = __offset(10);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public boolean canTrigger() {
        final int o = __offset(14);
        return o != 0 && bb.get(o + bb_pos) != 0;
    }

    public boolean isLocked() {
        final int o = __offset(18);
        return o != 0 && bb.get(o + bb_pos) != 0;
    }
}
