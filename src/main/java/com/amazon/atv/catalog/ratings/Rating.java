/*
 * Holds a rating as a pair of required strings, name and type, and reads it from JSON in one of
 * two ways: streaming through a JsonParser or walking an already-built JsonNode tree. Both parse
 * entry points open a trace on the ServiceTypesProxy singleton, delegate to the matching
 * parseInternal, and close the trace in a finally block even when parsing throws. Each
 * parseInternal fills a mutable Builder field by field, reports any field whose value fails to
 * parse and carries on, then requires both fields before handing the Builder to the constructor,
 * which copies them into final fields.
 */
package com.amazon.atv.catalog.ratings;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents details of a specific family/parental control rating.
 *
 */
public class Rating {
    // The name of the rating system.
    public final String name;
    // The type of rating within the rating system.
    public final String type;

    /**
     * Constructor
     */
    public Rating(Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message, so a Builder missing
        // either field never yields a Rating, whoever calls this public constructor.
        name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    /**
     * Two ratings are equal when both name and type match; since the constructor rejects nulls,
     * Objects.equal here only ever compares non-null strings.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } 
        if (!(other instanceof Rating)) {
            return false;
        } 
        Rating o = (Rating) other;
        return 
            Objects.equal(name, o.name) &&
            Objects.equal(type, o.type);
    } 

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal ratings get equal hash codes.
        return Arrays.hashCode(new Object[]{ name, type });
    } 

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("name", name);
        helper.add("type", type);
        return helper.toString();
    } 

    // Builder
    public static class Builder {
        /**
         * Stays null until a parser or caller sets it, and the constructor rejects null.
         */
        public String name;
        public String type;
    }

    /**
     * Parser
     */
    public static class Parser extends JacksonJsonParserBase<Rating> {
        /**
         * One shared string parser instance serves both fields in both parse paths.
         */
        private final SimpleParsers.StringParser mbasicStringParser =
                 SimpleParsers.StringParser.INSTANCE;
        
        public Parser(ObjectMapper oM) {
            super(oM);
        }

        private Rating parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
        
            // opening curly bracket of the Object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        
            JsonToken currentToken;
            // Reads tokens until the loop condition reports the end of this object, and passes
            // over any token that is not a field name.
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
        
                // Move to value token. This is now pointing to the value of above name field
                parser.nextToken();
                // currentToken now holds the value's token, so a JSON null is caught before the
                // string parser ever sees it.
                currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "name":
                        // An explicit null stores null rather than failing here, and the check
                        // after the loop then decides whether the object is accepted.
                        builder.name = (currentToken == JsonToken.VALUE_NULL) ? null :
                            mbasicStringParser.parse(parser);
                        // continue jumps to the next loop pass and past skipChildren, because the
                        // string parser has already handled this value.
                        continue;
                    case "type":
                        builder.type = (currentToken == JsonToken.VALUE_NULL) ? null :
                            mbasicStringParser.parse(parser);
                        continue;
                    default: // fall out
                    }
                    // Only unknown field names reach this call. If the value is an object or
                    // array, skipChildren moves past its whole subtree so that nested field names
                    // are not read as fields of this Rating; for a scalar value it does nothing.
                    parser.skipChildren();
                } catch (JsonContractException e) {
                    // A failing field is reported and left as it was in the builder, and parsing
                    // continues with the next field. Both fields are required, so the final null
                    // check still rejects the object unless a later duplicate of the same key
                    // parses successfully.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run only after the whole object is read. That means a field is accepted
            // wherever it appears, and a later duplicate key overwrites an earlier one.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new Rating(builder);
        }
        
        /**
         * Tree variant with the same rules: the node must be an object, and unknown names are
         * simply ignored because there is no token stream to advance past them.
         */
        private Rating parseInternal(JsonNode object) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(object, "Rating");
        
            final Builder builder = new Builder();
        
            
            for (Iterator<String> it = object.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                JsonNode value = object.get(fieldName);
                try {
                    switch (fieldName) {
                    case "name":
                        builder.name = value.isNull() ? null :
                            mbasicStringParser.parse(value);
                        continue;
                    case "type":
                        builder.type = value.isNull() ? null :
                            mbasicStringParser.parse(value);
                        continue;
                    default:
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new Rating(builder);
        }
        
        /**
         * Tree entry point; its trace name ends in ParseTree, which tells it apart from the
         * streaming path's trace.
         */
        @Override
        public Rating parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Rating:ParseTree");
        
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Streaming entry point. The parser must already be positioned on the object's
         * START_OBJECT token, because parseInternal checks for it before reading any field.
         */
        @Override
        public Rating parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Rating:Parse");
        
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}
