package com.amazon.avod.threading;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * Config used by ATV Android Async Task experiments.
 */
public class ATVAndroidAsyncTaskConfig extends ServerConfigBase {

    /**
     * When set to true, instead of using non native executor, native executor will be used
     */
    public final ConfigurationValue<Boolean> mEnableNativeExecutor;

    /**
     * When set to true, 'isCancelled' uses InternalAsyncTask's cancellation status instead of the
     * task's own cancellation flag.
     */
    public final ConfigurationValue<Boolean> mDisablePreJBFix;

    /**
     * INSTANCE is created when SingletonHolder is first accessed. ATVAndroidAsyncTask reads it
     * during its own class initialization.
     */
    public static final class SingletonHolder {
        public static ATVAndroidAsyncTaskConfig INSTANCE = new ATVAndroidAsyncTaskConfig();

        private SingletonHolder() {
        }
    }
    
    private ATVAndroidAsyncTaskConfig() {
        final ConfigType defaultConfigType = ConfigType.SERVER;
        
        // Both flags default to true and are SERVER config. Out of the box, the native executor is
        // used and isCancelled defers to the delegate.
        mEnableNativeExecutor = newBooleanConfigValue("atvAndroidAsyncTask_enableNativeExecutor", true, defaultConfigType);
        mDisablePreJBFix = newBooleanConfigValue("atvAndroidAsyncTask_disablePreJBFix", true, defaultConfigType);
    }
}
