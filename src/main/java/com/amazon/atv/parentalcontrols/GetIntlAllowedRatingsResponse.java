/*
 * Holds a required list of Rating values plus a boolean flag, and reads them from JSON. The nested
 * Parser builds one ListParser over Rating.Parser and uses it from both a streaming JsonParser
 * path and a JsonNode tree path. Each path fills a mutable Builder, reports any field whose parse
 * throws JsonContractException through ServiceTypesProxy and keeps going. It then refuses to build
 * when allowedRatings is still null. The private constructor repeats that null check with
 * Preconditions, and a missing or failed flag leaves the primitive at its earlier value, false if
 * none was read.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * The response containing the ratings allowed by the currently configured parental controls
 */
public class GetIntlAllowedRatingsResponse {

    /**
     * The list of Ratings which are allowed for the given parental controls restrictions and
     * territory.
     */
    @Nonnull
    public final ImmutableList<Rating> allowedRatings;

    /**
     * Whether the customer's parental controls restrictions apply to the allowed ratings.
     */
    public final boolean parentalControlsRestrictionsApply;

    /**
     * Reads the list into a local first so the null check and the assignment use the same
     * reference.
     */
    private GetIntlAllowedRatingsResponse(@Nonnull final Builder builder) {

        final ImmutableList<Rating> allowedRatings = builder.allowedRatings;
        // Throws NullPointerException with this message when the builder's list is null, so every
        // instance holds a list.
        Preconditions.checkNotNull(allowedRatings, "Unexpected null field: allowedRatings");
        this.allowedRatings = allowedRatings;
        this.parentalControlsRestrictionsApply = builder.parentalControlsRestrictionsApply;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetIntlAllowedRatingsResponse)) {
            return false;
        }
        final GetIntlAllowedRatingsResponse other = (GetIntlAllowedRatingsResponse) obj;
        // Lists compare element by element through Rating's equals; the boolean is boxed by
        // Objects.equal before comparison.
        return Objects.equal(allowedRatings, other.allowedRatings) &&
               Objects.equal(parentalControlsRestrictionsApply, other.parentalControlsRestrictionsApply);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, in a fixed order, so equal responses share a
        // hash code.
        return Arrays.hashCode(
            new Object[] {
                allowedRatings,
                parentalControlsRestrictionsApply
            }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("allowedRatings", allowedRatings);
        helper.add("parentalControlsRestrictionsApply", parentalControlsRestrictionsApply);
        return helper.toString();
    }

    /**
     * {@link com.amazon.atv.parentalcontrols.GetIntlAllowedRatingsResponse.Builder}: Default builder
     * for {@link GetIntlAllowedRatingsResponse} that holds the intermediate state when being
     * constructed.
     */
    public static class Builder {

        /**
         * Null until a non-null allowedRatings value parses; both parse paths reject the response
         * if it is still null after their loops.
         */
        @CheckForNull
        public ImmutableList<Rating> allowedRatings;

        /**
         * Defaults to false when the field is absent from the JSON, since the parsers only assign
         * it from a non-null boolean.
         */
        public boolean parentalControlsRestrictionsApply;

    }

    /**
     * Parser capable of parsing a GetIntlAllowedRatingsResponse from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<GetIntlAllowedRatingsResponse> {

        /**
         * Created once per Parser and reused by both parse paths; each list element is read by
         * Rating.Parser.
         */
        private final ListParser<Rating> mratingsListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mratingsListParser = ListParser.newParser(new Rating.Parser(mapper));
        }

        @Override
        public GetIntlAllowedRatingsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes on both normal return and
            // exceptions.
            final Object trace = proxy.beginTrace("GetIntlAllowedRatingsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public GetIntlAllowedRatingsResponse parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing is traced under its own name, separate from the streaming path's.
            final Object trace = proxy.beginTrace("GetIntlAllowedRatingsResponse:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetIntlAllowedRatingsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // The parser must already sit on the object's opening token; this method does not
            // advance to it first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                // Tokens other than field names are stepped over, so dispatch happens only at a
                // field name.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value so the list parser, the boolean reader and skipChildren
                // each start at the value's first token.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                try {

                    final Builder builder_ = builder;
                    switch(fieldName) {
                        case "allowedRatings":
                            // A JSON null stores null without calling the list parser, and the
                            // required-field check after the loop then rejects the response.
                            builder_.allowedRatings = token != JsonToken.VALUE_NULL ? mratingsListParser.parse(parser) : null;
                            break;
                        case "parentalControlsRestrictionsApply":
                            {
                                // An explicit null for the primitive flag is turned into a
                                // JsonContractException; the catch below reports it and the flag
                                // keeps its earlier value, false if none was read.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field parentalControlsRestrictionsApply can't be null");
                                }
                                // Reads the boolean at the current token; if the field repeats,
                                // the later value wins.
                                builder_.parentalControlsRestrictionsApply = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        default:
                            // Skips an unknown field's whole nested value so none of its inner
                            // fields are taken as fields of this response.
                            parser.skipChildren();
                            break;
                    }

                } catch (JsonContractException jce) {
                    // Only the failing field is given up; the loop continues, and a failed
                    // allowedRatings leaves the builder's list null for the check below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        jce,
                        fieldName + " failed to parse when parsing GetIntlAllowedRatingsResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // If any required field is null, throw a json contract exception and do not allow this
            // response to be created
            JsonParsingUtils.checkNotNull(builder.allowedRatings, this, "allowedRatings");
            // For example {"parentalControlsRestrictionsApply":true} with no allowedRatings never
            // reaches this line, because the check above fails first.
            return new GetIntlAllowedRatingsResponse(builder);
        }

        private GetIntlAllowedRatingsResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {

            // A root that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetIntlAllowedRatingsResponse");

            final Builder builder = new Builder();
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {

                final String fieldName = fields.next();
                // Only fields present in the tree are visited, so a missing field never reaches
                // the switch.
                final JsonNode node = rootNode.get(fieldName);
                try {

                    final Builder builder_ = builder;
                    switch(fieldName) {
                        case "allowedRatings":
                            // isNull() is true only for an explicit JSON null, which stores null
                            // here and fails the required check after the loop.
                            builder_.allowedRatings = !node.isNull() ? mratingsListParser.parse(node) : null;
                            break;
                        case "parentalControlsRestrictionsApply":
                            {
                                // Same rule as the streaming path: a null flag becomes a reported
                                // contract failure rather than a stored value.
                                if (node.isNull()) {
                                    throw new JsonContractException("primitive field parentalControlsRestrictionsApply can't be null");
                                }
                                builder_.parentalControlsRestrictionsApply = SimpleParsers.parsePrimitiveBoolean(node);
                            }
                            break;
                        default:
                            // Unknown fields need no skipping because the tree is already fully
                            // built.
                            break;
                    }

                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        jce,
                        fieldName + " failed to parse when parsing GetIntlAllowedRatingsResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // If any required field is null, throw a json contract exception and do not allow this
            // response to be created
            JsonParsingUtils.checkNotNull(builder.allowedRatings, this, "allowedRatings");
            // Reached only when allowedRatings parsed to a non-null list, so the constructor's own
            // null check always passes on this path.
            return new GetIntlAllowedRatingsResponse(builder);

        }
    }
}
