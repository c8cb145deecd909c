// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Model;

/** An integer member of a request body. */
public class IntegerValue implements Value {
    public final int mValue;

    public IntegerValue(int value) {
        mValue = value;
    }

    @Override
    public Object toJsonInternal() {
        return mValue;
    }
}
