/*
 * Holds the settings that pick and tune the bandwidth classifier behind one shared instance, and
 * each value comes from a configuration key with a default.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.classification.ClassifierType;
import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * The classifier that smooths bandwidth samples: its type, window size and smoothing factor.
 */
public class ClassifierConfig extends MediaConfigBase {
    public static final ClassifierConfig INSTANCE = new ClassifierConfig();

    /**
     * Exponential smoothing is the default classifier, and it has no getter, so callers read the
     * field directly.
     */
    public final ConfigurationValue<ClassifierType> mClassifierType =
            newEnumConfigValue("classifier_type", ClassifierType.EXPONENTIAL_SMOOTHING, ClassifierType.class);
    public final ConfigurationValue<Integer> mWindowSize = newIntConfigValue("classifier_windowSize", 10);
    /**
     * Smoothing factor, 0.3 by default; getClassifierAlpha reads the value through the field on
     * every call, as getWindowSize does for the window of 10.
     */
    public final ConfigurationValue<Float> mClassifierAlpha = newFloatConfigValue("classifier_alpha", 0.3f);

    private ClassifierConfig() {
    }

    public int getWindowSize() { return mWindowSize.getValue(); }
    public float getClassifierAlpha() { return mClassifierAlpha.getValue(); }
}
