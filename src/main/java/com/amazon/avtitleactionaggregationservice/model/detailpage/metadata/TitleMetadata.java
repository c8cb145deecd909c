/*
 * Models a title's metadata with an optional child title, a list of access details and a nested
 * attributes object, and parses JSON into it from a streaming JsonParser or a JsonNode tree. The
 * constructor builds the nested parsers once, and both input forms use them: a ListParser over
 * AccessDetails.Parser for the list and TitleAttributes.Parser for the attributes. Each public
 * parse wraps its parseInternal in a trace span, and the internal methods fill a Builder that the
 * private constructor turns into Optional fields. A JsonContractException from any one field,
 * including one coming out of a nested parser, is reported and that whole field left unset while
 * the rest are still read.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.detailpage.metadata.titleattributes.TitleAttributes;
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

/**
 * Immutable value whose equality, hash and string form are all built from the same three fields.
 */
public class TitleMetadata {

    public final Optional<String> childTitle;
    /**
     * Holds the whole list or nothing: if the nested list parse throws, the field stays absent and
     * no partial list is kept.
     */
    public final Optional<ImmutableList<AccessDetails>> accessDetails;
    public final Optional<TitleAttributes> titleAttributes;

    /**
     * Each null Builder field, whether never set, set from JSON null or left after a failed parse,
     * becomes Optional.absent().
     */
    private TitleMetadata(final Builder builder) {
        childTitle = Optional.fromNullable(builder.childTitle);
        accessDetails = Optional.fromNullable(builder.accessDetails);
        titleAttributes = Optional.fromNullable(builder.titleAttributes);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TitleMetadata)) {
            return false;
        }
        final TitleMetadata o = (TitleMetadata) other;
        // True only when all three Optionals are equal; the list comparison follows ImmutableList
        // equality, so order and length matter.
        return !(!Objects.equal(childTitle, o.childTitle)
                 || !Objects.equal(accessDetails, o.accessDetails)
                 || !Objects.equal(titleAttributes, o.titleAttributes));
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so objects that are equal always hash alike.
        return Arrays.hashCode(new Object[]{childTitle, accessDetails, titleAttributes});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("childTitle", childTitle);
        helper.add("accessDetails", accessDetails);
        helper.add("titleAttributes", titleAttributes);
        return helper.toString();
    }

    /**
     * Parses JSON into a {@link TitleMetadata}. Fields that fail to parse are
     * reported and skipped; unknown fields are ignored.
     */
    public static class Parser extends JacksonJsonParserBase<TitleMetadata> {

        private final TitleAttributes.Parser mTitleAttributesParser;
        private final ListParser<AccessDetails> mAccessDetailListParser;
        private final SimpleParsers.StringParser mIdentifierParser;

        /**
         * The same ObjectMapper is handed to every nested parser, so all levels read JSON the same
         * way; the parsers are made once here and reused on every call.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTitleAttributesParser = new TitleAttributes.Parser(objectMapper);
            mAccessDetailListParser = ListParser.newParser(new AccessDetails.Parser(objectMapper));
            // The child title is read with the shared plain string parser, as a text value with no
            // extra structure.
            mIdentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: the root must be an object, and each known key is dispatched to its own
         * parser; unknown keys match no case and are passed over.
         */
        private TitleMetadata parseInternal(final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "TitleMetadata");
            final Builder builder = new Builder();

            final Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode field = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "childTitle":
                            builder.childTitle = field.isNull() ? null
                                                                : mIdentifierParser.parse(field);
                            break;
                        case "accessDetails":
                            // For a JSON null the list parser is not called and the field ends
                            // absent, not as an empty list; an empty JSON array goes through the
                            // list parser as normal.
                            builder.accessDetails = field.isNull() ? null
                                                                   : mAccessDetailListParser.parse(field);
                            break;
                        case "titleAttributes":
                            builder.titleAttributes = field.isNull() ? null
                                                                   : mTitleAttributesParser.parse(field);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // This catch is one level up from the nested parsers, so an exception that
                    // escapes TitleAttributes or the list parser drops only that one field of this
                    // object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                                                                 + "TitleMetadata so we may drop this from the response (if field was required). "
                                                                 + "Will try to continue parsing.");
                }
            }

            return new TitleMetadata(builder);
        }

        @Override
        public TitleMetadata parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // finally ends the span on both normal return and exception, so the begin and end
            // calls always pair up.
            final Object token = proxy.beginTrace("TitleMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public TitleMetadata parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A distinct trace name tells tree-input parsing apart from streaming parsing.
            final Object token = proxy.beginTrace("TitleMetadata:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Streaming path: the parser must already sit on the object's opening token, because the
         * check below reads the current token and does not advance first.
         */
        private TitleMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass moves one token forward; the loop stops when the token shows this object
            // has closed.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so the null test and the nested
                // parsers begin on the value's first token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "childTitle":
                            builder.childTitle = currentToken == JsonToken.VALUE_NULL ? null
                                                                                      : mIdentifierParser.parse(parser);
                            break;
                        case "accessDetails":
                            builder.accessDetails = currentToken == JsonToken.VALUE_NULL ? null
                                                                                         : mAccessDetailListParser.parse(parser);
                            break;
                        case "titleAttributes":
                            builder.titleAttributes = currentToken == JsonToken.VALUE_NULL ? null
                                                                                           : mTitleAttributesParser.parse(parser);
                            break;
                        default:
                            // Moves past a whole unknown object or array so that its inner keys,
                            // such as a nested childTitle, are not mistaken for fields of this
                            // object.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                                                                 + "TitleMetadata so we may drop this from the response (if field was required). "
                                                                 + "Will try to continue parsing.");
                }
            }

            return new TitleMetadata(builder);
        }

    }

    /**
     * Mutable holder for the values of a {@link TitleMetadata}.
     */
    public static class Builder {

        /**
         * Public and unchecked; a repeated key in the stream overwrites the earlier value, and a
         * field that fails to parse keeps whatever it held before.
         */
        public String childTitle;
        public ImmutableList<AccessDetails> accessDetails;
        public TitleAttributes titleAttributes;


    }
}
