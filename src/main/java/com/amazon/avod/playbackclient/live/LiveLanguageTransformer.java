/*
 * Turns live-stream manifest language codes into lowercase language codes and into Subtitle
 * objects. Every lookup first lowercases the manifest code with Locale.US, so only lowercase map
 * keys can ever match. The transformer reads its mapping from the shared LiveLanguageConfig
 * singleton, while ToSubtitle works only from the two maps its caller passes in.
 */
package com.amazon.avod.playbackclient.live;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.google.common.base.Function;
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
     * Returns null when the code has no entry; for example "ENG" is looked up as "eng", and a
     * mapped value "EN" comes back as "en".
     */
    public String transformManifestCodeToLanguageCode(@Nonnull String manifestCode) {
        Preconditions.checkNotNull(manifestCode, "manifestCode");
        Map languageCodeMapping = this.mLiveLanguageConfig.getLanguageCodeMapping();
        String languageCode = (String) languageCodeMapping.get(manifestCode.toLowerCase(Locale.US));
        return languageCode == null ? null : languageCode.toLowerCase(Locale.US);
    }

    /**
     * Guava Function that turns a manifest code into a DFXP dialog subtitle, returning null for a
     * null input or for a code missing from either map.
     */
    public static final class ToSubtitle implements Function {
        public final Map mManifestToDisplayMap;
        public final Map mManifestToLanguageCodeMap;

        /**
         * The transformer argument is not stored; only the two map references are kept.
         */
        public ToSubtitle(LiveLanguageTransformer transformer, Map manifestToLanguageCodeMap, Map manifestToDisplayMap) {
            this.mManifestToLanguageCodeMap = manifestToLanguageCodeMap;
            this.mManifestToDisplayMap = manifestToDisplayMap;
        }

        @Override
        public Object apply(Object obj) {
            String manifestCode = (String) obj;
            Subtitle subtitle = null;
            if (manifestCode != null) {
                String lowerCaseCode = manifestCode.toLowerCase(Locale.US);
                String languageCode = (String) this.mManifestToLanguageCodeMap.get(lowerCaseCode);
                String displayName = (String) this.mManifestToDisplayMap.get(lowerCaseCode);
                // Both a language code and a display name are required, so a code present in only
                // one of the maps yields null rather than a partial subtitle.
                if (!(languageCode == null || displayName == null)) {
                    subtitle = new Subtitle(displayName, languageCode.toLowerCase(Locale.US), "", SubtitleType.SUBTITLE.name(), SubtitleSubtype.DIALOG.name(), LiveLanguageTransformer.DFXP, null, false);
                }
            }
            return subtitle;
        }
    }
}
