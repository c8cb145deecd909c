package com.amazon.avod.playback.sye.trickplay;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * SYE trickplay config
 */
public class SyeTrickplayConfig extends MediaConfigBase {

	/**
	 * Holder for SyeTrickplayConfig's instance class.
	 */
    public static final class SingletonHolder {
        /**
         * Created on first use of SingletonHolder; JVM class initialization makes this happen
         * once, thread-safely.
         */
        public static final SyeTrickplayConfig INSTANCE = new SyeTrickplayConfig();

        private SingletonHolder() { }
    }

    /**
     * Private, so SingletonHolder.INSTANCE is the only instance.
     */
    private SyeTrickplayConfig() { }

    /**
     * Both flags default to enabled.
     */
    public final ConfigurationValue<Boolean> mIsSyeTrickplayEnabled = newBooleanConfigValue(
        "sye_isTrickplayEnabled", true);

    public final ConfigurationValue<Boolean> mIsSyeTrickplayBetaEnabled = newBooleanConfigValue(
        "sye_isSyeTrickplayBetaEnabled", true);

    /**
     * The minimal fidelity for the thumbnails such that they can be showed to end user
     */
    public final TimeConfigurationValue mMinImageFidelityThreshold =
        newTimeConfigurationValue("sye_minImageFidelityThresholdMillis",
        //default is 10 seconds
            TimeSpan.fromMilliseconds(10 * 1000),
            TimeUnit.MILLISECONDS
        );

    /**
     * Extra time added to the domain duration when caching thumbnails.
     */
    public final TimeConfigurationValue mDurationSafetyThreshold =
        newTimeConfigurationValue("sye_durationSafetyThresholdSeconds",
            //default is 2 hours
            TimeSpan.fromHours(2),
            TimeUnit.SECONDS
        );

    /**
     * Upper bound for the thumbnail cache duration.
     */
    public final TimeConfigurationValue mSyeTrickplayMaxDuration =
        newTimeConfigurationValue("sye_trickplayMaxDurationHours",
            //Max cache duration
            TimeSpan.fromHours(6),
            TimeUnit.HOURS
        );
}
