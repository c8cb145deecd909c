package com.amazon.avod.playbackclient.live;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.Function;

import java.util.Locale;
import java.util.Map;

/**
 * Maps a manifest language code to a DFXP dialog subtitle. A null input, or a code missing from
 * either map, yields null.
 */
public final class LiveLanguageTransformer$1ToSubtitle implements Function {
    public final Map val$manifestToDisplayMap;
    public final Map val$manifestToLanguageCodeMap;

    /**
     * The first map supplies language codes and the second supplies display names, so swapping the
     * arguments swaps the fields. The transformer argument is not kept.
     */
    public LiveLanguageTransformer$1ToSubtitle(LiveLanguageTransformer transformer, Map map, Map map2) {
        this.val$manifestToLanguageCodeMap = map;
        this.val$manifestToDisplayMap = map2;
    }

    @Override
    public Object apply(Object obj) {
        String str = (String) obj;
        Subtitle subtitle = null;
        if (str != null) {
            String lowerCase = str.toLowerCase(Locale.US);
            String languageCode = (String) this.val$manifestToLanguageCodeMap.get(lowerCase);
            String displayName = (String) this.val$manifestToDisplayMap.get(lowerCase);
            if (!(languageCode == null || displayName == null)) {
                subtitle = new Subtitle(displayName, languageCode.toLowerCase(Locale.US), "", SubtitleType.SUBTITLE.name(), SubtitleSubtype.DIALOG.name(), LiveLanguageTransformer.DFXP, null, false);
            }
        }
        return subtitle;
    }
}
