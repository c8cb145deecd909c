/*
 * Reads publicReleaseDate from a JSON object into an immutable ReleaseDetails that holds it as a
 * primitive long. Unlike the Optional-based types, the value can't be absent because the Builder
 * starts it at 0. A missing key, an explicit null and any other contract failure on that key
 * therefore all produce 0. Such failures, the null included, are logged through ServiceTypesProxy
 * while parsing goes on. Input may be a streaming JsonParser or a JsonNode tree, each traced, and
 * other keys are ignored.
 */
package com.amazon.atv.schedule.distribution;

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
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contains the details about the release of a program.
 */
public class ReleaseDetails {

    /**
     * Contains the public release date.
     */
    public final long publicReleaseDate;

    /**
     * The parser has no sub-parser fields, because the single long is read with the static
     * SimpleParsers.parsePrimitiveLong.
     */
    public static class Parser extends JacksonJsonParserBase<ReleaseDetails> {

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }


        /**
         * Tree path. Only the not-an-object check can fail the whole parse.
         */
        private ReleaseDetails parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ReleaseDetails");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "publicReleaseDate":
                        // A long can't hold null, so a null is turned into a contract failure. The
                        // catch below logs it, and the value stays 0 or whatever an earlier
                        // occurrence of the key set.
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field publicReleaseDate can't be null");
                        }
                        // Assigned only after parsePrimitiveLong returns, so a value that fails to
                        // parse leaves the previous value in place.
                        builder.publicReleaseDate = SimpleParsers.parsePrimitiveLong(fieldValueNode);
                        break;
                    // Keys other than publicReleaseDate are ignored.
                    default:
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "ReleaseDetails" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ReleaseDetails(builder);
        }


        /**
         * Streaming entry point. The trace is closed in finally even if parsing throws.
         */
        @Override
        public ReleaseDetails parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ReleaseDetails:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Tree entry point, traced under the "ParseTree" label.
         */
        @Override
        public ReleaseDetails parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ReleaseDetails:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * The parser must start on START_OBJECT. Reading stops when isInsideObject reports that
         * the token has left the object.
         */
        private ReleaseDetails parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                final JsonToken token = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps from the key onto its value, so the null test and parsePrimitiveLong see
                // the value token.
                jsonParser.nextToken();
                final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "publicReleaseDate":
                        // Same null rule as the tree path: the throw is caught below, logged, and
                        // parsing continues with the next key.
                        if (fieldValueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field publicReleaseDate can't be null");
                        }
                        builder.publicReleaseDate = SimpleParsers.parsePrimitiveLong(jsonParser);
                        break;
                    default:
                        // Skips nested content under unknown keys so the next token read is this
                        // object's next field.
                        jsonParser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "ReleaseDetails" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ReleaseDetails(builder);
        }
    }

    /**
     * publicReleaseDate defaults to 0 as a Java long field, which is the value used when the key
     * never parses.
     */
    public static class Builder {

        public long publicReleaseDate;
        
    }

    /**
     * Copies the primitive directly, with no Optional wrapping.
     */
    private ReleaseDetails(@Nonnull final Builder builder) {
        this.publicReleaseDate = builder.publicReleaseDate;
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReleaseDetails)) {
            return false;
        }
        final ReleaseDetails o = (ReleaseDetails)obj;
        // Objects.equal boxes both longs and compares them by value, so 5 and 5 are equal.
        return Objects.equal(publicReleaseDate, o.publicReleaseDate);
    }

    @Override
    public int hashCode() {
        // The single long is boxed, giving 31 + Long.hashCode(value). For example, a
        // publicReleaseDate of 5 hashes to 36.
        return Arrays.hashCode(new Object[]
                {
                    publicReleaseDate
                });
    }

    @Override
    public String toString() {
        // An unset value prints as ReleaseDetails{publicReleaseDate=0}.
        final ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("publicReleaseDate", this.publicReleaseDate);
        return helper.toString();
    }

}
