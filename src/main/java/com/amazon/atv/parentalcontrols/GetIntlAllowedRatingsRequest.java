/*
 * Represents a request carrying a required territory string, a boolean flag and a client set
 * through the inherited builder, and reads it from JSON. The nested Parser fills a mutable Builder
 * from either a streaming JsonParser or a JsonNode tree. When a field's parse throws
 * JsonContractException, it reports that field through ServiceTypesProxy and moves on. After the
 * loop it checks client and currentTerritory for null before calling the private constructor. The
 * constructor checks currentTerritory again with Preconditions, so a Builder filled by hand
 * without it fails with NullPointerException, and a missing flag leaves the primitive false.
 */
package com.amazon.atv.parentalcontrols;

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

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Request used to get the international allowed ratings for a given current territory.
 */
public class GetIntlAllowedRatingsRequest extends InternationalCustomerClientRequest {

    /**
     * The current territory from which the request's context originated.
     */
    @Nonnull
    public final String currentTerritory;

    /**
     * Whether to include ratings restricted by the customer's parental control settings.
     */
    public final boolean includeRestrictedRatings;

    /**
     * The superclass constructor receives the same builder and runs before the checks made here.
     */
    private GetIntlAllowedRatingsRequest(@Nonnull final Builder builder) {
        super(builder);

        final String currentTerritory = builder.currentTerritory;
        // Throws NullPointerException with this message when the builder's territory is null, so
        // no instance ever holds a null territory.
        Preconditions.checkNotNull(currentTerritory, "Unexpected null field: currentTerritory");
        this.currentTerritory = currentTerritory;
        this.includeRestrictedRatings = builder.includeRestrictedRatings;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetIntlAllowedRatingsRequest)) {
            return false;
        }
        final GetIntlAllowedRatingsRequest other = (GetIntlAllowedRatingsRequest) obj;
        // The superclass comparison is part of the result, alongside the two fields of this class;
        // Objects.equal boxes the boolean before comparing.
        return super.equals(obj) &&
               Objects.equal(currentTerritory, other.currentTerritory) &&
               Objects.equal(includeRestrictedRatings, other.includeRestrictedRatings);
    }

    @Override
    public int hashCode() {
        // The superclass hash is folded in first, matching the superclass term in equals, so equal
        // requests hash alike.
        return Arrays.hashCode(
            new Object[] {
                super.hashCode(),
                currentTerritory,
                includeRestrictedRatings
            }
        );
    }

    @Override
    public String toString() {
        // Only the two fields declared in this class are printed; inherited state is not added
        // here.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("currentTerritory", currentTerritory);
        helper.add("includeRestrictedRatings", includeRestrictedRatings);
        return helper.toString();
    }

    /**
     * {@link com.amazon.atv.parentalcontrols.GetIntlAllowedRatingsRequest.Builder}: Default builder
     * for {@link GetIntlAllowedRatingsRequest} that holds the intermediate state when being
     * constructed.
     */
    public static class Builder extends InternationalCustomerClientRequest.Builder {

        /**
         * Null until a non-null currentTerritory value parses; both parse paths check it after
         * their loops.
         */
        @CheckForNull
        public String currentTerritory;

        /**
         * Keeps Java's default of false when the JSON has no such field; the parsers never assign
         * null to it.
         */
        public boolean includeRestrictedRatings;

    }

    /**
     * Parser capable of parsing a GetIntlAllowedRatingsRequest from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<GetIntlAllowedRatingsRequest> {

        /**
         * The client parser and the territory parser are set up once per Parser and shared by both
         * parse paths.
         */
        private final Client.Parser mClientParser;

        private final SimpleParsers.StringParser mcurrentTerritoryParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mClientParser = new Client.Parser(mapper);
            // Uses the shared StringParser instance rather than building a new one per Parser.
            mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetIntlAllowedRatingsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parseInternal returns normally or throws.
            final Object trace = proxy.beginTrace("GetIntlAllowedRatingsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public GetIntlAllowedRatingsRequest parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetIntlAllowedRatingsRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetIntlAllowedRatingsRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // The caller must already have positioned the parser on the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                // Only field-name tokens begin a field; other tokens are stepped over without
                // changing the builder.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps onto the field's value, so each sub-parser and skipChildren starts at the
                // value's first token.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                try {

                    final Builder builder_ = builder;
                    switch(fieldName) {
                        case "client":
                            // client is declared on the superclass Builder; a JSON null leaves it
                            // null, which the check after the loop rejects.
                            builder_.client = token != JsonToken.VALUE_NULL ? mClientParser.parse(parser) : null;
                            break;
                        case "currentTerritory":
                            builder_.currentTerritory = token != JsonToken.VALUE_NULL ? mcurrentTerritoryParser.parse(parser) : null;
                            break;
                        case "includeRestrictedRatings":
                            {
                                // A primitive cannot hold null, so a JSON null is turned into a
                                // JsonContractException that the catch below reports; for example
                                // {"client":{…},"currentTerritory":"T","includeRestrictedRatings":null}
                                // still builds a request, with the flag false.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field includeRestrictedRatings can't be null");
                                }
                                // Reads the boolean at the current token; a repeated field
                                // overwrites the value read earlier.
                                builder_.includeRestrictedRatings = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        default:
                            // Skips the whole nested value of an unknown field so its inner fields
                            // are not mistaken for fields of this object.
                            parser.skipChildren();
                            break;
                    }

                } catch (JsonContractException jce) {
                    // The failing field keeps its earlier value, which is null for the two object
                    // fields and false for the flag if none was read, and parsing continues with
                    // the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        jce,
                        fieldName + " failed to parse when parsing GetIntlAllowedRatingsRequest so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // If any required field is null, throw a json contract exception and do not allow this
            // response to be created
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            // The client check runs first, so when both required fields are null the client check
            // is the one that fires.
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this, "currentTerritory");
            return new GetIntlAllowedRatingsRequest(builder);
        }

        private GetIntlAllowedRatingsRequest parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {

            // A root that is not a JSON object is rejected before any builder is created.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetIntlAllowedRatingsRequest");

            final Builder builder = new Builder();
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {

                final String fieldName = fields.next();
                final JsonNode node = rootNode.get(fieldName);
                try {

                    final Builder builder_ = builder;
                    switch(fieldName) {
                        case "client":
                            // Same rule as the streaming path: a JSON null stores null, and the
                            // required-field checks below reject it.
                            builder_.client = !node.isNull() ? mClientParser.parse(node) : null;
                            break;
                        case "currentTerritory":
                            builder_.currentTerritory = !node.isNull() ? mcurrentTerritoryParser.parse(node) : null;
                            break;
                        case "includeRestrictedRatings":
                            {
                                // Mirrors the streaming path: an explicit null becomes a reported
                                // contract failure, while a missing field never reaches this case.
                                if (node.isNull()) {
                                    throw new JsonContractException("primitive field includeRestrictedRatings can't be null");
                                }
                                builder_.includeRestrictedRatings = SimpleParsers.parsePrimitiveBoolean(node);
                            }
                            break;
                        default:
                            // Unknown fields need no skipping because the tree has already been
                            // fully read.
                            break;
                    }

                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        jce,
                        fieldName + " failed to parse when parsing GetIntlAllowedRatingsRequest so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // If any required field is null, throw a json contract exception and do not allow this
            // response to be created
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            // Same two required-field checks as the streaming path, in the same order, so both
            // paths accept and reject the same inputs.
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this, "currentTerritory");
            return new GetIntlAllowedRatingsRequest(builder);

        }
    }
}
