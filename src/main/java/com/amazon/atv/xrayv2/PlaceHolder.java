/*
 * Holds one card element decoded from JSON: a required placeHolderType string, an optional text
 * string, and the type, version, debugAttributes, metadata and analytics values that Item.Builder
 * carries. Parser fills a mutable Builder from either a streaming JsonParser or a JsonNode tree,
 * logging and skipping any field whose parse throws JsonContractException. It then checks
 * placeHolderType, type and version with JsonParsingUtils.checkNotNull before calling the private
 * constructor. Unlike text, placeHolderType must be non-null, and the constructor enforces this
 * again with Preconditions.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;

/**
 * This class represents an object that can be placed anywhere on the card.
 */
public class PlaceHolder extends Item {

    /**
     * This is the text that we want to display.
     */
    public final com.google.common.base.Optional<String> text;

    /**
     *  Indicates the type of this element.
     */
    public final String placeHolderType;

    /**
     * Reads the builder once. A null text becomes Optional.absent(), while a null placeHolderType
     * makes Preconditions.checkNotNull throw NullPointerException with the given message.
     */
    private PlaceHolder(Builder builder) {
        super(builder);
        this.text = com.google.common.base.Optional.fromNullable(builder.text);
        this.placeHolderType =
                com.google.common.base.Preconditions.checkNotNull(builder.placeHolderType, "Unexpected null field: placeHolderType");
    }

    /**
     * Equal only when Item.equals agrees and both text and placeHolderType match. The Optional
     * wrappers treat absent and absent as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaceHolder)) {
            return false;
        }
        final PlaceHolder that = (PlaceHolder)obj;
        return super.equals(obj)
            && com.google.common.base.Objects.equal(this.text, that.text)
            && com.google.common.base.Objects.equal(this.placeHolderType, that.placeHolderType);
    }

    /**
     * Hashes super.hashCode(), text and placeHolderType, matching equals. Arrays.hashCode starts
     * at 1 and computes 31 * running + element hash for each entry.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(
                new Object[]{super.hashCode(), this.text, this.placeHolderType});
    }

    /**
     * Prints only text and placeHolderType; inherited Item fields are left out of the output.
     */
    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper helper =
                com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("text", this.text);
        helper.add("placeHolderType", this.placeHolderType);
        return helper.toString();
    }

    /**
     * Mutable fields that Parser fills; nothing is validated until the PlaceHolder constructor
     * runs.
     */
    public static class Builder extends Item.Builder {

        /**
         * This is the text that we want to display.
         */
        public String text;

        /**
         *  Indicates the type of this element.
         */
        public String placeHolderType;
    }

    /**
     * A parser for {@link PlaceHolder}.
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<PlaceHolder> {

        /**
         * The sub-parsers are built once for each Parser instance and reused for every object it
         * parses.
         */
        private final com.amazon.avod.util.json.EnumParser<ItemType> mItemTypeParser;
        /**
         * Parses metadata as String keys mapped to String values.
         */
        private final com.amazon.avod.util.json.MapParser<String, String> mStringMapParser;
        private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        /**
         * Public constructor
         * @param mapper the {@link ObjectMapper} to parse with
         */
        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mItemTypeParser = new com.amazon.avod.util.json.EnumParser<ItemType>(ItemType.class);
            // The Analytics parser shares this parser's ObjectMapper.
            this.mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
            // The shared StringParser.INSTANCE reads text, placeHolderType, debugAttributes and
            // both the keys and values of metadata.
            com.amazon.avod.util.json.SimpleParsers.StringParser stringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            this.mStringMapParser = com.amazon.avod.util.json.MapParser.newParser(stringParser, stringParser);
            this.mStringParser = stringParser;
        }

            /**
             * Streaming path. The parser must already sit on the object's START_OBJECT token,
             * which JsonValidator.checkEqual verifies before any field is read.
             */
            private PlaceHolder parseInternal(final com.fasterxml.jackson.core.JsonParser json) throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final PlaceHolder.Builder builder = new PlaceHolder.Builder();
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, json.getCurrentToken(), json);

            for (com.fasterxml.jackson.core.JsonToken token = json.nextToken();
                 com.amazon.avod.util.json.JsonValidator.isInsideObject(token);
                 token = json.nextToken())
            {

                // Only FIELD_NAME tokens start a field; other tokens are passed over until
                // JsonValidator.isInsideObject stops the loop.
                if (token != com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = json.getCurrentName();

                // Moves onto the value, so that the VALUE_NULL test and the sub-parser both see
                // the value rather than the name.
                json.nextToken();
                final com.fasterxml.jackson.core.JsonToken currentToken = json.getCurrentToken();

                try {
                    // A later repeat of a field name replaces the earlier value in the builder. A
                    // JSON null stores null without calling a sub-parser.
                    switch(fieldName) {
                    case "text":
                        builder.text = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "placeHolderType":
                        builder.placeHolderType = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "type":
                        builder.type = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(json);
                        break;
                    case "version":
                        {
                            // version goes through parsePrimitiveInt, so a JSON null is turned
                            // into a JsonContractException, which the catch below logs instead of
                            // rethrowing.
                            if (currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field version can't be null");
                            }

                            builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(json);
                            break;
                        }
                    case "debugAttributes":
                        builder.debugAttributes = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "metadata":
                        builder.metadata = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringMapParser.parse(json);
                        break;
                    case "analytics":
                        {
                            builder.analytics = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(json);
                            break;
                        }
                    default:
                        // skipChildren passes over a nested object or array in one step and does
                        // nothing for a scalar, keeping the loop aligned on the next field name.
                        // For example, an unknown "style":{"a":1} is skipped whole.
                        json.skipChildren();
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // The failed field is reported and parsing moves on, leaving that builder
                    // field at its earlier value. IOException and JsonParseException propagate to
                    // the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaceHolder so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the loop, so a missing field and one that
            // failed to parse reach the same check. text is optional and is not checked.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.placeHolderType, this, "placeHolderType");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type, this, "type");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PlaceHolder(builder);
        }

        /**
         * Traces the streaming parse as PlaceHolder:Parse; the finally block ends the trace even
         * when parsing throws.
         */
        @Override
        public PlaceHolder parse(final com.fasterxml.jackson.core.JsonParser json)
                throws IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy traceCollector = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object perf = traceCollector.beginTrace("PlaceHolder:Parse");
            try {
                return parseInternal(json);
            } finally {
                traceCollector.endTrace(perf);
            }
        }

        /**
         * Tree variant, traced separately as PlaceHolder:ParseTree, with the trace ended in
         * finally.
         */
        @Override
        public PlaceHolder parse(final JsonNode jsonNode)
                throws IOException,
                com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy traceCollector = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object perf = traceCollector.beginTrace("PlaceHolder:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                traceCollector.endTrace(perf);
            }
        }

        /**
         * Tree path. throwIfNotObject runs on the node first, then each name from fieldNames() is
         * looked up with get(). Unknown names fall to the default case with nothing to skip, since
         * the whole tree is already in memory.
         */
        private PlaceHolder parseInternal(final JsonNode jsonNode) throws IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(jsonNode, "PlaceHolder");
            final Builder builder = new Builder();
            final Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode jsonField = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                    case "text":
                        builder.text = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "placeHolderType":
                        builder.placeHolderType = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "type":
                        builder.type = jsonField.isNull() ? null : mItemTypeParser.parse(jsonField);
                        break;
                    case "version":
                        {
                            // Same rule as the streaming path: a null version throws, and the
                            // catch below logs it.
                            if (jsonField.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field version can't be null");
                            }

                            builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(jsonField);
                            break;
                        }
                    case "debugAttributes":
                        builder.debugAttributes = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "metadata":
                        builder.metadata = jsonField.isNull() ? null : mStringMapParser.parse(jsonField);
                        break;
                    case "analytics":
                        {
                            builder.analytics = jsonField.isNull() ? null : mAnalyticsParser.parse(jsonField);
                            break;
                        }
                    default:
                        break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Logged and swallowed for each field, matching the streaming path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaceHolder so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs the same three required-field checks as the streaming path.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.placeHolderType, this, "placeHolderType");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type, this, "type");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PlaceHolder(builder);
        }

    }
}
