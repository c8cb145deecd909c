/*
 * Carries a consent flag and two consent strings as an immutable, serializable value whose
 * equality and hash cover all three fields.
 */
package com.amazon.avod.content.urlvending;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <p>
 * Value object that represents various properties of the privacy consent data.
 * <p>
 * This class is immutable.
 */
public class EPrivacyConsentData implements Serializable {
    /**
     * Shared default with the flag off and both strings null. Any other instance with those same
     * values is equal to it.
     */
    public static final EPrivacyConsentData EMPTY = new EPrivacyConsentData(
            false, null, null);

    public final boolean mIsGDPREnabled;
    public final String  mEPrivacyConsentGVL;
    public final String  mEPrivacyConsentAVL;

    public EPrivacyConsentData(final boolean isGDPREnabled,
                               final String ePrivacyConsentGVL,
                               final String ePrivacyConsentAVL) {
        mIsGDPREnabled = isGDPREnabled;
        mEPrivacyConsentGVL = ePrivacyConsentGVL;
        mEPrivacyConsentAVL = ePrivacyConsentAVL;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EPrivacyConsentData)) {
            return false;
        }
        final EPrivacyConsentData that = (EPrivacyConsentData) o;
        // Objects.equal compares null-safely, so two instances with the same flag and null strings
        // are equal.
        return Objects.equal(this.mIsGDPREnabled, that.mIsGDPREnabled)
                && Objects.equal(this.mEPrivacyConsentGVL, that.mEPrivacyConsentGVL)
                && Objects.equal(this.mEPrivacyConsentAVL, that.mEPrivacyConsentAVL);
    }

    @Override
    public int hashCode() {
        // Hashes the boxed flag and both strings together, the same fields equals compares, so
        // equal instances hash alike.
        return Arrays.hashCode(new Object[] {
                mIsGDPREnabled, mEPrivacyConsentGVL, mEPrivacyConsentAVL
        });
    }

    @Override
    public String toString() {
        // A null string prints as 'null' inside the quotes.
        return String.format("EPrivacyConsentData(enabled=%s, GVL='%s',AVL='%s')",
                                    mIsGDPREnabled, mEPrivacyConsentGVL, mEPrivacyConsentAVL);
    }
}
