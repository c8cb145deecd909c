/*
 * Reads one TerritoryConfig value, parses and saves a start-up config response, and reads the
 * value again. It then writes an override into shared preferences and reads the value a third
 * time.
 */
package com.amazon.avod.config.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import amazon.android.config.ConfigRegistry;

import android.content.Context;

import com.amazon.avod.config.TerritoryConfig;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerAppStartupConfigPersistenceTest {
    /** A server config value reads its default until the start-up config is saved, then the server's; a debug override wins over both. */
    @Test
    public void serverValueReplacesDefaultAndOverrideWins() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The registry singleton is given the test application as its context before any config
        // value is read.
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        final TerritoryConfig config = new TerritoryConfig();
        assertNull(config.mPreferredLanguage.getValue());

        // locale_preferredLanguage under customerConfig is the server value, and the other array
        // is extra input the parser must step over.
        final JsonParser parser = new JsonFactory().createParser(
                "{\"customerConfig\":{\"locale_preferredLanguage\":\"de_DE\"},\"other\":[1]}");
        parser.nextToken();
        new PlayerAppStartupConfigPersistence().saveConfig(new PlayerAppStartupConfigResponse.Parser().parse(parser));
        assertEquals("de_DE", config.mPreferredLanguage.getValue());

        // Override keys join the section and the key with an underscore, customerConfig + _ +
        // locale_preferredLanguage, and commit writes synchronously so the next read sees the
        // value.
        context.getSharedPreferences("OverrideServerConfigPreferences", Context.MODE_PRIVATE).edit()
                .putString("customerConfig_locale_preferredLanguage", "fr_FR").commit();
        assertEquals("fr_FR", config.mPreferredLanguage.getValue());
    }
}
