/*
 * Stores a JSONObject setting as its JSON text and turns that text back into an object on read.
 * Through CachingConfigurationValue, the text is parsed again only when the stored string changes.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;

import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ConfigurationValue for parsing JSON objects from raw SharedPreferences strings.
 */
@Deprecated
public class JSONObjectConfigurationValue extends CachingConfigurationValue<JSONObject> {

    public JSONObjectConfigurationValue(final String key,
                                 final JSONObject defaultValue,
                                 final ConfigEditor configEditor) {
        super(key, defaultValue, JSONObject.class, configEditor);
    }

    @Override
    public String asString(@Nonnull final JSONObject valueObj) {
        return valueObj.toString();
    }

    @Nullable
    @Override
    public JSONObject parse(@Nonnull final String valueAsString) {
        JSONObject value;
        try {
            // Malformed text is logged with the key and source and yields null, which getValue
            // replaces with the caller's default. That null stays cached until the stored text
            // changes.
            value = new JSONObject(valueAsString);
        } catch (JSONException e) {
            DLog.exceptionf(e, "Error when parsing JSON for config %s: could not parse source \"%s\".",
                    mKey, valueAsString);
            value = null;
        }
        return value;
    }

}
