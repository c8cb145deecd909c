package com.amazon.avod.perf;

import java.util.Locale;

/**
 * Identifies a trace by its name, its name arguments and the thread that created it.
 */
public final class TraceKey {
    public final long mThreadId;
    
    public final String mName;
    public final Object[] mNameArgs;
    public final String mThreadName;
    
    /**
     * The thread id and name are read once, here. The key keeps naming the creating thread even if
     * it is used elsewhere later.
     */
    public TraceKey(final Thread thread, final String name, final Object... nameArgs) {
        final long threadId = thread.getId();
        final String threadName = thread.getName();
        mName = name;
        mNameArgs = nameArgs;
        mThreadId = threadId;
        mThreadName = threadName;
    }

    @Override
    public String toString() {
        // The name arguments are not part of this string.
        return String.format(Locale.US, "%s[name=%s, thread=%s %s]", TraceKey.class.getSimpleName(), mName, mThreadId, mThreadName);
    }
}
