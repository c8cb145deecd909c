/*
 * Models a source entry with an optional identifier and name, and turns JSON into it either from a
 * streaming JsonParser or from an already-built JsonNode tree. Both parse entry points wrap the
 * matching parseInternal in a trace span, and each internal method fills a mutable Builder field
 * by field before the private constructor freezes it into Optional-valued final fields. A field
 * whose value throws JsonContractException is reported through the shared ServiceTypesProxy and
 * left unset, so parsing goes on and the result simply lacks that value.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable value: both fields are final and set once from a Builder, and equals, hashCode and
 * toString all cover exactly the same two fields, which keeps them consistent with each other.
 */
public class OtherSource {

    /**
     * Absent in three cases: the key was missing, its JSON value was null, or its value failed to
     * parse; callers cannot tell these apart.
     */
    public final Optional<String> sourceId;
    public final Optional<String> sourceName;

    /**
     * Only the nested Parser calls this; fromNullable maps each null Builder field to
     * Optional.absent().
     */
    private OtherSource(final Builder builder) {
        sourceId = Optional.fromNullable(builder.sourceId);
        sourceName = Optional.fromNullable(builder.sourceName);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof OtherSource)) {
            return false;
        }
        final OtherSource o = (OtherSource) other;
        // Double negation of "any field differs", which is true only when both Optionals match,
        // e.g. of("a")/absent() equals of("a")/absent() but not of("a")/of("b").
        return !(!Objects.equal(sourceId, o.sourceId)
                 || !Objects.equal(sourceName, o.sourceName));
    }

    @Override
    public int hashCode() {
        // Hashes the Optional wrappers, not the raw strings, so an absent name and a present name
        // give different hashes, matching equals.
        return Arrays.hashCode(new Object[]{sourceId, sourceName});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sourceId", sourceId);
        helper.add("sourceName", sourceName);
        return helper.toString();
    }

    /**
     * Parses JSON into an {@link OtherSource}. Fields that fail to parse are
     * reported and skipped; unknown fields are ignored.
     */
    public static class Parser extends JacksonJsonParserBase<OtherSource> {

        /**
         * Reused for both fields and both input forms, so the tree and streaming paths apply the
         * same string rules.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: the root must be a JSON object, checked before any Builder work; field order
         * in the tree does not matter.
         */
        private OtherSource parseInternal(final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "OtherSource");
            final Builder builder = new Builder();

            final Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                // Names come from fieldNames, so each key is visited once here; keys other than
                // the two known ones match no case and fall through.
                final JsonNode field = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "sourceId":
                            // An explicit JSON null is kept as null instead of being passed to the
                            // string parser, so it ends up as an absent Optional.
                            builder.sourceId = field.isNull() ? null
                                                              : mStringParser.parse(field);
                            break;
                        case "sourceName":
                            builder.sourceName = field.isNull() ? null
                                                                : mStringParser.parse(field);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reporting and not rethrowing lets later fields still be read; the failed
                    // field stays as whatever the Builder held before, null unless set earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                                                                 + "OtherSource so we may drop this from the response (if field was required). "
                                                                 + "Will try to continue parsing.");
                }
            }

            return new OtherSource(builder);
        }

        @Override
        public OtherSource parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The endTrace call in finally closes the span even when parsing throws, so each
            // beginTrace is always paired with one endTrace.
            final Object token = proxy.beginTrace("OtherSource:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public OtherSource parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name from the streaming path, so time spent on tree input and on
            // streaming input is recorded apart.
            final Object token = proxy.beginTrace("OtherSource:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Streaming path: the caller must already have moved the parser onto the object's opening
         * token, because this method reads the current token before calling nextToken.
         */
        private OtherSource parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances one token, and the loop runs until the token shows the object has
            // ended.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field names start a value; any other token reached here is passed over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, which is the token the null check and
                // the string parser then read.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "sourceId":
                            // If a key appears twice in the stream, the later value overwrites the
                            // earlier one; if the later one fails, the earlier value is kept.
                            builder.sourceId = currentToken == JsonToken.VALUE_NULL ? null
                                                                                    : mStringParser.parse(parser);
                            break;
                        case "sourceName":
                            builder.sourceName = currentToken == JsonToken.VALUE_NULL ? null
                                                                                      : mStringParser.parse(parser);
                            break;
                        default:
                            // An unknown field's value may be a whole object or array;
                            // skipChildren moves past all of it so its inner field names are not
                            // read as fields of this object.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                                                                 + "OtherSource so we may drop this from the response (if field was required). "
                                                                 + "Will try to continue parsing.");
                }
            }

            return new OtherSource(builder);
        }

    }

    /**
     * Mutable holder for the values of an {@link OtherSource}.
     */
    public static class Builder {

        /**
         * Plain public fields with no checks; null means "not set", and that is how parsing leaves
         * any field it did not fill.
         */
        public String sourceId;
        public String sourceName;

    }
}
