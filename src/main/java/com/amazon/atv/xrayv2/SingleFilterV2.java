/*
 * Holds one immutable filter entry that adds a required filterValue to the fields inherited from
 * FilterBase, and builds it from JSON. The nested Parser has two entry points, one over a Jackson
 * tree node and one over a streaming parser. Each wraps its work in a begin/end trace and fills a
 * mutable Builder one field at a time. A JsonContractException raised by a single field is logged
 * and swallowed so the remaining fields still parse. The required fields are checked after the
 * loop, and only then is the private constructor called, which checks filterValue again.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Contract used for individual filter objects in a page-structure. This is sometimes referred to as a sub-filter.
 */
public class SingleFilterV2 extends FilterBase {
/**
 * Mutable staging area that the Parser fills one JSON field at a time; besides filterValue it also
 * receives the inherited text, type, version and filterKey before the whole builder goes to the
 * private constructor.
 */
public static class Builder extends FilterBase.Builder {
    /**
     * This field instructs the client to match certain page-structure regions with other regions.
     */
    public FilterValueBase filterValue;
}

    /**
     * This field instructs the client to match certain page-structure regions with other regions.
     */
    public final FilterValueBase filterValue;

    /**
     * Private, so within the shown code only the nested Parser creates instances. FilterBase's
     * constructor runs first; then a null filterValue throws NullPointerException, so filterValue
     * is never null when equals, hashCode or toString run.
     */
    private SingleFilterV2(final Builder builder) {
        super(builder);
        this.filterValue = Preconditions.checkNotNull(builder.filterValue, "Unexpected null field: filterValue");
    }

    /**
     * Equal only when the inherited fields match through super.equals and the filterValue values
     * are equal; the instanceof test also admits subclass instances.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SingleFilterV2)) {
            return false;
        }

        final SingleFilterV2 otherSingleFilterV2 = (SingleFilterV2) other;
        return super.equals(other) && Objects.equal(filterValue, otherSingleFilterV2.filterValue);
    }

    /**
     * Combines the inherited hash with filterValue, the same two parts equals compares, so equal
     * objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                            super.hashCode(),
                            filterValue
                        }
        );
    }

    /**
     * Prints the simple class name with filterValue only, e.g. SingleFilterV2{filterValue=...};
     * the inherited fields are not added here.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("filterValue", filterValue);
        return helper.toString();
    }

    /**
     * Parser for mapping a JSON node to a SingleFilterV2 Java object.
     */
    public static class Parser extends JacksonJsonParserBase<SingleFilterV2> {
        private final FilterValueBase.Parser mFilterValueBaseParser;
        private final EnumParser<FilterType> mFilterTypeParser = new EnumParser(FilterType.class);
        /**
         * Shared string parser, used for both text and filterKey.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // The filterValue sub-parser is built over the same ObjectMapper that is passed to the
            // base class.
            this.mFilterValueBaseParser = new FilterValueBase.Parser(objectMapper);
        }

        /**
         * Tree path: a non-object node is rejected up front, then keys are visited in the node's
         * order, and unknown keys fall to the default case and are ignored. A JSON null for text,
         * type, filterValue or filterKey leaves that builder field null, and the checks after the
         * loop catch it.
         */
        private SingleFilterV2 parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "SingleFilterV2");
            SingleFilterV2.Builder builder = new SingleFilterV2.Builder();
            Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonNode value = jsonNode.get(key);
                try {
                    switch (key) {
                        case "text":
                            builder.text = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mFilterTypeParser.parse(jsonNode.get(key));
                            break;
                        case "filterValue":
                            builder.filterValue = value.isNull() ? null : mFilterValueBaseParser.parse(jsonNode.get(key));
                            break;
                        case "version":
                            // version is read by a primitive parser, so a JSON null becomes a
                            // contract error here; the catch below logs it and the loop moves on
                            // to the next key.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(jsonNode.get(key));
                            break;
                        case "filterKey":
                            builder.filterKey = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Logs the field name and continues, so one bad field does not stop the rest;
                    // e.g. {"version":null,"text":"A"} logs a failure for version and still reads
                    // text.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing SingleFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every key has been visited, so a required field that was missing, null or
            // failed to parse is checked by name here, before the constructor.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");

            return new SingleFilterV2(builder);

        }

        /**
         * Streaming entry point; the finally block ends the "SingleFilterV2:Parse" trace even when
         * parsing throws.
         */
        @Override
        public SingleFilterV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            ServiceTypesProxy loggingProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = loggingProxy.beginTrace("SingleFilterV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                loggingProxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under its own "ParseTree" name so the two paths can be told
         * apart.
         */
        @Override
        public SingleFilterV2 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy loggingProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = loggingProxy.beginTrace("SingleFilterV2:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                loggingProxy.endTrace(trace);
            }
        }

        /**
         * Streaming path: the caller must leave the parser on this object's START_OBJECT token,
         * and that is checked first. The loop reads tokens until the object ends, acts only on
         * field names, steps onto each value and hands the parser to the matching sub-parser.
         */
        private SingleFilterV2 parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SingleFilterV2.Builder builder = new SingleFilterV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();
                // Move to value token
                parser.nextToken();
                JsonToken value = parser.getCurrentToken();
                try {
                    switch(currentFieldName) {
                        case "text":
                            builder.text = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "type":
                            builder.type = value == JsonToken.VALUE_NULL ? null : mFilterTypeParser.parse(parser);
                            break;
                        case "filterValue":
                            builder.filterValue = value == JsonToken.VALUE_NULL ? null : mFilterValueBaseParser.parse(parser);
                            break;
                        case "version":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "filterKey":
                            builder.filterKey = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Skips the whole value of an unknown key, including nested objects or
                            // arrays, so in {"extra":{"text":"x"}} the inner text is not taken as
                            // this filter's text.
                            parser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing SingleFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same required-field checks as the tree path, run once the end of the
            // object stops the loop.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new SingleFilterV2(builder);
        }
    }
}
