package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Uses the {@link JacksonJsonParser} to get the value for a ConfigurationValue which is backed by a JSON object.
 * @param <T> The type of the underlying config ConfigurationValue.
 */
public class JacksonJsonConfigurationValue<T> extends CachingConfigurationValue<T> {

    /**
     * The factory is created on the first parse and shared by all instances.
     */
    public static class FactoryHolder {
        private FactoryHolder() {}
        public static final JsonFactory JSON_FACTORY = new JsonFactory();
    }

    @Nonnull
    public final JacksonJsonParser<T> mJacksonJsonParser;

    /**
     * Generate a new {@link JacksonJsonConfigurationValue} with a {@code key} identifier, a default value
     * {@code defaultValue} and a parser for parsing the JSONObject.
     */
    public JacksonJsonConfigurationValue(final String key,
            final T defaultValue,
            final Class<T> valueClazz,
            final ConfigEditor configEditor,
            final JacksonJsonParser<T> jacksonJsonParser)
    {
        super(key, defaultValue, valueClazz, configEditor);
        mJacksonJsonParser = Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");
    }

    /**
     * Generate a new {@link JacksonJsonConfigurationValue} with a {@code key} identifier, a default value
     * {@code defaultValue} and a parser for parsing the JSONObject.
     *
     * @deprecated values created this way cannot be updated through {@code updateValueObject}.
     */
    @Deprecated
    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                  @Nonnull final T defaultValue,
                                  @Nonnull final ConfigEditor configEditor,
                                  @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        super(key, defaultValue, null, configEditor);

        //null for the Class param will cause us to throw an unsupported operation if trying to use the updateValueObject
        mJacksonJsonParser = Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");
    }

    /**
     * Converting a JSON configuration value back to a String is not supported.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public String asString(@Nonnull final T valueObj) {
        // Not reached through updateValue, which is overridden to throw as well.
        throw new UnsupportedOperationException();
    }

    // Factoring out duplicated error handling in parse methods
    public final T handleParsingExceptionAndReturnNull(@Nonnull final Exception exception,
            @Nonnull final String valueAsString) {
        DLog.exceptionf(exception, "Exception parsing JSON (key = %s, source = %s)", mKey, valueAsString);
        // Null makes the caching base class return the default until the stored string changes.
        return null;
    }

    /**
     * parse a string and reproduce the cachable object.
     */
    @Override
    @Nullable
    public T parse(@Nonnull String valueAsString) {
        T returnObject;
        try {
            final JsonParser configJsonObjectParser = FactoryHolder.JSON_FACTORY.createJsonParser(valueAsString);
            // Moves to the first token before handing over, so the supplied parser starts
            // positioned on the value itself.
            configJsonObjectParser.nextToken();
            returnObject = mJacksonJsonParser.parse(configJsonObjectParser);
        } catch (JsonParseException e) {
            // JsonParseException is a subclass of IOException; both are handled the same way.
            returnObject = handleParsingExceptionAndReturnNull (e, valueAsString);
        } catch (IOException e) {
            returnObject = handleParsingExceptionAndReturnNull (e, valueAsString);
        } catch (JsonContractException e) {
            // Contract violations from the supplied parser count as unparseable. Other runtime
            // exceptions propagate.
            returnObject = handleParsingExceptionAndReturnNull (e, valueAsString);
        }
        return returnObject;
    }

    /**
     * Updating a JSON configuration value is not supported; always throws.
     */
    @Override
    public void updateValue(@Nullable final T valueObj) {
        // Reads still work; only writes through this object throw.
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    /**
     * Updating a JSON configuration value is not supported; always throws.
     */
    @Override
    public void updateValueString(@Nullable String valueString) {
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }
}
