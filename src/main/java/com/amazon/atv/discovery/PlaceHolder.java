/*
 * Models a placeholder item as an Item subtype with a required placeHolderType string and optional
 * text, and parses it from JSON. The nested Parser accepts either a streaming token source or a
 * prebuilt tree. Both paths fill a mutable Builder, including the type, version, analytics,
 * metadata and debugAttributes fields inherited from the Item builder. A field that throws a
 * contract failure is logged, and reading continues with the next field. Once all fields are read,
 * type, version and placeHolderType are checked before the immutable PlaceHolder is built.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * An item used as a placeholder.
 */
public class PlaceHolder extends Item {
    /**
     * Absent when the JSON left out text or sent null.
     */
    public final Optional<String> text;
    /**
     * Kept as a plain string rather than an enum, so any string value in the JSON is accepted.
     */
    @Nonnull public final String placeHolderType;

    /**
     * Private, so instances come from the nested Parser. A null placeHolderType makes
     * Preconditions throw NullPointerException, while a null text becomes Optional.absent().
     */
    private PlaceHolder(@Nonnull final Builder builder) {
        super(builder);
        text = Optional.fromNullable(builder.text);
        placeHolderType = Preconditions.checkNotNull(builder.placeHolderType, "Unexpected null field: placeHolderType");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaceHolder)) {
            return false;
        }
        final PlaceHolder other = (PlaceHolder) obj;
        // Requires a PlaceHolder whose Item-level state matches via super.equals, then compares
        // text and placeHolderType by value.
        return super.equals(obj)
                && Objects.equal(text, other.text)
                && Objects.equal(placeHolderType, other.placeHolderType);
    }

    @Override
    public int hashCode() {
        // Includes the Item hash, so instances that are equal under equals also hash alike.
        return Arrays.hashCode(new Object[] {super.hashCode(),
                text,
                placeHolderType});
    }

    @Override
    public String toString() {
        // Prints only text and placeHolderType, not the values inherited from Item.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", text);
        helper.add("placeHolderType", placeHolderType);
        return helper.toString();
    }

    /**
     * Builds PlaceHolder instances from JSON, reusing across calls the value parsers created in
     * its constructor.
     */
    public static class Parser extends JacksonJsonParserBase<PlaceHolder> {
        private final StringParser mStringParser;
        private final MapParser<String, String> mStringMapParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final Analytics.Parser mAnalyticsParser;


        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mStringParser = StringParser.INSTANCE;
            mStringMapParser = MapParser.newParser(StringParser.INSTANCE, StringParser.INSTANCE);
            mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
            mAnalyticsParser = new Analytics.Parser(mapper);
        }

        @Override
        public PlaceHolder parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace span whether parsing returns or throws.
            final Object traceId = serviceTypes.beginTrace("PlaceHolder:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(traceId);
            }
        }

        @Override
        public PlaceHolder parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A distinct trace name marks the tree-based entry point.
            final Object traceId = serviceTypes.beginTrace("PlaceHolder:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypes.endTrace(traceId);
            }
        }

        /**
         * Must be called with the parser on START_OBJECT, and reads until the token leaves that
         * object.
         */
        private PlaceHolder parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException  {

            final Builder builder = new Builder();

            // Throws right away if the current token is not the start of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens are acted on; each value is consumed inside its branch
                // before the loop asks for the next token.
                switch(token) {
                    case FIELD_NAME:
                        final String parsedName = parser.getCurrentName();
                        // Steps onto the value so the null test below sees the value's token, not
                        // the name's.
                        parser.nextToken();
                        final JsonToken valueToken = parser.getCurrentToken();
                        try {
                            // A repeated key overwrites the earlier value in the builder.
                            switch(parsedName) {
                                case "type":
                                builder.type = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mItemTypeParser.parse(parser);
                                break;
                            case "version":
                                // A null version is turned into a contract failure rather than an
                                // absent value. It is logged below, and the later check still sees
                                // version unset.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "analytics":
                                builder.analytics = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mAnalyticsParser.parse(parser);
                                break;
                            case "metadata":
                                builder.metadata = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mStringMapParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mStringParser.parse(parser);
                                break;
                                case "text":
                                    builder.text = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mStringParser.parse(parser);
                                    break;
                                case "placeHolderType":
                                    builder.placeHolderType = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mStringParser.parse(parser);
                                    break;
                                default:
                                    // Skips an unknown field's value; for an object or array,
                                    // skipChildren jumps to its matching close token, and for a
                                    // scalar it does nothing.
                                    parser.skipChildren();
                            }
                        } catch (final JsonContractException e) {
                            // Logs which field failed, then continues reading the remaining
                            // fields.
                            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            serviceTypes.exception(e, parsedName + " failed to parse when parsing " +
                                    PlaceHolder.class.getSimpleName() +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                }

            }
            // These checks run after the whole object is read, so a required field that was
            // missing, null or failed above is caught here.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.placeHolderType, this, "placeHolderType");
            return new PlaceHolder(builder);
        }

        /**
         * Same field and null rules as the streaming path, applied to a tree that is already in
         * memory.
         */
        private PlaceHolder parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a node that is not an object before the builder is created.
            JsonParsingUtils.throwIfNotObject(jsonNode, PlaceHolder.class.getSimpleName());

            final Builder builder = new Builder();

            for (final Iterator<String> iter = jsonNode.fieldNames();
                    iter.hasNext();) {
                final String parsedName = iter.next();
                final JsonNode valueNode = jsonNode.get(parsedName);
                try {
                    // No default branch is needed, because unknown keys in a tree hold no unread
                    // tokens.
                    switch(parsedName) {
                    case "type":
                        builder.type = (valueNode.isNull()) ?
                                null : mItemTypeParser.parse(valueNode);
                        break;
                    case "version":
                        // Null is not accepted for the primitive version; the failure is logged
                        // like the others, leaving version unset.
                        if (valueNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                        break;
                    case "analytics":
                        builder.analytics = (valueNode.isNull()) ?
                                null : mAnalyticsParser.parse(valueNode);
                        break;
                    case "metadata":
                        builder.metadata = (valueNode.isNull()) ?
                                null : mStringMapParser.parse(valueNode);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = (valueNode.isNull()) ?
                                null : mStringParser.parse(valueNode);
                        break;
                        case "text":
                            builder.text = (valueNode.isNull()) ?
                                    null : mStringParser.parse(valueNode);
                            break;
                        case "placeHolderType":
                            builder.placeHolderType = (valueNode.isNull()) ?
                                    null : mStringParser.parse(valueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // One bad field is logged, and the loop moves on to the next key.
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypes.exception(e, parsedName + " failed to parse when parsing " +
                            PlaceHolder.class.getSimpleName() +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required-field checks run once every key has been visited.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.placeHolderType, this, "placeHolderType");
            return new PlaceHolder(builder);
        }
    }

    /** Builder for PlaceHolder */
    public static class Builder extends Item.Builder {
        /**
         * Public mutable fields that default to null. The constructor maps a null text to absent
         * and rejects a null placeHolderType.
         */
        public String text;
        public String placeHolderType;
    }
}
