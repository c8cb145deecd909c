/*
 * Holds player-control settings and reads them from JSON; the only setting is an optional maximum
 * lookback duration, kept as the raw JSON string. Parser reads either a JsonNode tree or a
 * streaming JsonParser inside a begin/end trace, fills a public-field Builder, and builds an
 * object with final fields from it. With no required fields, any JSON object parses, even an empty
 * one or one whose only field failed to parse. In those cases the result holds Optional.absent().
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Configuration parameters related to player controls.
 */
public class PlayerControlsConfiguration {
    /**
     * The maximum allowed lookback duration.
     */
    public final Optional<String> maxAllowedLookbackDuration;

    public PlayerControlsConfiguration(final PlayerControlsConfiguration.Builder builder) {
        // A null builder value becomes Optional.absent(); that covers a missing field, a JSON null
        // and a failed parse. The string is not checked or turned into a duration here.
        this.maxAllowedLookbackDuration = Optional.fromNullable(builder.maxAllowedLookbackDuration);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlayerControlsConfiguration)) {
            return false;
        }
        // Equality rests on the single Optional field, so two configurations that both lack the
        // value are equal.
        final PlayerControlsConfiguration other = (PlayerControlsConfiguration) o;
        return Objects.equal(maxAllowedLookbackDuration, other.maxAllowedLookbackDuration);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares.
        return Arrays.hashCode(new Object[]{maxAllowedLookbackDuration});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("maxAllowedLookbackDuration", maxAllowedLookbackDuration)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<PlayerControlsConfiguration> {


        /**
         * The shared StringParser singleton; both parse paths use it for the one field.
         */
        private final SimpleParsers.StringParser mMaxAllowedLookbackDurationStringParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * When given a JSON tree (from readTree), parses tree into domain object
         **/
        @Override
        public PlayerControlsConfiguration parse(final JsonNode root) throws IOException, JsonContractException {
            // The trace handle goes back to endTrace in the finally block, even when parsing
            // throws.
            final Object trainingAPIRoot = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlayerControlsConfiguration:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trainingAPIRoot);
            }
        }

        private PlayerControlsConfiguration parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object is rejected; an object with no recognised fields still
            // yields a configuration.
            JsonParsingUtils.throwIfNotObject(root, "PlayerControlsConfiguration");
            final PlayerControlsConfiguration.Builder builder = new PlayerControlsConfiguration.Builder();
            for (final Iterator<String> iter = root.fieldNames(); iter.hasNext();) {
                final String nextFieldName = iter.next();
                final JsonNode nextFieldNode = root.get(nextFieldName);

                try {

                    // Any name other than maxAllowedLookbackDuration matches no case and is
                    // ignored.
                    switch (nextFieldName) {

                        case "maxAllowedLookbackDuration": {
                            builder.maxAllowedLookbackDuration = nextFieldNode.isNull()
                                    ? null
                                    : mMaxAllowedLookbackDurationStringParser.parse(nextFieldNode);
                            break;
                        }

                    }

                } catch (JsonContractException e) {
                    // The failure is reported and parsing goes on; because the field is optional,
                    // nothing later rejects its absence.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextFieldName + " failed to parse when parsing PlayerControlsConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field check is needed, so the builder goes straight to the constructor.
            return new PlayerControlsConfiguration(builder);
        }

        /**
         * When given a Parser directly, parses tree into domain object
         **/
        @Override
        public PlayerControlsConfiguration parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Object trainingAPIRoot = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlayerControlsConfiguration:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trainingAPIRoot);
            }
        }

        private PlayerControlsConfiguration parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final PlayerControlsConfiguration.Builder builder = new PlayerControlsConfiguration.Builder();
            // The parser must be positioned on this object's START_OBJECT token before the loop
            // starts reading.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {

                // Only field names start an entry; each value is consumed in its case, so other
                // tokens are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String nextFieldName = jp.getCurrentName();
                // Moves onto the value so the null test and the string parser see the value token.
                jp.nextToken();
                final JsonToken nextFieldToken = jp.getCurrentToken();

                try {

                    switch (nextFieldName) {

                        case "maxAllowedLookbackDuration": {
                            // A VALUE_NULL token skips the string parser; a repeated field name
                            // lets the later value replace the earlier one.
                            builder.maxAllowedLookbackDuration = (nextFieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mMaxAllowedLookbackDurationStringParser.parse(jp);
                            break;
                        }

                        default: {
                            // Skips a nested object or array value whole; in
                            // {"other":{"maxAllowedLookbackDuration":"x"}} the inner name is never
                            // read, so the setting stays absent.
                            jp.skipChildren();
                            break;
                        }

                    }

                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextFieldName + " failed to parse when parsing PlayerControlsConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // As in the tree path, the builder is handed over with no required-field check.
            return new PlayerControlsConfiguration(builder);
        }
    }

    public static class Builder {

        /**
         * Stays null unless the parsers set it from a non-null JSON value.
         */
        public String maxAllowedLookbackDuration;
    }
}
