// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model.flatbuffer;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Flatbuffer root: 0 app version, 1 session id, 2 marketplace id, 3 treatments. */
public final class Assignments extends Table {
    public static Assignments getRootAsAssignments(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        final Assignments root = new Assignments();
        root.__reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return root;
    }

    public String applicationVersion() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String sessionId() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String marketplaceId() {
        final int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int treatmentsLength() {
        final int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

    public Assignment treatments(int j) {
        final int o = __offset(10);
        return o != 0 ? new Assignment().init(__indirect(__vector(o) + j * 4), bb) : null;
    }
}
