/*
 * Keeps one weblab's forced treatment as two persistent config values, a flag and a treatment,
 * each keyed by the source and the weblab name so that every source holds its own override. The
 * flag starts false and the treatment starts at C.
 */
package com.amazon.avod.experiments.override;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import com.amazon.avod.experiments.WeblabTreatment;

/**
 * A treatment forced on one weblab (e.g. from debug or QA hooks), kept across app starts.
 * Off until enabled; the treatment defaults to control.
 */
public class PersistentOverride extends ConfigBase {
    public final ConfigurationValue<Boolean> mTreatmentOverrideEnabled;
    public final ConfigurationValue<WeblabTreatment> mTreatmentOverride;

    /**
     * @param weblabName the weblab overridden
     * @param source what sets the override; part of the stored keys
     */
    public PersistentOverride(final String weblabName, final String source) {
        super(weblabName);
        // Example: source "qa" and weblab "W1" give the keys "qa_W1_overrideEnabled" and
        // "qa_W1_treatment".
        final String prefix = source + "_" + weblabName;
        mTreatmentOverrideEnabled = newBooleanConfigValue(prefix + "_overrideEnabled", false, ConfigType.PERSISTENT);
        mTreatmentOverride = newEnumConfigValue(prefix + "_treatment", WeblabTreatment.C, WeblabTreatment.class,
                ConfigType.PERSISTENT);
    }
}
