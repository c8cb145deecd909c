/*
 * Converts a JSON object into an immutable pair of optional values: a feature name and a
 * string-to-string preference map. The nested Parser offers two entry points, one for a Jackson
 * streaming parser and one for an already built JsonNode tree. Each entry point opens a trace,
 * fills a mutable Builder field by field, and then hands the Builder to the private constructor.
 * That constructor turns null builder fields into absent Optionals. A field whose value fails with
 * JsonContractException is reported through ServiceTypesProxy and parsing goes on, so one bad
 * field never aborts the whole object.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Neither field is required: each Optional is absent when the key was missing or JSON null, or
 * when its only occurrence failed to parse.
 */
public class CustomerPreference {

    public final Optional<String> featureName;

    public final Optional<ImmutableMap<String, String>> featurePreferences;

    /**
     * Private, so instances come only from code in this class, in practice the Parser;
     * Optional.fromNullable turns each null Builder field into Optional.absent().
     */
    private CustomerPreference(final Builder builder) {
        this.featureName = Optional.fromNullable(builder.featureName);
        this.featurePreferences = Optional.fromNullable(builder.featurePreferences);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CustomerPreference)) {
            return false;
        }
        CustomerPreference other = (CustomerPreference) o;
        // Guava Optionals compare by content, so two absent values are equal and two present
        // values are equal when their contents are equal.
        return Objects.equal(featureName, other.featureName)
                && Objects.equal(featurePreferences, other.featurePreferences);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects always get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{featureName, featurePreferences});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("featureName", featureName)
                .add("featurePreferences", featurePreferences)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<CustomerPreference> {

        /**
         * Parses a JSON object whose keys and values are both read with the shared string parser.
         */
        private final MapParser<String, String> mFeaturePreferencesParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);

        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Tree path: the whole object is already in memory, so unknown properties need no skipping
         * and fall through the default case.
         */
        private CustomerPreference parseInternal(@Nonnull final JsonNode jsonObject)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonObject, "CustomerPreference");
            final Builder builder = new Builder();

            // Inspect properties of object
            final Iterator<String> iterator = jsonObject.fieldNames();
            while (iterator.hasNext()) {
                final String property = iterator.next();
                final JsonNode node = jsonObject.get(property);
                try {
                    switch(property) {
                    case "featureName":
                        // A JSON null is checked before the string parser runs, so an explicit
                        // null leaves the field absent rather than reaching the parser.
                        builder.featureName = node.isNull() ? null : mfeatureNameParser.parse(node);
                        break;
                    case "featurePreferences":
                        builder.featurePreferences = node.isNull() ? null : mFeaturePreferencesParser.parse(node);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported, not rethrown: the Builder field keeps whatever it
                    // held before, usually null, and the loop moves on to the next property.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            property
                            + " failed to parse when parsing CustomerPreference"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return new CustomerPreference(builder);
        }

        @Override
        @Nonnull
        public CustomerPreference parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label "Parse" marks the streaming path and "ParseTree" marks the tree path; the
            // finally block ends the trace even when parsing throws.
            Object trace = service.beginTrace("CustomerPreference:Parse");
            try {
                return parseInternal(parser);
            } finally {
                service.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CustomerPreference parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("CustomerPreference:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                service.endTrace(trace);
            }
        }

        /**
         * Streaming path: the caller must leave the parser on the object's START_OBJECT token, and
         * checkEqual validates this before any token is read.
         */
        private CustomerPreference parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Parser must be positioned at the start of an object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Scan
            JsonToken token;
            // Reads tokens until JsonValidator.isInsideObject rejects one; only FIELD_NAME tokens
            // start a property, and any other token is passed over.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Skip any token that is not a field name
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String key = parser.getCurrentName();
                // Moves from the key onto the first token of its value, which the value parsers
                // below then consume.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (key) {
                    case "featureName":
                        builder.featureName =
                                (valueToken == JsonToken.VALUE_NULL) ? null : mfeatureNameParser.parse(parser);
                        break;
                    case "featurePreferences":
                        builder.featurePreferences = (valueToken == JsonToken.VALUE_NULL)
                                ? null : mFeaturePreferencesParser.parse(parser);
                        break;
                    default:
                        // Unknown keys are skipped whole; for example
                        // {"featureName":"x","extra":{"a":1},"featurePreferences":null} skips the
                        // nested "extra" object, yields featureName "x" and leaves
                        // featurePreferences absent.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            key
                            + " failed to parse when parsing CustomerPreference"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return new CustomerPreference(builder);
        }
    }

    /**
     * Mutable holder that both parse paths fill; null in either field means "not set".
     */
    public static class Builder {

        public String featureName;

        public ImmutableMap<String, String> featurePreferences;

        public Builder() {
            // empty
        }
    }
}
