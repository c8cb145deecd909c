/*
 * Models a rating that adds an optional list of territory strings to Rating, and parses it from a
 * Jackson tree or from a streaming parser. Both paths collect name, type and territoriesList into
 * a Builder, with name and type inherited from Rating.Builder. A JsonContractException on any
 * single field is reported through the ServiceTypesProxy singleton and parsing goes on. After the
 * loop, name and type are checked before build() creates the instance; unknown fields are ignored.
 */
package com.amazon.atv.catalog.ratings;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class InternationalRating extends Rating {
    /**
     * Absent when territoriesList was missing, null or failed to parse.
     */
    public final Optional<ImmutableList<String>> territoriesList;

    // The second parameter is an unused marker and is always passed as null.
    public InternationalRating(Builder builder, Void unused) {
        // Rating's constructor takes the same Builder, so the inherited values come from it too.
        super(builder);
        this.territoriesList = Optional.fromNullable(builder.territoriesList);
    }

    public boolean equals(Object the_other) {
        if (the_other == this) {
            return true;
        }
        if (!(the_other instanceof InternationalRating)) {
            return false;
        }
        InternationalRating other = (InternationalRating) the_other;
        // Needs both the inherited Rating equality and equal territory lists; the instanceof check
        // above already returns false when the argument is not an InternationalRating.
        if (super.equals(the_other) && Objects.equal(this.territoriesList, other.territoriesList)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Mixes the inherited hash with territoriesList, matching the fields that equals compares.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.territoriesList});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper((Object) this);
        // Only territoriesList is printed; the inherited values are not added here.
        helper.add("territoriesList", this.territoriesList);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<InternationalRating> {
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Built over the same shared string parser that reads name and type.
         */
        private final ListParser<String> mStringListParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mStringListParser = ListParser.newParser(this.mbasicStringParser);
        }

        private InternationalRating parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Non-object input is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "InternationalRating");
            Builder builder = new Builder();
            Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "name":
                            // A JSON null leaves name null, which the checks after the loop treat
                            // the same as a missing name.
                            builder.name = fieldValue.isNull() ? null : this.mbasicStringParser.parse(fieldValue);
                            break;
                        case "territoriesList":
                            builder.territoriesList = fieldValue.isNull() ? null : this.mStringListParser.parse(fieldValue);
                            break;
                        case "type":
                            builder.type = fieldValue.isNull() ? null : this.mbasicStringParser.parse(fieldValue);
                            break;
                        default:
                            // Keys other than name, territoriesList and type are ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the bad field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternationalRating so we may drop this " + "from the response (if field was required). Will try to continue parsing.");
                }
            }
            // name and type are the fields checked here; a field whose parse failed above is still
            // null, so it is checked as if it were missing, and checkNotNull receives the field
            // name for its report.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // build() hands this Builder to the constructor, so the checks must run before it.
            return builder.build();
        }

        @Override
        public InternationalRating parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in the finally block so the trace is closed whether parsing returns or
            // throws.
            Object trace = proxy.beginTrace("InternationalRating:Parse");
            try {
                InternationalRating parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InternationalRating parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming path, but named ParseTree to mark tree input.
            Object trace = proxy.beginTrace("InternationalRating:ParseTree");
            try {
                InternationalRating parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        private InternationalRating parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            JsonToken token;
            Builder builder = new Builder();
            // The parser must be positioned on this object's START_OBJECT token when parse is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                token = parser.nextToken();
                if (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        // Steps onto the value so that the VALUE_NULL test and the sub-parsers
                        // both see the value's first token.
                        parser.nextToken();
                        token = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "name":
                                    builder.name = token == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(parser);
                                    break;
                                case "territoriesList":
                                    builder.territoriesList = token == JsonToken.VALUE_NULL ? null : this.mStringListParser.parse(parser);
                                    break;
                                case "type":
                                    builder.type = token == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(parser);
                                    break;
                                default:
                                    // Skips the whole value of an unknown field, including any
                                    // nested object or array, so the loop resumes on the next
                                    // field name.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternationalRating so we may drop this " + "from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    // The same required-field checks as the tree path, run once the token stream
                    // leaves the object.
                    JsonParsingUtils.checkNotNull(builder.name, this, "name");
                    JsonParsingUtils.checkNotNull(builder.type, this, "type");
                    return builder.build();
                }
            }
        }
    }

    public static class Builder extends Rating.Builder {
        /**
         * Null until a territoriesList field is parsed; the constructor turns null into an absent
         * Optional.
         */
        public ImmutableList<String> territoriesList;

        public InternationalRating build() {
            return new InternationalRating(this, null);
        }
    }
}
