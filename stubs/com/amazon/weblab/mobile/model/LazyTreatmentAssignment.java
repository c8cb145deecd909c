// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model;

import com.amazon.weblab.mobile.repository.LazyJSONKeys;
import com.amazon.weblab.mobile.repository.LazyParser;

import org.json.JSONException;

/** A stored treatment whose fields are read from the stored bytes when first asked for. */
public class LazyTreatmentAssignment extends TreatmentAssignment {
    private final LazyParser.Inflator mInflator;

    public LazyTreatmentAssignment(String weblab, LazyParser.Inflator inflator) {
        super(weblab, null, null, 0L, 0L, false, 0L);
        mInflator = inflator;
        try {
            mKeepInCacheDateInMillis = inflator.getLong(weblab, LazyJSONKeys.KEEP_IN_CACHE);
            mLocked = inflator.getBool(weblab, LazyJSONKeys.IS_LOCKED);
        } catch (final JSONException e) {
            throw new IllegalStateException("Stored treatment of " + weblab + " is corrupted", e);
        }
    }

    private String string(byte[] key) {
        try {
            return mInflator.getString(mWeblab, key);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private long number(byte[] key) {
        try {
            return mInflator.getLong(mWeblab, key);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getTreatment() {
        return string(LazyJSONKeys.TREATMENT);
    }

    @Override
    public String getVersion() {
        return string(LazyJSONKeys.VERSION);
    }

    @Override
    public long getDateModified() {
        return number(LazyJSONKeys.DATE_MODIFIED);
    }

    @Override
    public long getSuggestedExpiration() {
        return number(LazyJSONKeys.SUGGESTED_EXPIRATION);
    }

    @Override
    public boolean canTrigger() {
        try {
            return mInflator.getBool(mWeblab, LazyJSONKeys.CAN_TRIGGER);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
