/*
 * Holds two optional lists, restricted titles and invalid title identifiers, and reads them from
 * JSON. The nested Parser fills a mutable Builder field by field, either by walking a streaming
 * JsonParser or by iterating a JsonNode tree. It then hands the Builder to the private
 * constructor, which wraps each list with Optional.fromNullable. Neither list is required: a
 * missing field, a JSON null and a field whose sub-parse throws JsonContractException all end as
 * an absent Optional. Each public parse method opens a ServiceTypesProxy trace around its private
 * parseInternal counterpart.
 */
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Response listing the download restrictions of titles, along with any invalid title identifiers.
 */
public class GetDownloadsRestrictionsResponse {

    /**
     * Absent when the JSON had no titles field, had null there, or its list failed to parse;
     * present otherwise.
     */
    @Nonnull
    public final Optional<ImmutableList<DownloadRestrictedTitle>> titles;

    /**
     * Follows the same absent-or-present rule as titles but independently of it, so either list
     * can be present without the other.
     */
    @Nonnull
    public final Optional<ImmutableList<InvalidTitleIdentifier>> invalidTitles;

    private GetDownloadsRestrictionsResponse(@Nonnull final Builder builder) {

        // A builder list left null becomes an absent Optional, so callers test isPresent() rather
        // than comparing with null.
        this.titles = Optional.fromNullable(builder.titles);
        this.invalidTitles = Optional.fromNullable(builder.invalidTitles);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetDownloadsRestrictionsResponse)) {
            return false;
        }
        final GetDownloadsRestrictionsResponse other = (GetDownloadsRestrictionsResponse) obj;
        // Optional equality compares presence first and then the wrapped lists element by element,
        // so two responses with both fields absent are equal.
        return Objects.equal(titles, other.titles) &&
               Objects.equal(invalidTitles, other.invalidTitles);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in a fixed order, so equal responses
        // get equal hash codes.
        return Arrays.hashCode(
            new Object[] {
                titles,
                invalidTitles
            }
        );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("titles", titles);
        helper.add("invalidTitles", invalidTitles);
        return helper.toString();
    }

    /**
     * {@link com.amazon.atv.parentalcontrols.GetDownloadsRestrictionsResponse.Builder}:
     * Default builder for {@link GetDownloadsRestrictionsResponse} that holds the intermediate state
     * when being constructed.
     */
    public static class Builder {

        /**
         * Stays null until a titles field with a non-null value parses; the constructor turns that
         * null into an absent Optional.
         */
        @CheckForNull
        public ImmutableList<DownloadRestrictedTitle> titles;

        @CheckForNull
        public ImmutableList<InvalidTitleIdentifier> invalidTitles;
    }

    /**
     * Parser capable of parsing a GetDownloadsRestrictionsResponse from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<GetDownloadsRestrictionsResponse> {

        /**
         * Both list parsers are built once per Parser and reused by every parse call on it, from
         * the streaming path and the tree path alike.
         */
        private final ListParser<DownloadRestrictedTitle> mdownloadRestrictedTitlesParser;

        private final ListParser<InvalidTitleIdentifier> minvalidTitlesListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mdownloadRestrictedTitlesParser = ListParser.newParser(new DownloadRestrictedTitle.Parser(mapper));
            minvalidTitlesListParser = ListParser.newParser(new InvalidTitleIdentifier.Parser(mapper));
        }

        @Override
        public GetDownloadsRestrictionsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it is closed whether parseInternal
            // returns or throws.
            final Object trace = proxy.beginTrace("GetDownloadsRestrictionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public GetDownloadsRestrictionsResponse parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing is traced under its own name, distinct from the streaming path's.
            final Object trace = proxy.beginTrace("GetDownloadsRestrictionsResponse:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetDownloadsRestrictionsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's opening token; this
            // method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token, and the loop continues for as long as
            // JsonValidator.isInsideObject accepts that token.
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                // Only field-name tokens start a field; any other token is passed over without
                // touching the builder.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value, so the list parsers and skipChildren start from
                // the value's first token.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                try {

                    switch(fieldName) {
                        case "titles":
                            // A JSON null stores null without calling the list parser; if the
                            // field appears twice, the later value replaces the earlier one.
                            builder.titles = token != JsonToken.VALUE_NULL ? mdownloadRestrictedTitlesParser.parse(parser) : null;
                            break;
                        case "invalidTitles":
                            builder.invalidTitles = token != JsonToken.VALUE_NULL ? minvalidTitlesListParser.parse(parser) : null;
                            break;
                        default:
                            // Jackson's skipChildren steps past a whole nested object or array for
                            // an unknown field, so its inner fields are not read as fields of this
                            // object; for a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }

                } catch (JsonContractException jce) {
                    // The failing field keeps whatever value it held before, and the loop goes on
                    // to the next token instead of failing the whole response.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        jce,
                        fieldName + " failed to parse when parsing GetDownloadsRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // No field is checked for presence, so an empty JSON object yields a response with
            // both lists absent.
            return new GetDownloadsRestrictionsResponse(builder);
        }

        private GetDownloadsRestrictionsResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {

            // A root that is not a JSON object is rejected here before any builder is made.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetDownloadsRestrictionsResponse");

            final Builder builder = new Builder();
            // Only fields actually in the tree are visited, so a missing field never reaches the
            // switch and stays null in the builder.
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {

                final String fieldName = fields.next();
                final JsonNode node = rootNode.get(fieldName);
                try {

                    switch(fieldName) {
                        case "titles":
                            // isNull() is true only for an explicit JSON null, which is stored as
                            // null without calling the list parser.
                            builder.titles = !node.isNull() ? mdownloadRestrictedTitlesParser.parse(node) : null;
                            break;
                        case "invalidTitles":
                            builder.invalidTitles = !node.isNull() ? minvalidTitlesListParser.parse(node) : null;
                            break;
                        default:
                            // Unknown fields need no skipping here because the tree has already
                            // been read in full.
                            break;
                    }

                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        jce,
                        fieldName + " failed to parse when parsing GetDownloadsRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            return new GetDownloadsRestrictionsResponse(builder);

        }
    }
}
