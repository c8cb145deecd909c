package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.TransformationMethod;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.Preconditions2;
import com.amazon.imdb.tv.mobile.app.R;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

/**
 * Factory for creating and caching Typeface objects based on {@link SubtitlePreset.Font}.
 */
public class TypefaceFactory {

    /** Map from a {@link SubtitlePreset.Font} to {@link TypefaceFactory.FontDetails}. */
    public static final ImmutableMap<SubtitlePreset.Font, TypefaceFactory.FontDetails> FONT_TO_DETAILS_MAP;

    /**
     * This class provides details about each font.
     */
    public static class FontDetails {

        /** Name of the font. Used to retrieve a Typeface object. */
        public final int mFontNameId;

        /** Method used to override the display or case of the text. */
        public final TransformationMethod mTransformationMethod;

        /**
         * Fonts built with this constructor display text unchanged.
         */
        public FontDetails(final int fontNameId) {
            this(fontNameId, TransformationMethods.NO_OP);
        }

        public FontDetails(final int fontNameId, final TransformationMethod transformationMethod) {
            mFontNameId = fontNameId;
            mTransformationMethod = transformationMethod;
        }
    }

    static {
        final ImmutableMap.Builder<SubtitlePreset.Font, FontDetails> builder = new ImmutableMap.Builder<>();
        builder.put(SubtitlePreset.Font.UNDEFINED, new FontDetails(R.string.font_default));
        builder.put(SubtitlePreset.Font.MONOSPACE_SERIF, new FontDetails(R.string.font_monospaced_serif));
        builder.put(SubtitlePreset.Font.PROPORTIONAL_SERIF, new FontDetails(R.string.font_proportional_serif));
        builder.put(SubtitlePreset.Font.MONOSPACE_SANS_SERIF, new FontDetails(R.string.font_monospaced_sans_serif));
        builder.put(SubtitlePreset.Font.PROPORTIONAL_SANS_SERIF, new FontDetails(R.string.font_proportional_sans_serif));
        builder.put(SubtitlePreset.Font.CASUAL, new FontDetails(R.string.font_casual));
        builder.put(SubtitlePreset.Font.CURSIVE, new FontDetails(R.string.font_cursive));
        // This is the only font with a case transformation; every other entry uses NO_OP.
        builder.put(SubtitlePreset.Font.SMALL_CAPITALS, new FontDetails(R.string.font_small_capitals, TransformationMethods.ALL_CAPS));
        final ImmutableMap<SubtitlePreset.Font, FontDetails> map = builder.build();
        // Runs before FONT_TO_DETAILS_MAP is assigned, so the field is set only after this check
        // returns.
        Preconditions2.checkFullKeyMapping(SubtitlePreset.Font.class, map);
        FONT_TO_DETAILS_MAP = map;
    }

    /** Map of cached typeface objects from fonts. */
    public final Map<SubtitlePreset.Font, Typeface> mCachedTypefaceMap;

    public TypefaceFactory() {
        // Keyed by the Font enum. A font is added only after it has been resolved once.
        mCachedTypefaceMap = Maps.newEnumMap(SubtitlePreset.Font.class);
    }

    /**
     * Retrieve a {@link Typeface} object from the given Font. The font name is retrieved from the string
     * resources; an empty name yields {@link Typeface#DEFAULT}. An absolute path is loaded with
     * {@link Typeface#createFromFile(String)}, otherwise {@link Typeface#create(String, int)} is used with the
     * name as family. If loading fails, a metric is reported and {@link Typeface#DEFAULT} is used.
     *
     * @param context Context used to obtain {@link String} resources.
     * @param font Font to be parsed.
     * @return {@link Typeface} object of the font.
     */
    public Typeface getTypefaceFromFamily(final Context context, final SubtitlePreset.Font font) {
        // Each font is resolved at most once per instance. Fallbacks are cached too, so a missing
        // font reports its metric only once per instance.
        if (mCachedTypefaceMap.containsKey(font)) {
            return mCachedTypefaceMap.get(font);
        }

        // A null font has no entry here, so it fails on the next line instead of reaching the
        // cache.
        final FontDetails fontDetails = FONT_TO_DETAILS_MAP.get(font);
        final String fontFilePath = context.getResources().getString(fontDetails.mFontNameId);
        Typeface typeface = null;
        // An empty font resource means the platform default; it is cached like any other result.
        if (Strings.isNullOrEmpty(fontFilePath)) {
            typeface = Typeface.DEFAULT;
            mCachedTypefaceMap.put(font, typeface);
            return typeface;
        }

        final File fontFile = new File(fontFilePath);
        try {
            // An absolute path such as "/system/fonts/x.ttf" is loaded from disk. Anything else is
            // treated as a family name. The 0 passed to create is Typeface.NORMAL.
            if (fontFile.isAbsolute()) {
                typeface = Typeface.createFromFile(fontFilePath);
            } else {
                typeface = Typeface.create(fontFilePath, 0);
            }
        } catch (final RuntimeException ex) {
            Profiler.reportCounterMetric(new SimpleCounterMetric("Subtitle-MissingFont",
                    ImmutableList.of("Counter", fontFilePath), 1L));
            typeface = Typeface.DEFAULT;
        }
        mCachedTypefaceMap.put(font, typeface);
        return typeface;
    }

    /**
     * Class initialization creates INSTANCE on first access to the holder, so every caller shares
     * one typeface cache.
     */
    public static class SingletonHolder {
        public static final TypefaceFactory INSTANCE = new TypefaceFactory();

        private SingletonHolder() { /* no constructor */ }
    }
}
