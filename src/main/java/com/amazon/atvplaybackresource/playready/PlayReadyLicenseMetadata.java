/*
 * Turns the JSON object for one PlayReady license into an immutable value with six optional
 * fields, by either of two routes: a Jackson tree (JsonNode) or a streaming JsonParser. Both
 * routes fill a mutable Builder field by field and hand each value to a child parser: the rights
 * window parser, the output protection parser, the persistence enum parser or the shared string
 * parser. The private constructor then wraps every Builder slot in Optional. A field that fails
 * its contract check is reported through ServiceTypesProxy and left unset, so the other fields are
 * still parsed, and each public parse call runs inside a begin/end trace pair.
 */
package com.amazon.atvplaybackresource.playready;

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

/** Metadata describing a single PlayReady license. */
public class PlayReadyLicenseMetadata {
    /**
     * Each field is absent when its key was missing, when its value was JSON null or when it
     * failed to parse; once the object is built, these three cases can no longer be told apart.
     */
    public final Optional<String> consumptionDuration;
    public final Optional<OutputProtection> outputProtection;
    public final Optional<String> gracePeriod;
    public final Optional<PlayReadyLicensePersistence> persistenceType;
    public final Optional<String> keyId;
    public final Optional<PlayReadyRightsWindow> rightsWindow;

    /**
     * Only the Parser builds instances, through the Builder, and fromNullable turns each unset
     * (null) slot into Optional.absent().
     */
    private PlayReadyLicenseMetadata(final Builder builder) {
        consumptionDuration = Optional.fromNullable(builder.consumptionDuration);
        outputProtection = Optional.fromNullable(builder.outputProtection);
        gracePeriod = Optional.fromNullable(builder.gracePeriod);
        persistenceType = Optional.fromNullable(builder.persistenceType);
        keyId = Optional.fromNullable(builder.keyId);
        rightsWindow = Optional.fromNullable(builder.rightsWindow);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof PlayReadyLicenseMetadata)) {
            return false;
        }

        PlayReadyLicenseMetadata thatPlayReadyLicenseMetadata = (PlayReadyLicenseMetadata) object;
        // Compares field by field over the Optional wrappers, so two absent values count as equal;
        // this matches hashCode below.
        return Objects.equal(this.consumptionDuration, thatPlayReadyLicenseMetadata.consumptionDuration)
                && Objects.equal(this.outputProtection, thatPlayReadyLicenseMetadata.outputProtection)
                && Objects.equal(this.gracePeriod, thatPlayReadyLicenseMetadata.gracePeriod)
                && Objects.equal(this.persistenceType, thatPlayReadyLicenseMetadata.persistenceType)
                && Objects.equal(this.keyId, thatPlayReadyLicenseMetadata.keyId)
                && Objects.equal(this.rightsWindow, thatPlayReadyLicenseMetadata.rightsWindow);

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares; the trailing comma in the array
        // initializer adds no element.
        return Arrays.hashCode(new Object[] {
                consumptionDuration, outputProtection, gracePeriod, persistenceType, keyId, rightsWindow,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("consumptionDuration", consumptionDuration)
                .add("outputProtection", outputProtection)
                .add("gracePeriod", gracePeriod)
                .add("persistenceType", persistenceType)
                .add("keyId", keyId)
                .add("rightsWindow", rightsWindow)
                .toString();
    }

    /** Mutable holder for the parsed fields. */
    public static class Builder {
        /**
         * Slots start as null; the parse loops write them and leave them null when the value is
         * JSON null or its parse fails.
         */
        public String consumptionDuration;
        public OutputProtection outputProtection;
        public String gracePeriod;
        public PlayReadyLicensePersistence persistenceType;
        public String keyId;
        public PlayReadyRightsWindow rightsWindow;
    }

    /** Parser for PlayReadyLicenseMetadata model. */
    public static class Parser extends JacksonJsonParserBase<PlayReadyLicenseMetadata> {

        private final PlayReadyRightsWindow.Parser mPlayReadyRightsWindowParser;
        private final OutputProtection.Parser mOutputProtectionParser;
        /**
         * The same shared StringParser instance backs both the duration parser and the key id
         * parser, so consumptionDuration, gracePeriod and keyId are all kept as plain strings, and
         * nothing here checks the duration format.
         */
        private final SimpleParsers.StringParser mIso8601DurationParser;
        private final SimpleParsers.StringParser mkeyIdParser;
        private final EnumParser<PlayReadyLicensePersistence> mPlayReadyLicensePersistenceParser;

        /**
         * The child parsers are built once here and reused for every license this Parser reads.
         */
        public Parser(final ObjectMapper jackson) {
            super(jackson);
            mPlayReadyRightsWindowParser = new PlayReadyRightsWindow.Parser(jackson);
            mOutputProtectionParser = new OutputProtection.Parser(jackson);
            mIso8601DurationParser = SimpleParsers.StringParser.INSTANCE;
            mkeyIdParser = SimpleParsers.StringParser.INSTANCE;
            mPlayReadyLicensePersistenceParser = new EnumParser<>(PlayReadyLicensePersistence.class);
        }

        private PlayReadyLicenseMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks the node's shape before any field is read, passing the model name for the
            // error text.
            JsonParsingUtils.throwIfNotObject(node, "PlayReadyLicenseMetadata");

            final Builder builder =  new Builder();

            // Walks the object's field names. Unknown names fall to the default branch and are
            // ignored, and a JSON null value sets the slot to null without calling the child
            // parser.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "consumptionDuration":
                            builder.consumptionDuration = fieldValue.isNull() ? null : mIso8601DurationParser.parse(fieldValue);
                            break;
                        case "outputProtection":
                            builder.outputProtection = fieldValue.isNull() ? null : mOutputProtectionParser.parse(fieldValue);
                            break;
                        case "gracePeriod":
                            builder.gracePeriod = fieldValue.isNull() ? null : mIso8601DurationParser.parse(fieldValue);
                            break;
                        case "persistenceType":
                            builder.persistenceType = fieldValue.isNull() ? null : mPlayReadyLicensePersistenceParser.parse(fieldValue);
                            break;
                        case "keyId":
                            builder.keyId = fieldValue.isNull() ? null : mkeyIdParser.parse(fieldValue);
                            break;
                        case "rightsWindow":
                            builder.rightsWindow = fieldValue.isNull() ? null : mPlayReadyRightsWindowParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Only JsonContractException is caught, and it is handled per field: it is
                    // reported, and the loop moves on to the next name, leaving this slot as it
                    // was (null unless it was set earlier). IOException still ends the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            jce, fieldName + " failed to parse when parsing PlayReadyLicenseMetadata so we may drop this"
                                    + " from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlayReadyLicenseMetadata(builder);
        }

        @Override
        public PlayReadyLicenseMetadata parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace name ends in ':Parse' on the streaming route and ':ParseTree' on the tree
            // route. endTrace sits in finally, so the trace is closed even when parsing throws.
            final Object metricsToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlayReadyLicenseMetadata.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsToken);
            }
        }

        @Override
        public PlayReadyLicenseMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            final Object metricsToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlayReadyLicenseMetadata.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsToken);
            }
        }

        private PlayReadyLicenseMetadata parseInternal(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder =  new Builder();

            // Precondition: the caller has already moved the parser onto this license's
            // START_OBJECT token, and this call checks that before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Loops while JsonValidator.isInsideObject accepts the token. Example: for
            // {"keyId":"k1","extra":[1,2]}, the loop sees FIELD_NAME keyId, steps to the string
            // and hands it to mkeyIdParser. It then sees FIELD_NAME extra and steps to
            // START_ARRAY, where skipChildren jumps to the matching END_ARRAY, so the next
            // nextToken reaches the end of the object.
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so every child parser starts on its value's first
                    // token; each must consume through its value's last token for the loop to stay
                    // aligned.
                    final JsonToken valueToken = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "consumptionDuration":
                                // If a name repeats in the stream, the later value overwrites the
                                // earlier one.
                                builder.consumptionDuration = valueToken == JsonToken.VALUE_NULL
                                        ? null : mIso8601DurationParser.parse(parser);
                                break;
                            case "outputProtection":
                                builder.outputProtection = valueToken == JsonToken.VALUE_NULL ? null
                                        : mOutputProtectionParser.parse(parser);
                                break;
                            case "gracePeriod":
                                builder.gracePeriod = valueToken == JsonToken.VALUE_NULL
                                        ? null : mIso8601DurationParser.parse(parser);
                                break;
                            case "persistenceType":
                                builder.persistenceType = valueToken == JsonToken.VALUE_NULL
                                        ? null : mPlayReadyLicensePersistenceParser.parse(parser);
                                break;
                            case "keyId":
                                builder.keyId = valueToken == JsonToken.VALUE_NULL
                                        ? null : mkeyIdParser.parse(parser);
                                break;
                            case "rightsWindow":
                                builder.rightsWindow = valueToken == JsonToken.VALUE_NULL ? null
                                        : mPlayReadyRightsWindowParser.parse(parser);
                                break;
                            default:
                                // For an unknown name, skipChildren skips a whole nested object or
                                // array. For a scalar value it does nothing, and the next
                                // nextToken moves past the scalar.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // Recovers the same way as the tree route: the failed field stays unset
                        // and the loop carries on with the following token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce, fieldName + " failed to parse when "
                                + "parsing PlayReadyLicenseMetadata so we may drop this from the response (if field was"
                                + " required). Will try to continue parsing.");
                    }
                }
            }

            // Fields that never appeared are still null in the Builder and become absent.
            return new PlayReadyLicenseMetadata(builder);
        }
    }
}
