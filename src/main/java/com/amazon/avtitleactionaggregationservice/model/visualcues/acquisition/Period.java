/*
 * Parses a JSON object with optional "duration" and "unit" keys into an immutable Period. The
 * integer and string parsers are shared singleton instances, not built per Parser. The streaming
 * and tree entry points each trace their call on the proxy singleton and delegate to a matching
 * parseInternal. Both paths fill a Builder, report and skip a field whose value fails with
 * JsonContractException, and build the Period from whatever was set. The two fields are stored
 * separately, so a Period can carry a duration without a unit, or a unit without a duration.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Period {

    /**
     * The numerical value for this period.  Works in conjunction with the
     * unit to determine the total duration for this period.  For example,
     * a duration of 10 and a unit of DAYS defines a period of 10 days.
     */
    @Nonnull
    public final Optional<Integer> duration;

    /**
     * The time duration unit for this period.  Works in
     * conjunction with the duration property
     */
    @Nonnull
    public final Optional<String> unit;

    /**
     * Null Builder fields become Optional.absent(), so a missing key, a JSON null and a failed
     * field all end up absent.
     */
    private Period(@Nonnull final Builder builder) {
        this.duration = Optional.fromNullable(builder.duration);
        this.unit = Optional.fromNullable(builder.unit);
    }

    /**
     * Equal when both duration and unit Optionals are equal; an absent field matches only another
     * absent field.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Period)) {
            return false;
        } else {
            final Period o = (Period) obj;
            return Objects.equal(duration, o.duration)
                    && Objects.equal(unit, o.unit);
        }
    }

    /**
     * Hashes the same two fields that equals compares, so equal periods give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{ duration, unit });
    }

    @SuppressWarnings({"checkstyle:MissingJavadocMethod", "PMD.GuavaUnnecessaryMethodReturns"})
    @Nonnull
    @Override
    public String toString() {
        // Absent fields still appear, printed in their Optional form.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("duration", duration);
        helper.add("unit", unit);
        return helper.toString();
    }

    /**
     * Mutable holder with no validation; the parsers set its fields one key at a time.
     */
    public static class Builder {
        @Nullable
        public Integer duration;

        @Nullable
        public String unit;
    }

    public static class Parser extends JacksonJsonParserBase<Period> {
        /**
         * Both scalar parsers are shared INSTANCE singletons, so each Parser only adds references
         * to them.
         */
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Needs nothing beyond the mapper, since no nested object parsers are involved.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: {"duration": null, "unit": "WEEKS", "x": 3} gives an absent duration, a unit
         * of "WEEKS", and ignores "x".
         */
        @Nonnull
        private Period parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Outside the per-field try block, so a failure here reaches the caller instead of
            // being reported.
            JsonParsingUtils.throwIfNotObject(node, "Period");
            final Builder builder = new Builder();
            final Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String currentName = iter.next();
                JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "duration":
                            // A JSON null never reaches the integer parser; it leaves duration
                            // null and therefore absent.
                            if (!value.isNull()) {
                                builder.duration = mIntegerParser.parse(value);
                            } else {
                                builder.duration = null;
                            }
                            break;
                        case "unit":
                            if (!value.isNull()) {
                                builder.unit = mStringParser.parse(value);
                            } else {
                                builder.unit = null;
                            }
                            break;
                        // Unknown keys are ignored; the tree needs no skipping.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. The field keeps whatever the Builder
                    // held, and the loop continues with the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName + " failed to parse when parsing Period so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            return new Period(builder);
        }

        @Nonnull
        public Period parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Period:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        public Period parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Period:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Period parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // A parser not yet on the opening brace fails here, before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field-name tokens are handled; anything else moves on to the next token.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value, so the scalar parser or skipChildren starts at the
                // value token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "duration":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.duration = mIntegerParser.parse(parser);
                            } else {
                                builder.duration = null;
                            }
                            break;
                        case "unit":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.unit = mStringParser.parse(parser);
                            } else {
                                builder.unit = null;
                            }
                            break;
                        default:
                            // Consumes an unknown object or array value whole, so its inner keys
                            // are not read as duration or unit. For a scalar value this does
                            // nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName + " failed to parse when parsing Period so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            // Any key that was not seen, or that failed to parse, is left absent.
            return new Period(builder);
        }
    }
}
