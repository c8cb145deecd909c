package com.amazon.avod.playbackclient.live;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

public class LiveLanguageTransformer {
    public static final String DFXP = SubtitleFormat.DFXP.name();
    public final LiveLanguageConfig mLiveLanguageConfig;

    public LiveLanguageTransformer() {
        LiveLanguageConfig liveLanguageConfig = LiveLanguageConfig.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(liveLanguageConfig, "liveLanguageConfig");
        this.mLiveLanguageConfig = liveLanguageConfig;
    }

    /**
     * Returns the lowercased language code for a manifest code, or null when the mapping has no
     * entry.
     */
    public String transformManifestCodeToLanguageCode(@Nonnull String str) {
        Preconditions.checkNotNull(str, "manifestCode");
        Map languageCodeMapping = this.mLiveLanguageConfig.getLanguageCodeMapping();
        // Only the lowercased code is looked up, so only lowercase keys in the mapping can match.
        // Locale.US keeps the result independent of the device locale.
        String languageCode = (String) languageCodeMapping.get(str.toLowerCase(Locale.US));
        return languageCode == null ? null : languageCode.toLowerCase(Locale.US);
    }
}
