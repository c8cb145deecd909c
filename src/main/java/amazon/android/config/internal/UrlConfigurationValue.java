/*
 * Holds a URL configuration value, writing it with URL.toString and parsing stored text with the
 * URL constructor.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents a ConfigurationValue that parses a URL.
 */
public class UrlConfigurationValue extends CachingConfigurationValue<URL> {

    public UrlConfigurationValue(final String namespace, final URL defaultValue, final ConfigEditor prefs) {
        super(namespace, defaultValue, URL.class, prefs);
    }

    @Override
    public String asString(final URL value) {
        return value.toString();
    }

    @Override
    public URL parse(final String string) {
        try {
            return new URL(string);
        } catch (final RuntimeException | MalformedURLException e) {
            DLog.warnf("Couldn't resolve current value for [%s]; falling back to default", this);
            return null;
        }
    }

}
