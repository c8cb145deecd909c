/*
 * Shares one underlying upload scheduler among many producer IDs, keyed by the JSON form of a
 * scheduler config. A SharedPreferences file named after the concrete subclass maps each
 * serialized config string to the set of producer IDs registered on it. schedule starts the
 * underlying scheduler when it is not active, moves the producer off any other config, then adds
 * it to this config's set. cancelPreviousSchedule removes the producer and cancels the scheduler
 * once its set is empty; getAllProducerIds also cancels on an empty set. Every public operation
 * takes one static lock and lazily opens the preferences from the Context it is given; an instance
 * without a usable config does nothing or answers false or empty.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * T is the concrete config type; it is read back from JSON through its fields and compared with
 * equals, so equals decides whether a producer counts as already scheduled.
 */
public abstract class SharedMultipleProducerIdScheduler<T extends SchedulerConfig> extends UploadScheduler {
    /**
     * Null exactly when mConfigAsString is null, because the constructor sets both or neither.
     */
    private final T mCurrentSchedulerConfig;

    /**
     * Called with the lock held, when the last producer leaves a config's set or when
     * getAllProducerIds finds this config's set empty.
     */
    public abstract void cancelScheduler(Context context, T schedulerConfig);

    public abstract boolean isSchedulerActive(Context context, T schedulerConfig);

    /**
     * Called with the lock held, and from schedule only after isSchedulerActive returned false for
     * the same config.
     */
    public abstract void startSchedule(Context context, T schedulerConfig);

    /**
     * Static, so instances of every subclass serialize their preference read-modify-write
     * sequences against each other, not just against themselves.
     */
    private static final Object lock = new Object();
    /**
     * Null until the first locked call that has a Context; instances of the same subclass open the
     * same file, because the file name is the class name.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Used verbatim as the preference key whose value is this config's producer ID set.
     */
    private final String mConfigAsString;

    public static ObjectMapper sObjectMapper;

    static {
        // Getters, setters and is-getters are ignored and fields of any visibility are used.
        // Sorting properties alphabetically keeps the property order in the string fixed, which
        // matters because the string is a preference key.
        sObjectMapper = new ObjectMapper();
        sObjectMapper.setVisibility(JsonMethod.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        sObjectMapper.setVisibility(JsonMethod.GETTER, JsonAutoDetect.Visibility.NONE);
        sObjectMapper.setVisibility(JsonMethod.CREATOR, JsonAutoDetect.Visibility.ANY);
        sObjectMapper.setVisibility(JsonMethod.SETTER, JsonAutoDetect.Visibility.NONE);
        sObjectMapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
        sObjectMapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    }

    /**
     * Only the first call opens the file; it also starts the one-time cleanup.
     */
    private void ensureSharedPreferencesInitialized(final Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences =  context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
            cleanupOldAlarmSharedPreferencesIfNecessary(context);
        }
    }


    /**
     * Shared by all instances, so the cleanup is attempted at most once per process; it is only
     * read and written under the lock.
     */
    private static boolean sWasCleanupTried = false;

    /**
     * Clears the "alarm-schedulers" preferences file on a new thread, since commit writes
     * synchronously. CLEARED_OLD is set in this subclass's file only when that commit succeeds, so
     * a failed clear is tried again in a later process.
     */
    private void cleanupOldAlarmSharedPreferencesIfNecessary(final Context context) {
        if (!sWasCleanupTried) {
            sWasCleanupTried = true;
            if (!mSharedPreferences.getBoolean("CLEARED_OLD", false)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences oldPrefs = context.getSharedPreferences("alarm-schedulers", Context.MODE_PRIVATE);
                        if (oldPrefs.edit().clear().commit()) {
                            mSharedPreferences.edit().putBoolean("CLEARED_OLD", true).apply();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Scans a snapshot copy of every entry, skipping values that are not sets, and returns the
     * config parsed from the key of the first set containing producerId. HashMap iteration order
     * is unspecified, so if a producer sits in two sets, either may be found.
     */
    private T getScheduleConfigStringForProducerId(final String producerId) {
        for (Map.Entry<String, ?> schedulerConfigEntry : new HashMap<String, Object>(mSharedPreferences.getAll()).entrySet()) {
            final Object entryValue = schedulerConfigEntry.getValue();
            if (!(entryValue instanceof Set)) {
                continue;
            }

            final Set<String> producerIds = (Set<String>) entryValue;
            for (String pid : producerIds) {
                if (producerId.equals(pid)) {
                    String key = schedulerConfigEntry.getKey();
                    // Parses with the runtime class of the current config, which is non-null
                    // because every caller checks isSuccessfullyMapped first.
                    SchedulerConfig schedulerConfig = schedulerConfig(key, mCurrentSchedulerConfig.getClass());
                    if (schedulerConfig == null) {
                        // A key that no longer parses is dropped, so it never matches again, and
                        // null is returned.
                        mSharedPreferences.edit().remove(key).apply();
                    }
                    return (T)schedulerConfig;
                }
            }
        }

        return null;
    }

    /**
     * A null string gives null; a parse failure is logged and gives null instead of throwing. The
     * return type is the base type, so callers cast it to T.
     */
    public static <T extends SchedulerConfig> SchedulerConfig schedulerConfig(final String schedulerConfigAsString, final Class<T> factoryType) {
        if (schedulerConfigAsString == null) {
            return null;
        }
        try {
            return sObjectMapper.readValue(schedulerConfigAsString, factoryType);
        } catch (IOException e) {
            Log.e(Constants.TAG, "Cannot map from string scheduler configuration of class " + factoryType.getSimpleName());
            return null;
        }
    }

    /**
     * A null config gives null, and a serialization failure is logged and gives null.
     */
    public static <T extends SchedulerConfig> String schedulerConfigAsString(final T config) {
        if (config == null) {
            return null;
        }
        try {
            return sObjectMapper.writeValueAsString(config);
        } catch (IOException e) {
            Log.e(Constants.TAG, "Cannot map scheduler to string configuration of class " + config.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * False makes every locked operation return early.
     */
    private boolean isSuccessfullyMapped() {
        return mConfigAsString != null && mCurrentSchedulerConfig != null;
    }

    /**
     * Removes this producer ID from any schedule it was previously registered with, and cancels
     * that shared scheduler once no producer ID is left on it.
     */
    @Override
    public final void cancelPreviousSchedule(final Context context, final String producerId) {
        // Serializes the producer's registered config, which may differ from the current one, to
        // find its key. Example: a key holding {p1, p2} and producerId p1 leaves {p2} stored and
        // the scheduler running; a key holding only {p1} is removed and that old config's
        // scheduler is cancelled.
        synchronized (lock) {
            if (!isSuccessfullyMapped()) {
                return;
            }

            ensureSharedPreferencesInitialized(context);
            T schedulerConfigAsString = getScheduleConfigStringForProducerId(producerId);
            if (schedulerConfigAsString == null) {
                return;
            }

            final String configAsString = schedulerConfigAsString(schedulerConfigAsString);
            if (configAsString == null) {
                return;
            }

            final Set<String> producerIds = mSharedPreferences.getStringSet(configAsString, new HashSet<String>());
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> cleanProducerIds = new HashSet<>(producerIds);
            cleanProducerIds.remove(producerId);

            if (cleanProducerIds.size() == 0) {
                mSharedPreferences.edit().remove(configAsString).apply();
            } else {
                mSharedPreferences.edit().putStringSet(configAsString, cleanProducerIds).apply();
            }
            Log.i(Constants.TAG, "Canceled scheduler for producerID " + producerId);


            // The scheduler is cancelled only after the preferences no longer list any producer
            // for that config.
            if (cleanProducerIds.size() == 0) {
                Log.i(Constants.TAG, "Closing shared scheduler for config" + schedulerConfigAsString.getClass().getSimpleName());
                cancelScheduler(context, schedulerConfigAsString);
            }
        }
    }

    /**
     * The configuration flow looks like this:
     * <p/>
     * <UL>
     * <LI>1. If currently not scheduled, schedule
     * <LI>2. If scheduled and current scheduling does not have the same config as the new configuration, schedule
     * <LI>3. If scheduled and current scheduling has the same config, do nothing
     * </UL>
     * <p/>
     * Subclasses implement {@link SharedMultipleProducerIdScheduler#isSchedulerActive(Context, SchedulerConfig)},
     * {@link SharedMultipleProducerIdScheduler#startSchedule(Context, SchedulerConfig)} and
     * {@link SharedMultipleProducerIdScheduler#cancelScheduler(Context, SchedulerConfig)}.
     */
    @Override
    public final void configure(Context context, String producerId) {
        // Takes the static lock before the base class's per-instance monitor, so the check, cancel
        // and schedule sequence is atomic against every instance; the nested locked calls re-enter
        // the same monitor.
        synchronized (lock) {
            super.configure(context, producerId);
        }
    }

    /**
     * Derives the key by serializing the config; a failed serialization leaves the instance
     * unusable.
     */
    public SharedMultipleProducerIdScheduler(T currentSchedulerConfig, Class<T> factoryType) {
        this(currentSchedulerConfig, schedulerConfigAsString(currentSchedulerConfig), factoryType);
    }

    /**
     * Parses the config from the string; a failed parse leaves the instance unusable.
     */
    public SharedMultipleProducerIdScheduler(String schedulerConfigAsString, Class<T> factoryType) {
        this((T) schedulerConfig(schedulerConfigAsString, factoryType), schedulerConfigAsString, factoryType);
    }

    /**
     * The string is kept exactly as given, not re-serialized.
     */
    public SharedMultipleProducerIdScheduler(T currentSchedulerConfig, String schedulerConfigAsString, Class<T> factoryType) {
        super(currentSchedulerConfig);
        if (currentSchedulerConfig == null || schedulerConfigAsString == null) {
            mConfigAsString = null;
            mCurrentSchedulerConfig = null;
        } else {
            mCurrentSchedulerConfig = currentSchedulerConfig;
            mConfigAsString = schedulerConfigAsString;
        }
    }

    /**
     * Starts the underlying scheduler first, then moves the producer off a different registered
     * config, which may cancel that config's scheduler if it was its last producer. Adding an ID
     * already in the set leaves the set unchanged.
     */
    @Override
    public void schedule(Context context, String producerId) {
        synchronized (lock) {
            if (!isSuccessfullyMapped()) {
                return;
            }
            ensureSharedPreferencesInitialized(context);
            Log.i(Constants.TAG, "Started scheduler for producerId " + producerId);
            if (!isSchedulerActive(context, mCurrentSchedulerConfig)) {
                Log.i(Constants.TAG, "Started shared scheduler for the config " + mCurrentSchedulerConfig.getClass().getSimpleName());
                startSchedule(context, mCurrentSchedulerConfig);
            }

            T sst = getScheduleConfigStringForProducerId(producerId);
            // Compared with equals, not by key string.
            if (sst != null && !sst.equals(mCurrentSchedulerConfig)) {
                // cancel the old pending one
                cancelPreviousSchedule(context, producerId);
            }

            Set<String> previousProducerIds = mSharedPreferences.getStringSet(mConfigAsString, new HashSet<String>());
            Set<String> modifiedSet = new HashSet<>(previousProducerIds);
            modifiedSet.add(producerId);
            mSharedPreferences.edit().putStringSet(mConfigAsString, modifiedSet).apply();
        }
    }

    /**
     * True only when the producer's registered config equals the current one and isSchedulerActive
     * reports the underlying scheduler running.
     */
    public final boolean isScheduled(final Context context, final String producerId, SchedulerConfig config) {
        synchronized (lock) {
            if (!isSuccessfullyMapped()) {
                return false;
            }
            ensureSharedPreferencesInitialized(context);
            T sst = getScheduleConfigStringForProducerId(producerId);
            // An unregistered producer gives null here, and equals(null) is false, so the method
            // returns false.
            if (!mCurrentSchedulerConfig.equals(sst)) {
                Log.i(Constants.TAG, "Scheduler " + this.getClass().getSimpleName() + "scheduler not configured for producerId " + producerId);
                return false;
            }

            boolean schedulerActive = isSchedulerActive(context, mCurrentSchedulerConfig);
            Log.i(Constants.TAG, "Scheduler " + this.getClass().getSimpleName() + "scheduler is scheduled: " + schedulerActive);
            return schedulerActive;
        }
    }

    public final String getSchedulerConfigAsString() {
        return mConfigAsString;
    }

    /**
     * Reads this config's producer set; an empty set also cancels the underlying scheduler, so a
     * caller with nothing to upload stops it.
     */
    public Set<String> getAllProducerIds(Context context) {
        synchronized (lock) {
            if (!isSuccessfullyMapped()) {
                return new HashSet<>();
            }
            ensureSharedPreferencesInitialized(context);
            final Set<String> producerIds = mSharedPreferences.getStringSet(mConfigAsString, new HashSet<String>());
            if (producerIds.size() == 0) {
                cancelScheduler(context, mCurrentSchedulerConfig);
                Log.i(Constants.TAG, "Canceled shared scheduler for config " + mCurrentSchedulerConfig.getClass().getSimpleName());
            }
            // Returns a new set, so changes by the caller never reach the stored set.
            return new HashSet<String>(producerIds);
        }
    }

    public T getSchedulerConfig() {
        return mCurrentSchedulerConfig;
    }
}
