/*
 * Holds a text label and a list of filters, and parses both from JSON, either by streaming with a
 * JsonParser or from a JsonNode tree. Both paths fill a Builder field by field. A field whose
 * parse raises JsonContractException is logged and skipped. Text and filterList are then checked
 * before the private constructor takes the builder. The Parser keeps one list parser for Filter
 * entries and one string parser, and both paths share them.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Filters {
    public final String text;
    /**
     * Entries are read through Filter.Parser; equals compares this list element by element in
     * order, as List equality does.
     */
    public final ImmutableList<Filter> filterList;

    private Filters(final Builder builder) {
        // Both fields are required; Guava's checkNotNull throws NullPointerException naming the
        // first one found null.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.filterList = Preconditions.checkNotNull(builder.filterList, "Unexpected null field: filterList");
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof Filters)) {
            return false;
        }
        final Filters other = (Filters) that;
        return Objects.equal(text, other.text) && Objects.equal(filterList, other.filterList);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over the same two fields equals uses gives 31 * (31 + h(text)) +
        // h(filterList).
        return Arrays.hashCode(new Object[]{text, filterList});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", text);
        helper.add("filterList", filterList);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Filters> {
        private final ListParser<Filter> mFilterListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // Wraps a Filter.Parser so a JSON array of filter objects becomes the
            // ImmutableList<Filter> the builder field holds.
            this.mFilterListParser = ListParser.newParser(new Filter.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public Filters parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends this trace whatever parseInternal does.
            Object token = serviceTypesProxy.beginTrace("Filters:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public Filters parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("Filters:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private Filters parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Filters.Builder();
            // jp must already sit on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken currentToken;
            while(JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps onto the value, so the null check and the chosen parser see the value
                    // rather than the name.
                    jp.nextToken();
                    currentToken = jp.getCurrentToken();

                    try {
                        // -1 marks an unknown name and leads to the default branch of the second
                        // switch.
                        byte fieldIndex = -1;
                        // The first switch groups names by String hash, and each case confirms
                        // with equals, so a different name sharing a hash keeps index -1. The
                        // second switch acts on the resolved index; for example, "text" gives 0
                        // and is read as a string.
                        switch(fieldName .hashCode()) {
                            case -1553304522:
                                if (fieldName .equals("filterList")) {
                                    fieldIndex = 1;
                                }
                                break;
                            case 3556653:
                                if (fieldName .equals("text")) {
                                    fieldIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        switch(fieldIndex) {
                            case 0:
                                builder.text = (currentToken != JsonToken.VALUE_NULL) ? this.mStringParser.parse(jp) : null;
                                break;
                            case 1:
                                builder.filterList = (currentToken != JsonToken.VALUE_NULL) ? this.mFilterListParser.parse(jp) : null;
                                break;
                            default:
                                // Consumes an unknown field's whole nested object or array; for a
                                // scalar it does nothing, keeping jp on track for the next name.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Reported and swallowed, so one bad field doesn't stop the remaining
                        // fields from being read.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Filters so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Checked after the loop, so a field absent from the JSON and one given as null reach
            // these checks the same way.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.filterList, this, "filterList");
            return new Filters(builder);
        }

        /**
         * Tree version of the same two-step dispatch; values are child nodes, so unknown fields
         * need no skipping.
         */
        private Filters parseInternal(JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "Filters");
            Builder builder = new Filters.Builder();
            Iterator<String> fieldNames = root.fieldNames();

            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // The name comes from this node's own iterator, so get returns a node, and an
                // explicit JSON null is seen through isNull.
                JsonNode node = root.get(fieldName);

                try {
                    byte fieldIndex = -1;
                    switch(fieldName .hashCode()) {
                        case -1553304522:
                            if (fieldName .equals("filterList")) {
                                fieldIndex = 1;
                            }
                            break;
                        case 3556653:
                            if (fieldName .equals("text")) {
                                fieldIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    switch(fieldIndex) {
                        case 0:
                            // A null node leaves text null, which the check after the loop then
                            // meets.
                            builder.text = (!node.isNull()) ? this.mStringParser.parse(node) : null;
                            break;
                        case 1:
                            builder.filterList = (!node.isNull()) ? this.mFilterListParser.parse(node) : null;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Filters so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.filterList, this, "filterList");
            return new Filters(builder);
        }
    }

    /**
     * Mutable holder filled by the Parser; only the private constructor reads it.
     */
    public static class Builder {
        public String text;
        public ImmutableList<Filter> filterList;

        public Builder() {
        }
    }
}
