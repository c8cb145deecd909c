/*
 * Stores the current customer session as Jackson JSON in an internal config value, and exposes a
 * server-set session timeout in minutes, both under the namespace passed to the base class.
 */
package com.amazon.avod.customersession;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.core.JsonProcessingException;

public class CustomerSessionConfig extends ConfigBase {

    public CustomerSessionConfig() {
        super("aiv.CustomerSessionConfig");
    }

    /**
     * Holds the session's JSON. The default of null means no session is saved.
     */
    public final ConfigurationValue<String> mSerializedCustomerSessionString = newStringConfigValue(
            "customerSession_serializedString", null, ConfigType.INTERNAL);

    /**
     * Minutes after the last foreground mark before the manager ends a session. It defaults to 30
     * and can be set by the server.
     */
    public final ConfigurationValue<Integer> mSessionTimeoutMinutesConfigurationValue = newIntConfigValue(
            "customerSession_sessionTimeoutMinutes", 30, ConfigType.SERVER);

    public int getSessionTimeoutMinutes() {
        return mSessionTimeoutMinutesConfigurationValue.getValue();
    }

    /**
     * Serialize the given {@link CustomerSession} and save it; a null session clears the stored value.
     */
    public void saveSessionToSharedPreferences(final CustomerSession session) {
        if (session == null) {
            mSerializedCustomerSessionString.updateValue(null);
            return;
        }

        try {
            mSerializedCustomerSessionString.updateValue(JacksonCache.OBJECT_MAPPER.writeValueAsString(session));
        } catch (final JsonProcessingException e) {
            // On a serialization failure, it reports a weak failure and then clears the value, so
            // an older saved session is not left in place.
            Preconditions2.failWeakly("%s: fail to serialize %s", CustomerSessionConfig.class.getSimpleName(), session);
            mSerializedCustomerSessionString.updateValue(null);
        }
    }

}
