/*
 * Holds a customer's two autoplay choices as optional booleans, built from a mutable Builder and
 * read from JSON by a Parser with a streaming path and a tree path. A missing or null field stays
 * absent rather than defaulting to false, and no field is checked as required. Each parse path
 * resolves a field name in two steps, first by its String hashCode and then by exact text.
 * Contract errors are logged per field through ServiceTypesProxy and parsing continues, while the
 * public parse overloads wrap the work in a begin/end trace.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.atv.featureconfig.Config;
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

/**
 * Contains the fields belonging to a customer's autoplay preferences.
 */
public class AutoPlayCustomerPreferences extends Config {
    /**
     * Absent when the JSON omitted the key or sent null; when present, it holds the parsed true or
     * false.
     */
    @Nonnull
    public final Optional<Boolean> continuousPlaybackEnabled;
    @Nonnull
    public final Optional<Boolean> autoplayEnabled;

    /**
     * Wraps each nullable Builder Boolean in Optional, so a field the parser never set becomes
     * absent instead of false.
     */
    public AutoPlayCustomerPreferences(@Nonnull final Builder builder) {
        this.continuousPlaybackEnabled = Optional.fromNullable(builder.continuousPlaybackEnabled);
        this.autoplayEnabled = Optional.fromNullable(builder.autoplayEnabled);
    }

    /**
     * Equal only when the base Config part and both Optionals match, so an absent value differs
     * from a present false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof AutoPlayCustomerPreferences)) {
            return false;
        } else {
            final AutoPlayCustomerPreferences that = (AutoPlayCustomerPreferences) o;
            return super.equals(o)
                    && Objects.equal(this.continuousPlaybackEnabled, that.continuousPlaybackEnabled)
                    && Objects.equal(this.autoplayEnabled, that.autoplayEnabled);
        }
    }

    /**
     * Hashes the base Config hash together with both Optionals, the same fields that equals
     * compares.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {super.hashCode(),
                this.continuousPlaybackEnabled, this.autoplayEnabled });
    }

    /**
     * Prints only the two Optionals, not the base Config state.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("continuousPlaybackEnabled", this.continuousPlaybackEnabled);
        helper.add("autoplayEnabled", this.autoplayEnabled);
        return helper.toString();
    }

    /**
     * Boxed Booleans, so null can mean not given; a fresh Builder has both fields null.
     */
    public static class Builder extends Config.Builder {
        public Boolean continuousPlaybackEnabled;
        public Boolean autoplayEnabled;
    }

    /**
     * Holds the shared Boolean value parser; each call builds its own Builder, so nothing carries
     * over between parses.
     */
    public static class Parser extends JacksonJsonParserBase<AutoPlayCustomerPreferences> {
        @Nonnull
        private final SimpleParsers.BooleanParser mBooleanFieldParser =
                SimpleParsers.BooleanParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Requires the parser on the object's opening token, then walks field by field until the
         * object ends. Example: {"autoplayEnabled":false,"other":{"x":1}} sets autoplayEnabled to
         * present false, skips the nested object under other, and leaves continuousPlaybackEnabled
         * absent.
         */
        @Nonnull
        private AutoPlayCustomerPreferences parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken currentToken = jp.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Steps onto the value so the null test and the Boolean parser see the value
                    // token, not the name.
                    jp.nextToken();
                    final JsonToken childToken = jp.getCurrentToken();
                    try {
                        // Two-stage lookup: the outer switch buckets by hash code and the inner
                        // switch confirms the exact text, since different strings can share a
                        // hash. A hash match with other text falls to -1, and the same variable
                        // then holds the branch index 0, 1 or -1.
                        int fieldNameHash = currentName.hashCode();
                        switch (fieldNameHash) {
                            case 214879639:
                                switch (currentName) {
                                    case "continuousPlaybackEnabled":
                                        fieldNameHash = 0;
                                        break;
                                    default:
                                        fieldNameHash = -1;
                                        break;
                                }
                                break;
                            case 764699742:
                                switch (currentName) {
                                    case "autoplayEnabled":
                                        fieldNameHash = 1;
                                        break;
                                    default:
                                        fieldNameHash = -1;
                                        break;
                                }
                                break;
                            default:
                                fieldNameHash = -1;
                                break;
                        }

                        switch (fieldNameHash) {
                            case 0:
                                // An explicit null stores null, which the constructor turns into
                                // an absent Optional. If a key repeats, each occurrence overwrites
                                // what the earlier one stored.
                                builder.continuousPlaybackEnabled = (childToken == JsonToken.VALUE_NULL ? null : this.mBooleanFieldParser.parse(jp));
                                break;
                            case 1:
                                builder.autoplayEnabled = (childToken == JsonToken.VALUE_NULL ? null : this.mBooleanFieldParser.parse(jp));
                                break;
                            default:
                                // Unknown name: skipChildren consumes a nested object or array
                                // whole, so the loop's next token is the following field name.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // Only contract errors are caught and logged with the field name; the
                        // field keeps its earlier value and parsing continues. IO and parse errors
                        // still escape.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                                currentName + " failed to parse when parsing AutoPlayCustomerPreferences so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No required-field checks here, so an object with neither key yields a value with
            // both fields absent.
            return new AutoPlayCustomerPreferences(builder);
        }

        /**
         * Same lookup and null rules over a JsonNode. Names other than the two known ones fall
         * through the second switch, and no skipping is needed because the tree is already fully
         * read.
         */
        @Nonnull
        private AutoPlayCustomerPreferences parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Fails at once if the node is not an object, before any Builder field is set.
            JsonParsingUtils.throwIfNotObject(tree, "AutoPlayCustomerPreferences");

            final Builder builder = new Builder();
            for (final Iterator<String> fields = tree.fieldNames(); fields.hasNext();) {
                String currentName = fields.next();
                // An explicit JSON null arrives as a node whose isNull is true, not as Java null,
                // and the checks below rely on that.
                JsonNode fieldValue = tree.get(currentName);

                try {
                    int fieldNameHash = currentName.hashCode();
                    switch (fieldNameHash) {
                        case 214879639:
                            switch (currentName) {
                                case "continuousPlaybackEnabled":
                                    fieldNameHash = 0;
                                    break;
                                default:
                                    fieldNameHash = -1;
                                    break;
                            }
                            break;
                        case 764699742:
                            switch (currentName) {
                                case "autoplayEnabled":
                                    fieldNameHash = 1;
                                    break;
                                default:
                                    fieldNameHash = -1;
                                    break;
                            }
                            break;
                        default:
                            fieldNameHash = -1;
                            break;
                    }

                    switch (fieldNameHash) {
                        case 0:
                            builder.continuousPlaybackEnabled = (fieldValue.isNull() ? null : this.mBooleanFieldParser.parse(fieldValue));
                            break;
                        case 1:
                            builder.autoplayEnabled = (fieldValue.isNull() ? null : this.mBooleanFieldParser.parse(fieldValue));
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            currentName + " failed to parse when parsing AutoPlayCustomerPreferences so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // As in the streaming path, no field is required, so an empty object gives both fields
            // absent.
            return new AutoPlayCustomerPreferences(builder);
        }

        /**
         * Tree entry point: opens a trace under its own name and ends it in finally, whether
         * parsing returns or throws.
         */
        @Nonnull
        @Override
        public AutoPlayCustomerPreferences parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final Object traceMarker =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AutoPlayCustomerPreferences:ParseTree");

            try {
                return this.parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceMarker);
            }
        }

        /**
         * Streaming entry point with a separate trace name; the finally block closes the trace on
         * every exit.
         */
        @Nonnull
        @Override
        public AutoPlayCustomerPreferences parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Object traceMarker =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AutoPlayCustomerPreferences:Parse");

            try {
                return this.parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceMarker);
            }
        }
    }
}
