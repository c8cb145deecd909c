package com.amazon.avod.qahooks;

import android.content.Context;

/**
 * QA test feature for the Android profiler.
 */
public class QAProfilerFeature implements QATestFeature {

    public final Context mContext;

    /**
     * Keeps the given context as is, with no null check.
     */
    public QAProfilerFeature(final Context context) {
        mContext = context;
    }

}
