package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class representing a {@link GetTitleRestrictionsResponse} object
 */
public class GetTitleRestrictionsResponse {
    /**
     * @return The list of titles
     */
    @Nonnull
    public final ImmutableList<RestrictedTitle> titles;

    /**
     * @return A {@link GetTitleRestrictionsResponseMetadata} object
     */
    @Nonnull
    public final GetTitleRestrictionsResponseMetadata metadata;

    /**
     * Constructor to create a new {@link GetTitleRestrictionsResponse}
     * @param builder The {@link GetTitleRestrictionsResponse.Builder} to create the object from
     */
    public GetTitleRestrictionsResponse(@Nonnull final GetTitleRestrictionsResponse.Builder builder) {
        // Throws NullPointerException naming "titles" if the builder left it unset. An empty list
        // is accepted.
        this.titles = Preconditions.checkNotNull(builder.titles, "Unexpected null field: " + "titles");
        // metadata is checked after titles, so when both are missing the error names titles.
        this.metadata = Preconditions.checkNotNull(builder.metadata, "Unexpected null field: " + "metadata");
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetTitleRestrictionsResponse)) return false;
        final GetTitleRestrictionsResponse o = (GetTitleRestrictionsResponse) obj;
        // Objects.equal treats two nulls as equal, though the constructor never lets either field
        // be null.
        if (Objects.equal(this.titles, o.titles)
                && Objects.equal(this.metadata, o.metadata)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Both fields are hashed in order, consistent with equals. For list hash t and metadata
        // hash m the result is 31 * (31 + t) + m, so t = 0, m = 0 gives 961.
        return Arrays.hashCode(new Object[] {titles, metadata});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("titles", this.titles);
        stringHelper.add("metadata", this.metadata);
        return stringHelper.toString();
    }

        
    /**
     * A builder for {@link GetTitleRestrictionsResponse}
     */
    public static class Builder {
        /**
         * @return The list of titles
         */
        @Nonnull
        public ImmutableList<RestrictedTitle> titles;

        /**
         * @return A {@link GetTitleRestrictionsResponseMetadata} object
         */
        @Nonnull
        public GetTitleRestrictionsResponseMetadata metadata;

    }

           
    /**
     * Parser for {@link GetTitleRestrictionsResponse}
     */
    public static class Parser extends JacksonJsonParserBase<GetTitleRestrictionsResponse> {

        private final ListParser<RestrictedTitle> restrictedTitlesListParser;
        private final GetTitleRestrictionsResponseMetadata.Parser metadataParser;
    
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Each element of "titles" is parsed by one shared RestrictedTitle parser built here.
            this.restrictedTitlesListParser = ListParser.newParser(new RestrictedTitle.Parser(mapper));
            this.metadataParser = new GetTitleRestrictionsResponseMetadata.Parser(mapper);
        }
    
        /**
         * Parse {@link GetTitleRestrictionsResponse} from a {@link JsonParser}, tracing the call.
         * @return A {@link GetTitleRestrictionsResponse} parsed from the JSON object
         */
        @Nonnull
        @Override
        public GetTitleRestrictionsResponse parse(@Nonnull final JsonParser nodeParser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is closed in finally, so it also ends when parsing throws.
            Object traceObj = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleRestrictionsResponse:Parse");
            try {
                return parseInternal(nodeParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObj);
            }
        }
        
        @Nonnull
        @Override
        public GetTitleRestrictionsResponse parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // This path uses a separate trace label, ParseTree, so tree parses can be told apart
            // from streaming parses.
            Object traceObj = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleRestrictionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObj);
            }
        }

        /**
         * Parse GetTitleRestrictionsResponse from a {@link JsonNode}
         * @param node The {@link JsonNode} to parse from
         * @return A {@link GetTitleRestrictionsResponse} parsed from the {@link JsonNode}
         * @throws JsonContractException If the JSON does not follow the expected contract
         */
        @Nonnull
        private GetTitleRestrictionsResponse parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            
            // A non-object input is rejected before any builder state is created.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleRestrictionsResponse");

            final GetTitleRestrictionsResponse.Builder builder = new GetTitleRestrictionsResponse.Builder();

            // Keys may arrive in any order, so the required checks wait until every key has been
            // read.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldValueJsonNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "titles":
                            // A JSON null sets the field to null without calling the parser. Both
                            // fields are required, so this fails at the checks below.
                            builder.titles = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.restrictedTitlesListParser.parse(fieldValueJsonNode));
                            break;
                        case "metadata":
                            builder.metadata = (fieldValueJsonNode.isNull()
                                    ? null
                                    : this.metadataParser.parse(fieldValueJsonNode));
                            break;
                        // Unknown keys are ignored. Their content is already in the tree, so
                        // nothing needs skipping.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A field that breaks its contract is logged and parsing continues. Because
                    // both fields are required, the response then fails at the checks below unless
                    // the key appeared again and parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                        + "GetTitleRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Both titles and metadata are required. The check runs in the same order as in the
            // constructor.
            JsonParsingUtils.checkNotNull(builder.titles, this, "titles");
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");

            return new GetTitleRestrictionsResponse(builder);
            }

        /**
         * Parse a {@link GetTitleRestrictionsResponse} directly from a {@link JsonParser}.
         * @param nodeParser The {@link JsonParser} to parse from
         * @return A {@link GetTitleRestrictionsResponse} parsed from the JSON object
         * @throws JsonContractException If the JSON does not follow the expected contract
         */
        @Nonnull
        private GetTitleRestrictionsResponse parseInternal(@Nonnull final JsonParser nodeParser) throws IOException, JsonParseException,
                JsonContractException {
            final GetTitleRestrictionsResponse.Builder builder = new GetTitleRestrictionsResponse.Builder();

            // After each iteration of the loop, nodeParser will be pointing to the end of whatever
            // we were parsing. This means that if there is nothing left to do in the current
            // token, we should advance to the next token by calling nodeParser.nextToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, nodeParser.getCurrentToken(), nodeParser);

            // Each pass advances one token. The loop ends at the END_OBJECT that closes this
            // response.
            while (JsonValidator.isInsideObject(nodeParser.nextToken())) {
                // Assuming that we are currently pointing at either a field name or the end of the
                // encapsulating object.
                if (nodeParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // We ignore JsonTokens other than FIELD_NAME, as they are for handling the
                    // structure; they will not modify the state of the parsing, but nor will they
                    // step into any objects.
                    continue;
                }
                final String fieldName = nodeParser.getCurrentName();
                // Moves from the field name onto its value, so the list or metadata parser starts
                // on the value's first token.
                nodeParser.nextToken();
                final JsonToken fieldTokenType = nodeParser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "titles":
                            // A repeated key is parsed again and overwrites the earlier value.
                            builder.titles = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.restrictedTitlesListParser.parse(nodeParser));
                            break;
                        case "metadata":
                            builder.metadata = (fieldTokenType == JsonToken.VALUE_NULL
                                    ? null
                                    : this.metadataParser.parse(nodeParser));
                            break;
                        // For a scalar value skipChildren does nothing, because the value token is
                        // already the current one.
                        default:
                            // The JSON file may contain fields not specified
                            // in our data-Parsing class.  In this case we skip their content,
                            // to allow for partial parsing.
                            nodeParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                        + "GetTitleRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required-field checks as the tree path, so both paths reject the
            // same missing fields.
            JsonParsingUtils.checkNotNull(builder.titles, this, "titles");
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");

            return new GetTitleRestrictionsResponse(builder);
        }
    }
}
