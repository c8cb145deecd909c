/*
 * Names the separate config stores; the type given to a value decides which editor it reads and
 * writes.
 */
package amazon.android.config;

/**
 * The storage a {@link ConfigurationValue} is read from; {@link ConfigRegistry} holds one
 * {@link ConfigEditor} per type.
 */
public enum ConfigType {
    SERVER,
    INTERNAL,
    PERSISTENT,
    ACCOUNT,
    SDK,
    PLAYBACK_HEURISTICS,
    LOCALIZATION,
    DEBUG_OVERRIDES
}
