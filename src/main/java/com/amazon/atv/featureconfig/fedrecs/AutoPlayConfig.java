/*
 * Holds six autoplay settings as an immutable value. A mutable Builder collects them, and a Parser
 * reads them from JSON, either from a streaming JsonParser or from an already-read JsonNode tree.
 * Both parse paths fill one fresh Builder field by field, map each known name to an index, and
 * treat a JSON null on a primitive field as a contract error. A per-field contract error is logged
 * through ServiceTypesProxy rather than aborting, so a bad field keeps its Builder default. The
 * public parse overloads wrap the private workers in a begin/end trace pair, and the constructor
 * copies the Builder, wrapping the two nullable reference fields in Optional.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.atv.featureconfig.Config;
import com.amazon.atv.featureconfig.ImageType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * Contains the fields that configure the behavior of autoplay.
 */
public class AutoPlayConfig extends Config {
    @Nonnull
    public final boolean continuousPlaybackEnabled;
    @Nonnull
    public final boolean showAutoplayCard;
    @Nonnull
    public final boolean autoplayEnabled;
    /**
     * Absent when the JSON omitted the field or sent null for it, because the constructor wraps
     * the Builder's nullable value with fromNullable.
     */
    @Nonnull
    public final Optional<ImageType> autoplayCardPreferredImage;
    @Nonnull
    public final Optional<String> autoplayCardText;
    /**
     * Plain int with no range check in the parser; it is 0 when the JSON omits the field, since
     * that is the Builder's default.
     */
    public final int numTitlesToAutoplay;

    /**
     * Reads each Builder value once into a final field, so later changes to the Builder do not
     * reach an already built config.
     */
    public AutoPlayConfig(@Nonnull final Builder builder) {
        this.continuousPlaybackEnabled = builder.continuousPlaybackEnabled;
        this.showAutoplayCard = builder.showAutoplayCard;
        this.autoplayEnabled = builder.autoplayEnabled;
        this.autoplayCardPreferredImage = Optional.fromNullable(builder.autoplayCardPreferredImage);
        this.autoplayCardText = Optional.fromNullable(builder.autoplayCardText);
        this.numTitlesToAutoplay = builder.numTitlesToAutoplay;
    }

    /**
     * Equal only when the base Config part agrees and all six autoplay fields match; Objects.equal
     * compares the primitives as boxed values.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof AutoPlayConfig)) {
            return false;
        } else {
            final AutoPlayConfig that = (AutoPlayConfig) o;
            return super.equals(o)
                && Objects.equal(this.continuousPlaybackEnabled, that.continuousPlaybackEnabled)
                && Objects.equal(this.showAutoplayCard, that.showAutoplayCard)
                && Objects.equal(this.autoplayEnabled, that.autoplayEnabled)
                && Objects.equal(this.autoplayCardPreferredImage, that.autoplayCardPreferredImage)
                && Objects.equal(this.autoplayCardText, that.autoplayCardText)
                && Objects.equal(this.numTitlesToAutoplay, that.numTitlesToAutoplay);
        }
    }

    /**
     * Combines the base Config hash with the same six fields that equals compares, so equal
     * configs hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(),
                this.continuousPlaybackEnabled, this.showAutoplayCard, this.autoplayEnabled,
                this.autoplayCardPreferredImage, this.autoplayCardText, this.numTitlesToAutoplay });
    }

    /**
     * Lists only the six autoplay fields; the base Config state does not appear in the output.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("continuousPlaybackEnabled", this.continuousPlaybackEnabled);
            helper.add("showAutoplayCard", this.showAutoplayCard);
            helper.add("autoplayEnabled", this.autoplayEnabled);
            helper.add("autoplayCardPreferredImage", this.autoplayCardPreferredImage);
            helper.add("autoplayCardText", this.autoplayCardText);
            helper.add("numTitlesToAutoplay", this.numTitlesToAutoplay);
        return helper.toString();
    }

    /**
     * Mutable holder that the parser fills one field at a time. A field never set keeps the Java
     * default of false, 0 or null, so a missing boolean reads as false in the built config.
     */
    public static class Builder extends Config.Builder {
        public boolean continuousPlaybackEnabled;
        public boolean showAutoplayCard;
        public boolean autoplayEnabled;
        public ImageType autoplayCardPreferredImage;
        public String autoplayCardText;
        public int numTitlesToAutoplay;
    }

    /**
     * Keeps one enum parser for ImageType and the shared string parser. Each parse call makes its
     * own Builder, so no per-call state lives on the instance.
     */
    public static class Parser extends JacksonJsonParserBase<AutoPlayConfig> {
        @Nonnull
        private final EnumParser<ImageType> mImageTypeParser =
                new EnumParser<>(ImageType.class);
        @Nonnull
        private final SimpleParsers.StringParser mStringFieldParser =
                SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Walks the object token by token. For each FIELD_NAME it steps onto the value, picks a
         * branch by name, and either stores the value or skips it. Example:
         * {"autoplayEnabled":null,"numTitlesToAutoplay":3} logs a contract error for
         * autoplayEnabled, which stays false, and yields numTitlesToAutoplay 3.
         */
        @Nonnull
        private AutoPlayConfig parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have the parser positioned on the object's opening token;
            // any other token fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass advances one token, and tokens other than FIELD_NAME are passed over by
            // the if below.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken currentToken = jp.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Moves from the name onto its value, so childToken is the value's first token
                    // and the value parsers below start reading there.
                    jp.nextToken();
                    final JsonToken childToken = jp.getCurrentToken();
                    try {
                        int fieldIndex;
                        // Turns the field name into an index for the second switch to dispatch on;
                        // unknown names get -1.
                        switch (currentName) {
                            case "continuousPlaybackEnabled":
                                fieldIndex = 0;
                                break;
                            case "showAutoplayCard":
                                fieldIndex = 1;
                                break;
                            case "autoplayEnabled":
                                fieldIndex = 2;
                                break;
                            case "autoplayCardPreferredImage":
                                fieldIndex = 3;
                                break;
                            case "autoplayCardText":
                                fieldIndex = 4;
                                break;
                            case "numTitlesToAutoplay":
                                fieldIndex = 5;
                                break;
                            default:
                                fieldIndex = -1;
                                break;
                        }
                        switch (fieldIndex) {
                            case 0:
                                // A JSON null cannot be stored in a primitive, so it is raised as
                                // a contract error, caught below, and the Builder keeps false.
                                if (childToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field continuousPlaybackEnabled can't be null");
                                }

                                builder.continuousPlaybackEnabled = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case 1:
                                if (childToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field showAutoplayCard can't be null");
                                }

                                builder.showAutoplayCard = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case 2:
                                if (childToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field autoplayEnabled can't be null");
                                }

                                builder.autoplayEnabled = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case 3:
                                // Nullable field: an explicit null clears any value an earlier
                                // repeat of the same key stored, and otherwise the enum parser
                                // reads the token.
                                builder.autoplayCardPreferredImage = (childToken == JsonToken.VALUE_NULL ? null : this.mImageTypeParser.parse(jp));
                                break;
                            case 4:
                                builder.autoplayCardText = (childToken == JsonToken.VALUE_NULL ? null : this.mStringFieldParser.parse(jp));
                                break;
                            case 5:
                                if (childToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field numTitlesToAutoplay can't be null");
                                }

                                // Each case simply overwrites its Builder field, so if a key
                                // repeats, its last occurrence wins.
                                builder.numTitlesToAutoplay = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            default:
                                // Unknown field: skipChildren consumes a whole nested object or
                                // array so the loop resumes at the next name. For a scalar value
                                // it does nothing, and the next nextToken moves past it.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // Only contract errors are caught; they are logged with the field name and
                        // parsing moves on, so one malformed field does not fail the whole object.
                        // IOException and JsonParseException still propagate.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            currentName + " failed to parse when parsing AutoPlayConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Checks the three fields treated as required, passing this parser and the field name
            // for reporting; showAutoplayCard is not among them.
            JsonParsingUtils.checkNotNull(builder.continuousPlaybackEnabled, this, "continuousPlaybackEnabled");
            JsonParsingUtils.checkNotNull(builder.autoplayEnabled, this, "autoplayEnabled");
            JsonParsingUtils.checkNotNull(builder.numTitlesToAutoplay, this, "numTitlesToAutoplay");

            return new AutoPlayConfig(builder);
        }

        /**
         * Same field rules as the streaming worker, but over a fully built JsonNode, so there is
         * no token position to manage and nothing to skip. Names outside the six fall through the
         * second switch untouched.
         */
        @Nonnull
        private AutoPlayConfig parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "AutoPlayConfig");

            final Builder builder = new Builder();
            // Iterates the object's field names. tree.get returns a NullNode rather than Java null
            // for an explicit JSON null, which is why the cases below test isNull.
            for (final Iterator<String> fields = tree.fieldNames(); fields.hasNext();) {
                String currentName = fields.next();
                JsonNode fieldValue = tree.get(currentName);

                try {
                    int fieldIndex;
                    switch (currentName) {
                        case "continuousPlaybackEnabled":
                            fieldIndex = 0;
                            break;
                        case "showAutoplayCard":
                            fieldIndex = 1;
                            break;
                        case "autoplayEnabled":
                            fieldIndex = 2;
                            break;
                        case "autoplayCardPreferredImage":
                            fieldIndex = 3;
                            break;
                        case "autoplayCardText":
                            fieldIndex = 4;
                            break;
                        case "numTitlesToAutoplay":
                            fieldIndex = 5;
                            break;
                        default:
                            fieldIndex = -1;
                            break;
                    }

                    switch (fieldIndex) {
                        case 0:
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field continuousPlaybackEnabled can't be null");
                            }

                            builder.continuousPlaybackEnabled = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case 1:
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field showAutoplayCard can't be null");
                            }

                            builder.showAutoplayCard = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case 2:
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field autoplayEnabled can't be null");
                            }

                            builder.autoplayEnabled = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case 3:
                            builder.autoplayCardPreferredImage = (fieldValue.isNull() ? null : this.mImageTypeParser.parse(fieldValue));
                            break;
                        case 4:
                            builder.autoplayCardText = (fieldValue.isNull() ? null : this.mStringFieldParser.parse(fieldValue));
                            break;
                        case 5:
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field numTitlesToAutoplay can't be null");
                            }

                            builder.numTitlesToAutoplay = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                        currentName + " failed to parse when parsing AutoPlayConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same three checks as the streaming path, so both entry points apply the same
            // required-field list.
            JsonParsingUtils.checkNotNull(builder.continuousPlaybackEnabled, this, "continuousPlaybackEnabled");
            JsonParsingUtils.checkNotNull(builder.autoplayEnabled, this, "autoplayEnabled");
            JsonParsingUtils.checkNotNull(builder.numTitlesToAutoplay, this, "numTitlesToAutoplay");

            return new AutoPlayConfig(builder);
        }

        /**
         * Entry point for an already-parsed tree. It brackets the work in a trace named for tree
         * parsing, and the finally block ends the trace even when parsing throws.
         */
        @Nonnull
        @Override
        public AutoPlayConfig parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final Object traceMarker = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AutoPlayConfig:ParseTree");

            try {
                return this.parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceMarker);
            }
        }

        /**
         * Streaming entry point with its own trace name, so the two input kinds can be told apart
         * in traces; endTrace runs whether the worker returns or throws.
         */
        @Nonnull
        @Override
        public AutoPlayConfig parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Object traceMarker = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AutoPlayConfig:Parse");

            try {
                return this.parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceMarker);
            }
        }
    }
}
