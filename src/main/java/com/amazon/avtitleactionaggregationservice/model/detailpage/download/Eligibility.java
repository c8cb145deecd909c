/*
 * Models whether a title can be downloaded, plus an optional list of reasons why it cannot, as an
 * immutable value whose fields are all Guava Optionals. The nested Parser fills a mutable Builder
 * from JSON, either from a materialized JsonNode tree or from a streaming JsonParser, and then
 * hands the Builder to the private constructor. It delegates each element of the reasons array to
 * NonDownloadableReason.Parser through a ListParser. Both public parse methods wrap the work in a
 * ServiceTypesProxy trace. A field that fails to parse is reported and left absent instead of
 * failing the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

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

/**
 * Eligibility for download
 */
public class Eligibility {

    /**
     * Absent both when the JSON omitted the field and when it held an explicit null, because the
     * parser maps both cases to a null builder field.
     */
    public final Optional<Boolean> isDownloadable;
    public final Optional<ImmutableList<NonDownloadableReason>> nonDownloadableReasons;

    /**
     * Constructor for {@link Eligibility}.
     */
    private Eligibility(Builder builder) {
        // Optional.fromNullable turns any builder field left unset or set to null into
        // Optional.absent(), so neither public field is ever null.
        this.isDownloadable = Optional.fromNullable(builder.isDownloadable);
        this.nonDownloadableReasons = Optional.fromNullable(builder.nonDownloadableReasons);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof Eligibility)) { return false; }
        Eligibility other = (Eligibility) obj;
        // Compares the wrapped Optionals, so two instances parsed from JSON that both lack
        // isDownloadable are equal. Equality of the reasons lists depends on
        // NonDownloadableReason.equals.
        return Objects.equal(isDownloadable, other.isDownloadable)
               && Objects.equal(nonDownloadableReasons, other.nonDownloadableReasons);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, which keeps equal instances at equal
        // hash codes.
        return Arrays.hashCode(new Object[]{ isDownloadable,
                                             nonDownloadableReasons });
    }

    @Override
    public String toString() {
        // With isDownloadable true and no reasons, this yields
        // Eligibility{isDownloadable=Optional.of(true), nonDownloadableReasons=Optional.absent()}.
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("isDownloadable", isDownloadable);
        result.add("nonDownloadableReasons", nonDownloadableReasons);
        return result.toString();
    }

    /**
     * Builder for {@link Eligibility}.
     */
    public static class Builder {

        /**
         * These fields are public and mutable. The parser assigns them per JSON field, so a
         * repeated field name in a stream overwrites the earlier value.
         */
        public ImmutableList<NonDownloadableReason> nonDownloadableReasons;
        public Boolean isDownloadable;

    }

    /**
     * JSON parser for {@link Eligibility}.
     */
    public static class Parser extends JacksonJsonParserBase<Eligibility> {
        /**
         * Built once per Parser and reused across calls, with each array element parsed by
         * NonDownloadableReason.Parser.
         */
        private final ListParser<NonDownloadableReason> mNonDownloadableReasonsParser;
        private final SimpleParsers.BooleanParser mBooleanParser
               = SimpleParsers.BooleanParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // The element parser receives the same ObjectMapper as this parser.
            mNonDownloadableReasonsParser = ListParser.newParser(
                    new NonDownloadableReason.Parser(objectMapper));
        }

        /**
         * Method to parse a single Jackson {@link JsonNode}. We know we are inside of a
         * JSON object here, but not which field, in the case of a materialized tree. We have
         * to walk the child nodes ourselves.
         */
        private Eligibility parseInternal(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a node that is not an object before any builder field is touched.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Eligibility");
            final Builder builder = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    // There is no default branch. Unknown fields in a materialized tree are
                    // ignored, and nothing needs skipping because the tree is already fully read.
                    switch (fieldName) {
                        case "isDownloadable":
                            // Checking for JSON null first keeps the field null, and so absent,
                            // instead of handing a null node to the boolean parser.
                            builder.isDownloadable =
                                     fieldValue.isNull() ? null
                                    : mBooleanParser.parse(fieldValue);
                            break;
                        case "nonDownloadableReasons":
                            builder.nonDownloadableReasons =
                                     fieldValue.isNull() ? null
                                    : mNonDownloadableReasonsParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here, so the failing field keeps
                    // whatever it held before and the loop goes on to the next name. IOException
                    // still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing"
                            + " Eligibility so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            return new Eligibility(builder);
        }

        /**
         * Entry point method for parsing a JSON tree materialized as a {@link JsonNode}.
         */
        @Override
        public Eligibility parse(JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Eligibility:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                // Ending the trace in finally closes it even when parsing throws.
                proxy.endTrace(trace);
            }
        }

        /**
         * Method responsible for parsing the topmost JSON object for the parser. The
         * {@link JsonParser} is expected to be positioned on the start token of the object.
         */
        @Override
        public Eligibility parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Eligibility:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Method to parse a single object from a Jackson {@link JsonParser} token stream.
         */
        private Eligibility parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token, not
            // before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken jsonToken;
            // Reads tokens until JsonValidator.isInsideObject reports the token as outside this
            // object.
            while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                // We expect the next token to be a field name.
                if (jsonToken != JsonToken.FIELD_NAME) {
                    // Any token other than a field name is passed over, so only name/value pairs
                    // are handled.
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // After this call the parser rests on the value token, which is what the case
                // branches inspect and consume.
                jsonParser.nextToken(); // Advances to the value token.
                jsonToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "isDownloadable":
                            builder.isDownloadable =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mBooleanParser.parse(jsonParser);
                            break;
                        case "nonDownloadableReasons":
                            builder.nonDownloadableReasons =
                                    jsonToken == JsonToken.VALUE_NULL ? null
                                    : mNonDownloadableReasonsParser.parse(jsonParser);
                            break;
                        default:
                            // For an unknown field whose value is an object or array, skipChildren
                            // jumps to its matching end token, so the next nextToken reads the
                            // following field name instead of descending into the nested value.
                            // For a scalar it does nothing.
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing"
                            + " Eligibility so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            // Fields that never appeared, were null, or failed to parse all become absent here.
            return new Eligibility(builder);
        }
    }
}
