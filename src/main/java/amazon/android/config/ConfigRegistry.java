package amazon.android.config;

import amazon.android.config.internal.DefaultConfigEditor;
import amazon.android.config.internal.OverrideServerConfigEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton which allows one to get the value for a given configuration
 * by retrieving the underlying SharedPreferences instance.
 */
public class ConfigRegistry
{
    /**
     * Holds the Singleton instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static final class SingletonHolder
    {
        /**
         * The holder class is initialized on first access, so the registry is built once and
         * lazily; mAppContext must still be set before any editor reads.
         */
        public static ConfigRegistry sInstance = new ConfigRegistry();

        private SingletonHolder() {}
    }

    /**
     * The config editors, by configuration type.
     */
    @Nonnull
    public Map<ConfigType, ConfigEditor> mConfigEditors = new HashMap<ConfigType, ConfigEditor>();

    /**
     * Null until set; every preferences supplier below checks it, so any read before it is set
     * throws with the "must be initialized" message.
     */
    @Nullable
    public Context mAppContext;

    /**
     * One supplier shared by SERVER and PLAYBACK_HEURISTICS as their override store and by
     * DEBUG_OVERRIDES as its main store, so all three resolve to the same
     * "OverrideServerConfigPreferences" file.
     */
    public final Supplier<SharedPreferences> mOverridePreferences;

    /**
     * ConfigRegistry's constructor. Instantiates the ConfigEditors for
     * each shared preference file available.
     */
    public ConfigRegistry()
    {
        mOverridePreferences = new Supplier<SharedPreferences>()
        {
            @Override
            public SharedPreferences get() {
                // Unlike the other suppliers, this one throws NullPointerException rather than
                // IllegalStateException when used before initialization.
                Preconditions.checkNotNull(mAppContext, "ConfigRegistry must be initialized before accessing the config values.");
                return mAppContext.getSharedPreferences("OverrideServerConfigPreferences", Context.MODE_PRIVATE);
            }
        };

        // ImmutableMap.Builder rejects duplicate keys at build(), so each ConfigType can be
        // registered only once.
        final ImmutableMap.Builder<ConfigType, ConfigEditor> builder = new ImmutableMap.Builder<>();

        builder.put(ConfigType.SERVER, new OverrideServerConfigEditor(new Supplier<SharedPreferences>()
        {
            @Override
            public SharedPreferences get() {
                Preconditions.checkState(mAppContext != null, "ConfigRegistry must be initialized before accessing the config values.");
                return mAppContext.getSharedPreferences("ServerPreferences",
                        Context.MODE_PRIVATE);
            }
        }, mOverridePreferences));

        builder.put(ConfigType.ACCOUNT, new DefaultConfigEditor(new Supplier<SharedPreferences>()
        {
            @Override
            public SharedPreferences get() {
                Preconditions.checkState(mAppContext != null, "ConfigRegistry must be initialized before accessing the config values.");
                // ACCOUNT reads the app's default preferences file rather than a named one.
                return PreferenceManager.getDefaultSharedPreferences(mAppContext);
            }
        }, ConfigType.ACCOUNT.name()));

        builder.put(ConfigType.INTERNAL, createDefaultPreferencesEditor("InternalPreferences", ConfigType.INTERNAL));
        builder.put(ConfigType.PERSISTENT, createDefaultPreferencesEditor("PersistentPreferences", ConfigType.PERSISTENT));
        builder.put(ConfigType.SDK, new DefaultConfigEditor(new SdkSharedPreferencesSupplier(), ConfigType.SDK.name()));
        builder.put(ConfigType.PLAYBACK_HEURISTICS, new OverrideServerConfigEditor(new Supplier<SharedPreferences>()
        {
            @Override
            public SharedPreferences get() {
                Preconditions.checkState(mAppContext != null, "ConfigRegistry must be initialized before accessing the config values.");
                return mAppContext.getSharedPreferences("PlaybackHeuristicsPreferences",
                        Context.MODE_PRIVATE);
            }
        }, mOverridePreferences));

        builder.put(ConfigType.LOCALIZATION, createDefaultPreferencesEditor("LocalizationPreferences", ConfigType.LOCALIZATION));
        builder.put(ConfigType.DEBUG_OVERRIDES, new DefaultConfigEditor(mOverridePreferences, ConfigType.DEBUG_OVERRIDES.name()));

        // Replaces the HashMap from the field initializer; the built map is immutable, so later
        // put calls throw UnsupportedOperationException.
        mConfigEditors = builder.build();
    }

    /**
     * Helper for creating ConfigEditor instances with default SharedPreferences suppliers.
     * @param prefsFileName The name of the Shared Preferences file to be loaded.
     * @param configType The configuration type represented by this file.
     * @return The new DefaultConfigEditor object.
     */
    public final ConfigEditor createDefaultPreferencesEditor(final String prefsFileName, final ConfigType configType) {
        // No file is opened here; the supplier runs on the editor's first read.
        return new DefaultConfigEditor(new Supplier<SharedPreferences>()
        {
            @Override
            public SharedPreferences get() {
                Preconditions.checkState(mAppContext != null, "ConfigRegistry must be initialized before accessing the config values.");
                return mAppContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            }
        }, configType.name());
    }

    /**
     * Given a configuration type enum, this will find the ConfigEditor associated with it and return it
     * if found, otherwise null.
     * @param type {@link ConfigType}
     * @return A {@link ConfigEditor}.
     */
    @Nullable
    public ConfigEditor getConfigEditor(@Nonnull final ConfigType type) {
        // Returns null only for a ConfigType not registered in the constructor.
        Preconditions.checkNotNull(type, "type");

        return mConfigEditors.get(type);
    }
    

    /**
     * Supplier backend for the generic SDK ConfigEditor.
     */
    public class SdkSharedPreferencesSupplier implements Supplier<SharedPreferences> {
        @Override
        public SharedPreferences get() {
            Preconditions.checkState(mAppContext != null, "ConfigRegistry must be initialized before accessing the config values.");
            return mAppContext.getSharedPreferences("SDKPreferences", Context.MODE_PRIVATE);
        }
    }
}
