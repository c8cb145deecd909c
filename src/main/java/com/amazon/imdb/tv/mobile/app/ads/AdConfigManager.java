/*
 * Singleton holding a default AdConfigData and a lazily created PII-aware logger.
 */
package com.amazon.imdb.tv.mobile.app.ads;

import com.amazon.imdb.tv.logging.PIIAwareLoggerKt;

import com.amazon.video.sdk.AdConfigData;

import kotlin.Lazy;

import org.slf4j.Logger;

public final class AdConfigManager {
    public static final AdConfigManager INSTANCE = new AdConfigManager();

    /**
     * INSTANCE is declared above this field, so static initialization has already set it when it
     * is passed here.
     */
    public static final Lazy logger$delegate = PIIAwareLoggerKt.piiAwareLogger(AdConfigManager.INSTANCE);

    public static final AdConfigData DEFAULT_AD_CONFIG = new AdConfigData("null", true);

    private AdConfigManager() {

    }


    /**
     * The Lazy creates the logger on first access and reuses it afterwards.
     */
    public final Logger getLogger() {
        return (Logger) logger$delegate.getValue();
    }

}
