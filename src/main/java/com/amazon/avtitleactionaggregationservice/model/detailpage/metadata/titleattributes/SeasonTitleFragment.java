/*
 * Holds one optional flag, firstEpisodeFree, read from JSON. The nested Parser has two entry
 * points, one for a streaming JsonParser and one for a JsonNode tree. Each entry point wraps a
 * private parseInternal in a ServiceTypesProxy trace. That method fills a mutable Builder field by
 * field and then hands it to the private constructor, which wraps the value in Optional. Unknown
 * fields are ignored, and a field whose value breaks the JSON contract is reported to the proxy
 * and left unset, so parsing goes on.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata.titleattributes;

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

import javax.annotation.Nonnull;

/**
 * Instances come only from Parser, because the constructor is private, and they are never changed
 * after construction.
 */
public class SeasonTitleFragment {

    /**
     * SeasonTitleFragment fields:
     *
     * @Nullable firstEpisodeFree: whether the first episode of the season is free; absent when not sent.
    */
    public static class Builder {
        /**
         * Stays null when the field is missing, is JSON null, or fails to parse; the constructor
         * turns null into an absent Optional.
         */
        public Boolean firstEpisodeFree;
    }

    /**
     * Absent in three cases: the JSON left the field out, set it to null, or held a value the
     * boolean parser rejected.
     */
    public final Optional<Boolean> firstEpisodeFree;

    public static class Parser extends JacksonJsonParserBase<SeasonTitleFragment> {

        private final SimpleParsers.BooleanParser mBooleanParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Uses the shared BooleanParser instance rather than building a new one per Parser.
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        @Nonnull
        private SeasonTitleFragment parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read, so bad input fails as
            // a whole rather than yielding an empty fragment.
            JsonParsingUtils.throwIfNotObject(node, "SeasonTitleFragment");

            final Builder builder = new Builder();
            Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "firstEpisodeFree":
                            // A JSON null is mapped to unset here and never reaches the boolean
                            // parser.
                            builder.firstEpisodeFree = fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeasonTitleFragment so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            return new SeasonTitleFragment(builder);
        }

        @Nonnull
        @Override
        public SeasonTitleFragment parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace label tells streaming parses apart from tree parses, and the finally block
            // ends the trace even when parsing throws.
            final Object trace = proxy.beginTrace("SeasonTitleFragment:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public SeasonTitleFragment parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SeasonTitleFragment:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SeasonTitleFragment parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonToken t = jp.getCurrentToken();
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token, or the validator fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, t, jp);

            // Advances one token at a time for as long as the validator reports that the parser is
            // still inside this object.
            while (JsonValidator.isInsideObject(t = jp.nextToken())) {
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so the null check and the boolean
                // parser both see the value token.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "firstEpisodeFree":
                            builder.firstEpisodeFree = currentToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are skipped with skipChildren, which jumps over a
                            // nested object or array and does nothing for a scalar. The loop
                            // therefore resumes at the next field of this object.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeasonTitleFragment so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            return new SeasonTitleFragment(builder);
        }
    }

    private SeasonTitleFragment(@Nonnull final Builder builder) {
        this.firstEpisodeFree = Optional.fromNullable(builder.firstEpisodeFree);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SeasonTitleFragment)) {
            return false;
        }

        SeasonTitleFragment other = (SeasonTitleFragment) o;
        // Optional equality compares the wrapped Booleans, so two absent values are equal.
        return Objects.equal(this.firstEpisodeFree, other.firstEpisodeFree);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(new Object[]{firstEpisodeFree}); }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("firstEpisodeFree", firstEpisodeFree);
        return toStringHelper.toString();
    }
}
