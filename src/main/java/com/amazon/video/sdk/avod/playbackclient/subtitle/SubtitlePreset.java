/*
 * Describes a subtitle style held in final fields: font, edge, text color, opacity and size
 * multiplier, background and window color and opacity, caption transition, icon URL and
 * placeholder drawable. Each nested enum carries a map from a string key to each of its constants,
 * checked when the enum class loads. The constructor rejects a missing name, null enums and
 * out-of-range numbers with exceptions, while the Builder's numeric setters quietly drop
 * out-of-range values. build() passes the Builder's public fields to the constructor, and the
 * static block uses it to create DEFAULT and three system presets.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import android.graphics.Color;

import com.amazon.avod.util.Preconditions2;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.net.URL;

public class SubtitlePreset {
    public enum Edge {
        NONE,
        RAISED,
        DEPRESSED,
        UNIFORM,
        DROP_SHADOW;

        /**
         * Keys do not always match constant names: "no" selects NONE and "shadow" selects
         * DROP_SHADOW. Guava's builder throws at build() if a key is repeated.
         */
        public static final ImmutableMap<String, Edge> EDGES = new ImmutableMap.Builder<String, Edge>()
                .put("no", NONE)
                .put("raised", RAISED)
                .put("depressed", DEPRESSED)
                .put("uniform", UNIFORM)
                .put("shadow", DROP_SHADOW)
                .build();

        static {
            // Runs during Edge's class initialization, after the constants and EDGES are assigned,
            // because static initializers run in source order; an exception thrown here surfaces
            // as an ExceptionInInitializerError when Edge is first used.
            Preconditions2.checkFullValueMapping(Edge.class, EDGES);
        }
    }

    public enum Font {
        UNDEFINED,
        MONOSPACE_SERIF,
        PROPORTIONAL_SERIF,
        MONOSPACE_SANS_SERIF,
        PROPORTIONAL_SANS_SERIF,
        CASUAL,
        CURSIVE,
        SMALL_CAPITALS;

        /**
         * "default" maps to UNDEFINED; the other keys are camel-case forms of the constant names,
         * e.g. "monospaceSansSerif" to MONOSPACE_SANS_SERIF.
         */
        public static final ImmutableMap<String, Font> FONTS = new ImmutableMap.Builder<String, Font>()
                .put("default", UNDEFINED)
                .put("monospaceSerif", MONOSPACE_SERIF)
                .put("proportionalSerif", PROPORTIONAL_SERIF)
                .put("monospaceSansSerif", MONOSPACE_SANS_SERIF)
                .put("proportionalSansSerif", PROPORTIONAL_SANS_SERIF)
                .put("casual", CASUAL)
                .put("cursive", CURSIVE)
                .put("smallCapitals", SMALL_CAPITALS)
                .build();

        static {
            Preconditions2.checkFullValueMapping(Font.class, FONTS);
        }
    }

    public enum Transition {
        NONE,
        POP_ON,
        ROLL_UP,
        PAINT_ON;

        /**
         * Keys are camel-case forms of the constant names, e.g. "rollUp" to ROLL_UP;
         * ImmutableMap.of throws if a key is repeated.
         */
        public static final ImmutableMap<String, Transition> TRANSITIONS =
                ImmutableMap.of(
                        "none", NONE,
                        "popOn", POP_ON,
                        "rollUp", ROLL_UP,
                        "paintOn", PAINT_ON
                );

        static {
            Preconditions2.checkFullValueMapping(Transition.class, TRANSITIONS);
        }
    }

    /**
     * Non-empty, enforced by the constructor, and used as the prefix of
     * getNormalizedIconFilename().
     */
    public final String mPresetName;
    public final Transition mTransition;
    public final Font mTextFont;
    public final Edge mTextEdge;
    /**
     * Packed Android ARGB int, like the Color constants used below; no color field is validated by
     * the constructor.
     */
    public final int mTextColor;
    /**
     * Within [0, 1] inclusive, as are mBackgroundOpacity and mWindowOpacity, enforced by the
     * constructor.
     */
    public final float mTextOpacity;
    /**
     * Strictly greater than zero, per the constructor check; the built-in presets all use 1.0.
     */
    public final float mTextSize;
    public final int mBackgroundColor;
    public final float mBackgroundOpacity;
    public final int mWindowColor;
    public final float mWindowOpacity;
    public final boolean mCustomized;
    /**
     * May be null, and is null in all four built-in presets; getNormalizedIconFilename() needs it
     * non-null.
     */
    public final URL mIconUrl;
    /**
     * Android drawable resource id; the Builder defaults it to
     * subtitle_preset_placeholder_default.
     */
    public final int mPlaceholderResId;

    /**
     * Checks run in body order rather than parameter order: name, then font, edge and transition,
     * then the three opacities and the size, so the first failing check decides the exception and
     * message. Colors, mCustomized, iconUrl and the resource id are stored unchecked.
     */
    public SubtitlePreset(final String presetName, final Transition transition, final Font textFont, final Edge textEdge,
                          final int textColor, final float textOpacity, final float textSize, final int backgroundColor,
                          final float backgroundOpacity, final int windowColor, final float windowOpacity,
                          final boolean customized, final URL iconUrl, final int placeholderResId) {
        // A null or empty name throws IllegalArgumentException, while a null enum below throws
        // NullPointerException from checkNotNull.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(presetName), "Preset Name cannot be null or empty");
        mPresetName = presetName;

        Preconditions.checkNotNull(textFont, "Preset Font cannot be null");
        mTextFont = textFont;

        Preconditions.checkNotNull(textEdge, "Preset Edge cannot be null");
        mTextEdge = textEdge;

        Preconditions.checkNotNull(transition, "Preset Transition cannot be null");
        mTransition = transition;

        // Both ends are inclusive, so 0.0 and 1.0 pass; NaN fails because every comparison with
        // NaN is false, so Float.NaN throws IllegalArgumentException just as 1.5f does.
        Preconditions.checkArgument(
                (textOpacity >= 0.0f) && (textOpacity <= 1.0f), "Text Opacity is not between 0 and 1");
        Preconditions.checkArgument(
                (backgroundOpacity >= 0.0f) && (backgroundOpacity <= 1.0f), "Background Opacity is not between 0 and 1");
        Preconditions.checkArgument(
                (windowOpacity >= 0.0f) && (windowOpacity <= 1.0f), "Window Opacity is not between 0 and 1");
        // Zero, negatives and NaN throw here; positive infinity passes.
        Preconditions.checkArgument(
                (textSize > 0.0f),
                "Text size is a multiplier, and must be positive");

        mTextColor = textColor;
        mTextOpacity = textOpacity;
        mTextSize = textSize;

        mBackgroundColor = backgroundColor;
        mBackgroundOpacity = backgroundOpacity;

        mWindowColor = windowColor;
        mWindowOpacity = windowOpacity;

        mCustomized = customized;
        mIconUrl = iconUrl;
        mPlaceholderResId = placeholderResId;
    }

    /**
     * Getters cover the colors, opacities, size and placeholder id; the name, enums, mCustomized
     * and mIconUrl are read through the public final fields.
     */
    public int getTextColor() {
        return mTextColor;
    }

    public float getTextOpacity() {
        return mTextOpacity;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public float getBackgroundOpacity() {
        return mBackgroundOpacity;
    }

    public int getWindowColor() {
        return mWindowColor;
    }

    public float getWindowOpacity() {
        return mWindowOpacity;
    }

    /**
     * Builds the icon file name in the format of <presetName>_icon.<extension>, taking the extension from the icon url
     * @return The normalized icon file name
     */
    public String getNormalizedIconFilename() {
        // Requires a non-null mIconUrl; the built-in presets leave it null, so calling this on
        // them throws NullPointerException at toString().
        final String urlString = mIconUrl.toString();
        // Takes everything after the last '.' in the whole URL string, e.g. a URL ending in
        // "icons/star.png" gives "png". With no '.' at all, lastIndexOf returns -1, the start
        // index becomes 0 and the entire URL string becomes the extension.
        final String fileNameExtension = urlString.substring(urlString.lastIndexOf('.') + 1);
        // Preset "preset1" with extension "png" yields "preset1_icon.png".
        return String.format("%s_%s.%s", mPresetName, "icon", fileNameExtension);
    }

    public int getPlaceholderResId() {
        return mPlaceholderResId;
    }

    @Override
    public String toString() {
        // Guava renders this as SubtitlePreset{mPresetName=..., ...} in the order fields are added
        // here, which differs from declaration order; a null mIconUrl prints as mIconUrl=null.
        final MoreObjects.ToStringHelper objectToStringHelper = MoreObjects.toStringHelper(this);
        objectToStringHelper.add("mPresetName", mPresetName);
        objectToStringHelper.add("mTextColor", mTextColor);
        objectToStringHelper.add("mTextOpacity", mTextOpacity);
        objectToStringHelper.add("mTextSize", mTextSize);
        objectToStringHelper.add("mTextFont", mTextFont);
        objectToStringHelper.add("mTextEdge", mTextEdge);
        objectToStringHelper.add("mBackgroundColor", mBackgroundColor);
        objectToStringHelper.add("mBackgroundOpacity", mBackgroundOpacity);
        objectToStringHelper.add("mTransition", mTransition);
        objectToStringHelper.add("mWindowColor", mWindowColor);
        objectToStringHelper.add("mWindowOpacity", mWindowOpacity);
        objectToStringHelper.add("mCustomized", mCustomized);
        objectToStringHelper.add("mIconUrl", mIconUrl);
        objectToStringHelper.add("mPlaceholderResId", mPlaceholderResId);
        return objectToStringHelper.toString();
    }

    /**
     * Mutable holder whose public fields start at the same style values DEFAULT ends up with,
     * apart from the name. Fields without setters (colors, font, edge, transition, mCustomized,
     * mIconUrl, mPlaceholderResId) are assigned directly, as the static block does.
     */
    public static class Builder {

        /**
         * Starts null, so calling build() without setPresetName throws IllegalArgumentException
         * from the constructor.
         */
        public String mPresetName;
        public int mTextColor = Color.WHITE;
        public float mTextOpacity = 1.0F;
        public float mTextSize = 1.0F;
        public Font mTextFont = Font.PROPORTIONAL_SERIF;
        public Edge mTextEdge = Edge.NONE;
        public int mBackgroundColor = Color.GRAY;
        public float mBackgroundOpacity = 0.5F;
        public Transition mTransition = Transition.POP_ON;
        public int mWindowColor = Color.GRAY;
        public float mWindowOpacity = 0.0F;
        public boolean mCustomized = false;
        public URL mIconUrl = null;
        /**
         * Applies to every built-in preset, since none of them assigns this field.
         */
        public int mPlaceholderResId = R.drawable.subtitle_preset_placeholder_default;

        /**
         * Private, so instances come only from newBuilder().
         */
        private Builder() {}

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Unlike the numeric setters, an invalid name throws here instead of being ignored.
         */
        public Builder setPresetName(final String presetName) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(presetName), "Preset Name cannot be null or empty");
            mPresetName = presetName;
            return this;
        }

        /**
         * An out-of-range value is dropped without error and the previous value kept, e.g.
         * setTextOpacity(1.5f) leaves 1.0. NaN is dropped too because both comparisons are false,
         * whereas the constructor would throw for the same input.
         */
        public Builder setTextOpacity(final float textOpacity) {
            if ((textOpacity >= 0.0f) && (textOpacity <= 1.0f)) {
                mTextOpacity = textOpacity;
            }
            return this;
        }

        /**
         * Zero, negatives and NaN leave mTextSize unchanged rather than failing.
         */
        public Builder setTextSize(final float textSize) {
            if (textSize > 0.0f) {
                mTextSize = textSize;
            }
            return this;
        }

        /**
         * Same inclusive [0, 1] filter as setTextOpacity; out-of-range input keeps the previous
         * value.
         */
        public Builder setBackgroundOpacity(final float backgroundOpacity) {
            if ((backgroundOpacity >= 0.0f) && (backgroundOpacity <= 1.0f)) {
                mBackgroundOpacity = backgroundOpacity;
            }
            return this;
        }

        /**
         * Same inclusive [0, 1] filter; with the 0.0 default, a rejected value leaves the window
         * opacity at 0.
         */
        public Builder setWindowOpacity(final float windowOpacity) {
            if ((windowOpacity >=  0.0f) && (windowOpacity <= 1.0f)) {
                mWindowOpacity = windowOpacity;
            }
            return this;
        }

        /**
         * Arguments follow the constructor's parameter order, which differs from the field order
         * here (transition comes second). Keep both in step: swapping mBackgroundColor and
         * mWindowColor, both int, would still compile.
         */
        public SubtitlePreset build() {
            return new SubtitlePreset(
                    mPresetName,
                    mTransition,
                    mTextFont,
                    mTextEdge,
                    mTextColor,
                    mTextOpacity,
                    mTextSize,
                    mBackgroundColor,
                    mBackgroundOpacity,
                    mWindowColor,
                    mWindowOpacity,
                    mCustomized,
                    mIconUrl,
                    mPlaceholderResId);
        }
    }

    /**
     * These blank finals are assigned exactly once, in the static block below.
     */
    public static final SubtitlePreset DEFAULT;

    public static final SubtitlePreset SYSTEM_PRESET_1;

    public static final SubtitlePreset SYSTEM_PRESET_2;

    public static final SubtitlePreset SYSTEM_PRESET_3;

    static {
        // Each preset sets every style field explicitly, even where it equals the Builder default,
        // so changing a Builder default leaves these presets as they are. mPlaceholderResId is the
        // exception, since none of them sets it.
        final Builder defaultBuilder = Builder
                .newBuilder()
                .setPresetName("default");
        defaultBuilder.mTransition = Transition.POP_ON;
        defaultBuilder.mTextFont = Font.PROPORTIONAL_SERIF;
        defaultBuilder.mTextEdge = Edge.NONE;
        defaultBuilder.mTextColor = Color.WHITE;
        // These values are in range, so the guarded setters accept them; an out-of-range value
        // here would be silently ignored rather than fail class loading.
        defaultBuilder
                .setTextOpacity(1.0f)
                .setTextSize(1.0f);
        defaultBuilder.mBackgroundColor = Color.GRAY;
        defaultBuilder.setBackgroundOpacity(0.5f);
        defaultBuilder.mWindowColor = Color.GRAY;
        defaultBuilder.setWindowOpacity(0.0f);
        defaultBuilder.mCustomized = false;
        defaultBuilder.mIconUrl = null;
        // DEFAULT: white text on a gray background at opacity 0.5, with a gray window at opacity
        // 0.
        DEFAULT = defaultBuilder.build();

        final Builder preset1Builder = Builder
                .newBuilder()
                .setPresetName("preset1");
        preset1Builder.mTransition = Transition.POP_ON;
        preset1Builder.mTextFont = Font.PROPORTIONAL_SERIF;
        preset1Builder.mTextEdge = Edge.NONE;
        preset1Builder.mTextColor = Color.WHITE;
        preset1Builder
                .setTextOpacity(1.0f)
                .setTextSize(1.0f);
        // preset1 differs from DEFAULT only in a dark gray background at opacity 1.0 and a dark
        // gray window color.
        preset1Builder.mBackgroundColor = Color.DKGRAY;
        preset1Builder.setBackgroundOpacity(1.0f);
        preset1Builder.mWindowColor = Color.DKGRAY;
        preset1Builder.setWindowOpacity(0.0f);
        preset1Builder.mCustomized = false;
        preset1Builder.mIconUrl = null;
        SYSTEM_PRESET_1 = preset1Builder.build();

        final Builder preset2Builder = Builder
                .newBuilder()
                .setPresetName("preset2");
        preset2Builder.mTransition = Transition.POP_ON;
        preset2Builder.mTextFont = Font.PROPORTIONAL_SERIF;
        preset2Builder.mTextEdge = Edge.NONE;
        // preset2: yellow text on a black background at opacity 1.0, with a black window at
        // opacity 0.
        preset2Builder.mTextColor = Color.YELLOW;
        preset2Builder
                .setTextOpacity(1.0f)
                .setTextSize(1.0f);
        preset2Builder.mBackgroundColor = Color.BLACK;
        preset2Builder.setBackgroundOpacity(1.0f);
        preset2Builder.mWindowColor = Color.BLACK;
        preset2Builder.setWindowOpacity(0.0f);
        preset2Builder.mCustomized = false;
        preset2Builder.mIconUrl = null;
        SYSTEM_PRESET_2 = preset2Builder.build();

        final Builder preset3Builder = Builder
                .newBuilder()
                .setPresetName("preset3");
        preset3Builder.mTransition = Transition.POP_ON;
        preset3Builder.mTextFont = Font.PROPORTIONAL_SERIF;
        preset3Builder.mTextEdge = Edge.NONE;
        preset3Builder.mTextColor = Color.BLACK;
        preset3Builder
                .setTextOpacity(1.0f)
                .setTextSize(1.0f);
        // Black text on a fully opaque white background.
        preset3Builder.mBackgroundColor = Color.WHITE;
        preset3Builder.setBackgroundOpacity(1.0f);
        preset3Builder.mWindowColor = Color.WHITE;
        preset3Builder.setWindowOpacity(0.0f);
        preset3Builder.mCustomized = false;
        preset3Builder.mIconUrl = null;
        // If any build() in this block threw, SubtitlePreset would fail to initialize with
        // ExceptionInInitializerError. All four names here are non-empty and all numbers in range,
        // so the constructor checks pass.
        SYSTEM_PRESET_3 = preset3Builder.build();
    }
}
