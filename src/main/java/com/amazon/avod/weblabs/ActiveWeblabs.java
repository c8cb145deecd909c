/*
 * Lists the client SDK weblabs as a fixed immutable set and, when the class loads, indexes those
 * same objects by name into an immutable map. The map's static initializer reads the set, so the
 * set must be declared above it. Both keep declaration order when iterated.
 */
package com.amazon.avod.weblabs;

import com.amazon.avod.experiments.MobileWeblab;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

/**
 * This class provides access to the active weblabs in the Android apps.
 */
public class ActiveWeblabs {

    /**
     * Each entry is built once at class load, and any weblab added here is also indexed into
     * CLIENT_SDK_WEBLABS_MAP below.
     */
    public static final ImmutableSet<MobileWeblab> CLIENT_SDK_WEBLABS = ImmutableSet.of(
            new MobileWeblab("ATVANDROID_FIRE_TABLET_PV_WEB_PCON_307260"),
            new MobileWeblab("ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK_239261"),
            new MobileWeblab("ATVANDROID_WEBVIEW_PURCHASING_3_261903"),
            new MobileWeblab("AV_ANDROID_CHARON_SYNC_INTEGRATION_198672"),
            new MobileWeblab("AV_ANDROID_AUTO_DOWNLOADS_CLIENT_INTEGRATION_282567"),
            new MobileWeblab("AV_ANDROID_AUTO_DOWNLOADS_FIRE_TABLET_311482"),
            new MobileWeblab("AV_ANDROID_SHARED_STORAGE_DEPRECATION_314868"),
            new MobileWeblab("ATVANDROID_BADGING_UPDATES_221536"),
            new MobileWeblab("ATVANDROID_DISABLE_LONG_PRESS_229691"),
            new MobileWeblab("AV_PROFILES_1P_FREETIME_252802"),
            new MobileWeblab("ATVANDROID_FIRST_TIME_DOWNLOADER_248439"),
            new MobileWeblab("ATVANDROID_PREVIEW_ROLLS_JP_252486"),
            new MobileWeblab("ATVANDROID_PREVIEW_ROLLS_TRANSFORM_V2_252717"),
            new MobileWeblab("ATVANDROID_PREVIEW_ROLLS_TRAILER_276401"),
            new MobileWeblab("ATVANDROID_NEW_CAROUSELS_V1_273855"),
            new MobileWeblab("ATVANDROID_HOME_PAGE_DATA_AGE_272540"),
            new MobileWeblab("ATVANDROID_SHARESHEET_277337"),
            new MobileWeblab("PV_CANTILEVER_V2_288354"),
            new MobileWeblab("ATVANDROID_MATURITY_RATING_LOGO_LAUNCH_319159"),
            new MobileWeblab("ATVANDROID_ON_NOW_CAROUSEL_326859"),
            new MobileWeblab("PVVE_TOUCH_TRANSACTION_310330"),
            new MobileWeblab("ATVANDROID_STREAMER_TO_SHOPPER_LAUNCH_313010"),
            new MobileWeblab("ATVANDROID_STREAMER_TO_SHOPPER_EXPERIMENT_313033"),
            new MobileWeblab("PV_MU_ANDROID_311452"),
            new MobileWeblab("PV_ANDROID_SECONDSCREEN_318335"),
            new MobileWeblab("ATVANDROID_SEARCH_RESULT_TITLE_PLAY_INGRESS_318471"),
            new MobileWeblab("ATVANDROID_KIDS_PLAYGROUND_320736"),
            new MobileWeblab("ATVANDROID_CAST_DETAIL_CX_LAUNCH_324549"));

    /**
     * Keyed by each weblab's mName and assigned exactly once, in the static block below.
     */
    public static final ImmutableMap<String, MobileWeblab> CLIENT_SDK_WEBLABS_MAP;
    static {
        // Index the weblabs by name; duplicate names are rejected
        Iterator<MobileWeblab> iterator = CLIENT_SDK_WEBLABS.iterator();
        ImmutableMap.Builder<String, MobileWeblab> builder = ImmutableMap.builder();
        while (iterator.hasNext()) {
            MobileWeblab weblab = iterator.next();
            // The builder accepts a repeated key at put time; duplicates are only detected when
            // build runs.
            builder.put(weblab.mName, weblab);
        }
        try {
            // If two weblabs share a name, build throws IllegalArgumentException. It is rethrown
            // with a hint appended, and because this is a static initializer the class then fails
            // to load.
            CLIENT_SDK_WEBLABS_MAP = builder.build();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + ". " +
                    "To index multiple values under a key, use Multimaps.index.");
        }
    }

}
