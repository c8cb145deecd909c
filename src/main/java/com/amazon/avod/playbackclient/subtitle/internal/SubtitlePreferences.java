/*
 * Mutable holder for a user's subtitle settings: on/off, language, type, preset source and number,
 * and font scale. Font scale changes go through a SubtitleTextSizeRationalizer owned by each
 * instance, while the other fields are set directly. Equality, hashing and the string form cover
 * enabled, language code, preset source and number, font scale and type, but not the
 * settings-enabled flag.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;

/** User subtitle preferences */
public class SubtitlePreferences {

    /**
     * Not set by the constructor, so it starts as false while mSettingsEnabled starts as true.
     */
    public boolean mEnabled;
    public boolean mSettingsEnabled;
    public String mLanguageCode;
    public SubtitlePresetSource mPresetSource;
    public int mPresetNumber;
    public int mFontScaleInPercent;
    public SubtitleType mType;

    public final SubtitleTextSizeRationalizer mTextSizeRationalizer;

    /** A set of preference for user to customize their subtitle */
    public SubtitlePreferences() {
        mTextSizeRationalizer = new SubtitleTextSizeRationalizer();
        mSettingsEnabled = true;
        mLanguageCode = null;
        mType = null;
        // Starts at 100 percent directly, without passing through the rationalizer that
        // setFontScaleInPercent uses.
        mFontScaleInPercent = 100;
        mPresetSource = SubtitlePresetSource.AIV_SERVICE;
        mPresetNumber = 0;
        Preconditions.checkNotNull(mTextSizeRationalizer, "textSizeRationalizer");
    }

    public void setFontScaleInPercent(final int fontScaleInPercent) {
        // Stores whatever the rationalizer returns rather than the raw argument, so
        // getFontScaleInPercent may differ from the value passed in.
        mFontScaleInPercent = mTextSizeRationalizer.rationalize(fontScaleInPercent);
    }

    public void setPresetNumber(final int presetNumber) {

        mPresetNumber = presetNumber;
    }

    public String getLanguageCode() {
        // Lowercases with Locale.US so the result does not depend on the device locale, for
        // example the Turkish dotless i; a null code stays null.
        return mLanguageCode != null ? mLanguageCode.toLowerCase(Locale.US) : null;
    }

    public int getPresetNumber() {

        return mPresetNumber;
    }

    public int getFontScaleInPercent() {
        return mFontScaleInPercent;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubtitlePreferences)) {
            return false;
        }

        final SubtitlePreferences that = (SubtitlePreferences) obj;
        // Compares mLanguageCode as stored, not lowercased, so preferences holding "EN" and "en"
        // are not equal here even though getLanguageCode returns "en" for both.
        return Objects.equal(this.mEnabled, that.mEnabled) &&
                Objects.equal(this.mLanguageCode, that.mLanguageCode) &&
                Objects.equal(this.mPresetSource, that.mPresetSource) &&
                Objects.equal(this.mPresetNumber, that.mPresetNumber) &&
                Objects.equal(this.mFontScaleInPercent, that.mFontScaleInPercent) &&
                Objects.equal(this.mType, that.mType);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mEnabled, mLanguageCode, mPresetSource,
                mPresetNumber, mFontScaleInPercent, mType});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("enabled", mEnabled);
        toStringHelper.add("languageCode", mLanguageCode);
        toStringHelper.add("presetSource", mPresetSource);
        toStringHelper.add("presetNumber", mPresetNumber);
        toStringHelper.add("fontScaleInPercent", mFontScaleInPercent);
        toStringHelper.add("type",mType);
        return toStringHelper.toString();
    }

}
