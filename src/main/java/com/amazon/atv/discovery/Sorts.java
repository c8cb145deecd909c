/*
 * Builds an immutable Sorts from a JSON object, through either a streaming JsonParser or a
 * JsonNode tree. The object holds an optional text, a required list of Sort entries, and the
 * version stored by SortsBase. Each Sort element is parsed by Sort.Parser through a ListParser. A
 * field that breaks the contract is reported and left at its default, and parsing continues. After
 * the loop, sortList must be non-null before the object is built.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Sorts extends SortsBase {

    /**
     * Absent when the JSON omits text or gives null; unlike sortList, it is not required.
     */
    public final Optional<String> text;
    public final ImmutableList<Sort> sortList;

    /**
     * The constructor throws NullPointerException if sortList is null, while text is wrapped with
     * Optional.fromNullable.
     */
    private Sorts(Builder builder) {
        super(builder);
        this.text = Optional.fromNullable(builder.text);
        this.sortList = Preconditions.checkNotNull(builder.sortList, "Unexpected null field: sortList");
    }

    /**
     * The inherited check compares version, so two Sorts are equal only when version, text and
     * sortList all match. The list comparison is element by element, in order.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Sorts)) {
            return false;
        }
        Sorts other = (Sorts) obj;
        return super.equals(obj)
            && Objects.equal(text, other.text)
            && Objects.equal(sortList, other.sortList);
    }

    /**
     * Combines the inherited hash with text and sortList, matching the fields that equals
     * compares.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(),
            text,
            sortList});
    }

    /**
     * Prints text and sortList only; the inherited version is not shown.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", text);
        helper.add("sortList", sortList);
        return helper.toString();
    }

    /**
     * The parsers fill this holder. version comes from SortsBase.Builder and stays 0 when the JSON
     * omits it.
     */
    public static class Builder extends SortsBase.Builder {
        public String text;
        public ImmutableList<Sort> sortList;
    }

    /**
     * The JSON keys accepted are version, text and sortList. Any other key is skipped in the
     * streaming path and ignored in the tree path.
     */
    public static class Parser extends JacksonJsonParserBase<Sorts> {
        private final ListParser<Sort> mSortListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Wraps Sort.Parser so that a JSON array of objects becomes an ImmutableList of Sort.
            this.mSortListParser = ListParser.newParser(new Sort.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Traces the streaming parse. The finally block ends the trace even if parsing throws.
         */
        @Override
        public Sorts parse(final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("Sorts:Parse");
            try {
                return parseInternal(pParser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        private Sorts parseInternal(final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            Sorts.Builder builder = new Sorts.Builder();

            // The parser must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, pParser.getCurrentToken(), pParser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = pParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = pParser.getCurrentName();

                // Steps onto the value's first token. For sortList that is the array start, where
                // the list parser expects to begin.
                pParser.nextToken();
                final JsonToken fieldToken = pParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        // A null version is rejected instead of being read as 0, and once the
                        // error is reported version keeps its default of 0.
                        case "version":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(pParser);
                            }
                            break;
                        case "text":
                            builder.text =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringParser.parse(pParser);
                            break;
                        // A JSON null leaves sortList null, which the required check after the
                        // loop then catches.
                        case "sortList":
                            builder.sortList =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mSortListParser.parse(pParser);
                            break;
                        // Skips the complete value of an unknown key, nested content included, so
                        // the loop resumes at the next field name.
                        default:
                            pParser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing Sorts so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // sortList is the only field required here; JsonParsingUtils.checkNotNull is applied
            // to it before construction.
            JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");

            return new Sorts(builder);
        }

        /**
         * Tree entry point, traced under its own name.
         */
        @Override
        public Sorts parse(final JsonNode pNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("Sorts:ParseTree");
            try {
                return parseInternal(pNode);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * A node that is not an object is rejected up front by throwIfNotObject.
         */
        private Sorts parseInternal(final JsonNode pNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(pNode, "Sorts");
            Sorts.Builder builder = new Sorts.Builder();

            Iterator<String> fieldsToParse = pNode.fieldNames();
            while (fieldsToParse.hasNext()) {
                final String fieldName = fieldsToParse.next();
                final JsonNode value = pNode.get(fieldName);

                try {
                    // There is no default case, so keys other than these three are silently
                    // ignored.
                    switch (fieldName) {
                        case "version":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(value);
                            }
                            break;
                        case "text":
                            builder.text =
                                value.isNull()
                                    ? null
                                    : mStringParser.parse(value);
                            break;
                        case "sortList":
                            builder.sortList =
                                value.isNull()
                                    ? null
                                    : mSortListParser.parse(value);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing Sorts so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // The same required check on sortList applies to tree input.
            JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");

            return new Sorts(builder);
        }
    }
}
