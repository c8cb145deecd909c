/*
 * Builds a fixed lookup from subtitle preset edge styles to edge-renderer edge types when the
 * class loads, and bundles the objects needed to render presets: a Context for resources, an icon
 * retriever and the typeface factory. The constructor creates its own PresetIconRetriever but
 * takes the typeface factory from TypefaceFactory.SingletonHolder, so every instance of this class
 * shares one typeface cache. PresetIconRetriever's getPlaceholder logs the preset name and loads
 * that preset's placeholder drawable from the given context.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

public class SubtitleRenderPresetsAivFactory {

    public static final ImmutableMap<SubtitlePreset.Edge, EdgeRenderer.EdgeType> EDGE_TYPE_MAP;
    static {
        // ImmutableMap.Builder throws IllegalArgumentException from build() if a key is put twice,
        // so each Edge constant may appear at most once below.
        final ImmutableMap.Builder<SubtitlePreset.Edge, EdgeRenderer.EdgeType> builder = new ImmutableMap.Builder<>();
        builder.put(SubtitlePreset.Edge.NONE, EdgeRenderer.EdgeType.NONE);
        builder.put(SubtitlePreset.Edge.RAISED, EdgeRenderer.EdgeType.RAISED);
        builder.put(SubtitlePreset.Edge.DEPRESSED, EdgeRenderer.EdgeType.DEPRESSED);
        builder.put(SubtitlePreset.Edge.UNIFORM, EdgeRenderer.EdgeType.UNIFORM);
        // DROP_SHADOW is the one edge that maps to a differently named type, the right-hand drop
        // shadow, rather than a same-named constant.
        builder.put(SubtitlePreset.Edge.DROP_SHADOW, EdgeRenderer.EdgeType.RIGHT_DROP_SHADOW);
        final ImmutableMap<SubtitlePreset.Edge, EdgeRenderer.EdgeType> map = builder.build();
        // The finished map is passed with the Edge enum class to
        // Preconditions2.checkFullKeyMapping before it is published in EDGE_TYPE_MAP.
        Preconditions2.checkFullKeyMapping(SubtitlePreset.Edge.class, map);
        EDGE_TYPE_MAP = map;
    }

    /** The {@link Context} to use when retrieving resources. */
    public final Context mContext;

    public final PresetIconRetriever mIconRetriever;
    public final TypefaceFactory mTypefaceFactory;

    public SubtitleRenderPresetsAivFactory(final Context context) {
        final PresetIconRetriever iconRetriever = new PresetIconRetriever();
        final TypefaceFactory typefaceFactory = TypefaceFactory.SingletonHolder.INSTANCE;
        // checkNotNull throws NullPointerException with the message "Context" when context is
        // null, so construction fails before any field is assigned.
        mContext = Preconditions.checkNotNull(context, "Context");
        mIconRetriever = Preconditions.checkNotNull(iconRetriever, "PresetIconRetriever");
        mTypefaceFactory = Preconditions.checkNotNull(typefaceFactory, "TypefaceFactory");
    }

    public static class PresetIconRetriever {
        public final StorageHelper mStorageHelper;
        public final SubtitleConfig mSubtitleConfig;

        public PresetIconRetriever() {
            mStorageHelper = StorageHelper.Holder.sInstance;
            mSubtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
        }

        /**
         * Logs that the preset icon could not be retrieved and returns the preset's placeholder.
         *
         * @param context the context used to obtain resources
         * @param preset the preset to display
         * @return the placeholder {@link Drawable} for the given preset
         */
        public final Drawable getPlaceholder(final Context context, final SubtitlePreset preset) {
            DLog.logf("Could not retrieve subtitle preset icon for preset %s, using placeholder", preset.mPresetName);
            // Resources.getDrawable throws Resources.NotFoundException if the preset's placeholder
            // resource id does not exist.
            return context.getResources().getDrawable(preset.getPlaceholderResId());
        }
    }
}
