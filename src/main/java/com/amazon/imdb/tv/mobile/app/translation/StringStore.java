/*
 * Keeps one static map from string id to translated text, shared by every caller. saveTranslations
 * fills the map from a list of two-key maps, and getAllStringIds lists each id declared in
 * IMDbTVStrings. Entries are only added or replaced, never removed.
 */
package com.amazon.imdb.tv.mobile.app.translation;

import com.amazon.imdb.tv.logging.PIIAwareLoggerKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;

import org.slf4j.Logger;

/**
 * Singleton class to hold Localization strings key-value pairs map
 */
public final class StringStore {

    public static final StringStore INSTANCE = new StringStore();

    public static final Lazy logger$delegate = PIIAwareLoggerKt.piiAwareLogger(INSTANCE);
    public static Map<String, String> stringIdToStringTranslationMap = new HashMap<>();
    public static String STRING_ID = "stringId";
    public static String STRING_TRANSLATION = "stringTranslation";

    private StringStore() { }

    public static Logger getLogger() {
        return (Logger) logger$delegate.getValue();
    }

    /**
     * Returns one id per IMDbTVStrings constant, in declaration order. A constant added to the
     * enum appears here with no change to this method.
     */
    public final List<String> getAllStringIds() {
        IMDbTVStrings[] values = IMDbTVStrings.values();
        List<String> ids = new ArrayList<>(values.length);

        for(IMDbTVStrings item : values) {
            ids.add(item.id);
        }

        return CollectionsKt.toList(ids);
    }

    public final void saveTranslations(List<? extends Map<String, String>> stringTranslationMap) {
        if (stringTranslationMap != null && !stringTranslationMap.isEmpty()) {
            Iterator<? extends Map<String, String>> iterator = stringTranslationMap.iterator();

            while(iterator.hasNext()) {
                Map<String, String> translation = iterator.next();
                // If an entry lacks the stringId or stringTranslation key, String.valueOf stores
                // the literal text "null". A repeated stringId overwrites the earlier text, so the
                // last one in the list wins.
                stringIdToStringTranslationMap.put(String.valueOf(translation.get(STRING_ID)), String.valueOf(translation.get(STRING_TRANSLATION)));
            }
        } else {
            Logger logger = (Logger)logger$delegate.getValue();
        }

    }
}
