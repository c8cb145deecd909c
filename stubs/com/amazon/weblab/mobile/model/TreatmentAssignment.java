// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model;

/** The treatment of a weblab, its allocation version, when it was set and until when it holds. */
public class TreatmentAssignment {
    public final String mWeblab;
    private final String mTreatment;
    private final String mVersion;
    private final long mDateModified;
    private final long mSuggestedExpiration;
    private final boolean mCanTrigger;
    public long mKeepInCacheDateInMillis;
    public boolean mLocked;
    public boolean mAllocationChanged;

    public TreatmentAssignment(String weblab, String treatment, String version, long dateModified,
            long suggestedExpiration, boolean canTrigger, long keepInCacheDateInMillis) {
        mWeblab = weblab;
        mTreatment = treatment;
        mVersion = version;
        mDateModified = dateModified;
        mSuggestedExpiration = suggestedExpiration;
        mCanTrigger = canTrigger;
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public String getVersion() {
        return mVersion;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public long getSuggestedExpiration() {
        return mSuggestedExpiration;
    }

    public boolean canTrigger() {
        return mCanTrigger;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public long getKeepInCacheDateInMillis() {
        return mKeepInCacheDateInMillis;
    }
}
