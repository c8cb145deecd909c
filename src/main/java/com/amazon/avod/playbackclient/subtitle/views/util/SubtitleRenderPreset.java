package com.amazon.avod.playbackclient.subtitle.views.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Encapsulates all the subtitle specific rendering preset.
 */
public class SubtitleRenderPreset {
    public final String mPresetName;

    public final Typeface mTextType;
    public final TransformationMethod mTextTransformationMethod;
    public final EdgeRenderer.EdgeType mTextEdgeType;
    public final float mTextFontScale;
    public final int mTextArgbColor;
    public final int mBackgroundArgbColor;
    public final int mWindowArgbColor;

    /**
     * Instantiates a new Subtitle render preset.
     * Note: the drawable is not used.
     */
    public SubtitleRenderPreset(final String presetName,
            final Drawable windowDrawable,
            final Typeface textType,
            final TransformationMethod transformationMethod,
            final EdgeRenderer.EdgeType edgeType,
            final float textFontScale,
            final int textArgbColor,
            final int backgroundArgbColor,
            final int windowArgbColor) {
        // Every reference argument except the drawable is required, and a null throws
        // NullPointerException with the argument name as its message.
        mPresetName = Preconditions.checkNotNull(presetName, "presetName");
        mTextType = Preconditions.checkNotNull(textType, "Typeface");
        mTextTransformationMethod = Preconditions.checkNotNull(transformationMethod, "TransformationMethod");
        mTextEdgeType = Preconditions.checkNotNull(edgeType, "EdgeType");
        // Text size is multiplied by this value: 1.5 gives 150% and 0 would hide the text. Zero,
        // negatives and NaN all fail the > 0f test and throw IllegalArgumentException.
        Preconditions.checkArgument(textFontScale > 0f, "Font scale is a multiplier and must be positive");
        mTextFontScale = textFontScale;
        // The colors are packed ARGB ints and are not range-checked, since every int is a valid
        // color. For example, 0x80000000 is half-transparent black.
        mTextArgbColor = textArgbColor;
        mBackgroundArgbColor = backgroundArgbColor;
        mWindowArgbColor = windowArgbColor;
    }

    /**
     * The font scale multiplier to apply to the default text size of the view displaying
     * subtitle text.
     */
    public float getTextFontScale() {
        return mTextFontScale;
    }

    /**
     * The background color to apply behind each subtitle element.
     */
    public int getBackgroundArgbColor() {
        return mBackgroundArgbColor;
    }

    /**
     * The text color to apply to the text displaying subtitle.
     */
    public int getTextArgbColor() {
        return mTextArgbColor;
    }

    /**
     * The window color to apply around each subtitle element.
     */
    public int getWindowArgbColor() {
        return mWindowArgbColor;
    }

    @Override
    public String toString() {
        // Only the preset name goes into the string; typeface, colors and scale are left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());

        helper.add("mPresetName", mPresetName);

        return helper.toString();
    }

}
