/*
 * Declares typed reads and string-taking writes over a single SharedPreferences store, plus checks
 * for a key and removal by key.
 */
package amazon.android.config;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * Typed access to one preferences store. Setters take the value as a string and parse it to the
 * stored type.
 */
public interface ConfigEditor {
    boolean contains(String key);

    void remove(String key);

    /**
     * @return every stored entry, by key.
     */
    default Map<String, Object> getAll() {
        // SharedPreferences.getAll returns a map with a wildcard value type; the cast only retypes
        // it, so each value keeps whatever type its key was stored with.
        return (Map<String, Object>) getSharedPreferences().getAll();
    }

    SharedPreferences getSharedPreferences();

    boolean getBooleanConfig(String key, boolean defaultValue);

    int getIntConfig(String key, int defaultValue);

    long getLongConfig(String key, long defaultValue);

    float getFloatConfig(String key, float defaultValue);

    String getStringConfig(String key, String defaultValue);

    void setBooleanConfig(String key, String value);

    void setIntConfig(String key, String value);

    void setLongConfig(String key, String value);

    void setFloatConfig(String key, String value);

    void setStringConfig(String key, String value);
}
