/*
 * Turns a JSON object into an immutable response that holds one optional value, read from the
 * "syeUrls" key. Parsing works either from an already built JsonNode tree or from a streaming
 * JsonParser. Both paths fill a mutable Builder and then copy it into the response. Each public
 * parse wraps its private parseInternal in a begin/end trace pair, and hands the nested value to a
 * SyeUrls.Parser that shares the same ObjectMapper. A JsonContractException raised while parsing a
 * field is reported and then skipped, so a bad field never aborts the whole parse.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Instances hold a single final field that is set once in the constructor, so they do not change
 * after they are built.
 */
@ThreadSafe
// CHECKSTYLE:OFF AbbreviationAsWordInName
public class GetSyeAssetsV2Response {
// CHECKSTYLE:ON

    public final Optional<SyeUrls> syeUrls;

    private GetSyeAssetsV2Response(@Nonnull final Builder builder) {
        // A null builder value becomes an absent Optional, so a missing key and an explicit JSON
        // null give the same result.
        this.syeUrls = Optional.fromNullable(builder.syeUrls);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetSyeAssetsV2Response)) {
            return false;
        }

        final GetSyeAssetsV2Response that = (GetSyeAssetsV2Response)obj;

        // The comparison is between Optionals, so two responses that are both absent count as
        // equal.
        return Objects.equal(this.syeUrls, that.syeUrls);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] {
            this.syeUrls
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);

        stringHelper.add("syeUrls", syeUrls);


        return stringHelper.toString();
    }

    /**
     * Builder.
     */
    @NotThreadSafe
    @Accessors(fluent = true)
    public static class Builder {
        /**
         * Left null unless a "syeUrls" key is parsed, which makes the built response's value
         * absent.
         */
        @Setter
        public SyeUrls syeUrls = null;

        // The fluent setter that @Setter with @Accessors(fluent = true) generates, written out
        // because the build runs no annotation processing.
        public Builder syeUrls(final SyeUrls syeUrls) {
            this.syeUrls = syeUrls;
            return this;
        }
    }

    /**
     * Parser.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsV2Response> {
        /**
         * Built once per Parser with the same ObjectMapper and reused for every nested "syeUrls"
         * value.
         */
        public final SyeUrls.Parser mSyeUrlsParser;

        /**
         * Constructor for Parser that takes in an ObjectMapper.
         * @param objectMapper
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mSyeUrlsParser = new SyeUrls.Parser(objectMapper);
        }

        /**
         * Method to parse when given a JsonNode.
         * @param rootNode root of json tree
         * @return parsed object
         * @throws JsonContractException
         * @throws IOException
         */
        @Override
        public GetSyeAssetsV2Response parse(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object state = typesProxy.beginTrace("GetSyeAssetsV2Response:ParseTree");
            try {
               return parseInternal(rootNode);
            } finally {
                // Runs in finally so the trace started above is closed even when parsing throws.
                typesProxy.endTrace(state);
            }
        }

        private GetSyeAssetsV2Response parseInternal(@Nonnull final JsonNode rootNode)
            throws JsonContractException, IOException {
            // Checks that the root is a JSON object before its field names are walked.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetSyeAssetsV2Response");

            final Builder builder = new Builder();

            final Iterator<String> fieldNameItr = rootNode.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String name = fieldNameItr.next();
                final JsonNode jsonNode = rootNode.get(name);
                try {
                    switch (name) {
                        case "syeUrls":
                            // A JSON null is stored as null without calling the nested parser,
                            // which leaves the value absent.
                            builder.syeUrls(jsonNode.isNull() ? null : this.mSyeUrlsParser.parse(jsonNode));
                            break;
                        default:
                            // Unknown keys are ignored; the tree is already fully read, so there
                            // is nothing to skip here.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only contract errors are caught here, while an IOException still escapes.
                    // After a failure the builder keeps whatever it held before, which is null
                    // unless an earlier key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing"
                        + " GetSyeAssetsV2Response so we may drop this from the response (if field was required)."
                        + " Will try to continue parsing.");
                }
            }

            return new GetSyeAssetsV2Response(builder);
        }

        /**
         * Method to parse when given a JsonParser.
         * @param jsonParser to be parsed
         * @return parsed object
         * @throws JsonContractException
         * @throws IOException
         */
        @Override
        public GetSyeAssetsV2Response parse(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object state = typesProxy.beginTrace("GetSyeAssetsV2Response:Parse");
            try {
              return parseInternal(jsonParser);
            } finally {
                typesProxy.endTrace(state);
            }
        }

        private GetSyeAssetsV2Response parseInternal(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must already have advanced the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jsonParser.getCurrentName();
                    // Moves onto the value's first token so the null check and the nested parser
                    // both start at the value.
                    token = jsonParser.nextToken();

                    try {
                        switch (name) {
                            case "syeUrls":
                                // If a key repeats, each occurrence overwrites the last, so the
                                // final one that parses cleanly wins.
                                builder.syeUrls(token == JsonToken.VALUE_NULL
                                    ? null
                                    : this.mSyeUrlsParser.parse(jsonParser));
                                break;
                            default:
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e){
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing"
                            + " GetSyeAssetsV2Response so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                    }
                }
                // Steps past the value that was just handled. This depends on every branch leaving
                // the parser on that value's last token.
                token = jsonParser.nextToken();
            }

            // For an empty object "{}" the loop ends at once and the response is returned with
            // syeUrls absent.
            return new GetSyeAssetsV2Response(builder);
        }
    }
}
