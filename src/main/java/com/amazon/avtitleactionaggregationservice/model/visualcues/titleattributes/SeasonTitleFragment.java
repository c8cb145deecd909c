/*
 * Reads an optional firstEpisodeFree flag from a JSON object, either by streaming tokens or by
 * walking a tree node. Each public parse method opens a trace around the matching parseInternal
 * and closes it in a finally block. parseInternal fills a mutable Builder and passes it to the
 * private constructor, which turns a null flag into an absent Optional. A value that fails to
 * parse is reported and left unset, and other keys are skipped.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.titleattributes;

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
 * Season-Specific metadata fields for Season Title.
 */
public class SeasonTitleFragment {

    /**
     * Absent for a missing key, a JSON null or a failed parse, which lets callers tell an unknown
     * value apart from an explicit false.
     */
    public final Optional<Boolean> firstEpisodeFree;

    private SeasonTitleFragment(final Builder builder) {
        // A Boolean left at null in the builder becomes absent here rather than false.
        firstEpisodeFree = Optional.fromNullable(builder.firstEpisodeFree);
    }

    public static class Builder {
        public Boolean firstEpisodeFree;

    }

    public static class Parser extends JacksonJsonParserBase<SeasonTitleFragment> {
        /**
         * One shared boolean parser serves both parse paths.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public SeasonTitleFragment parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object trace = proxy.beginTrace("SeasonTitleFragment:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SeasonTitleFragment parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SeasonTitleFragment:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SeasonTitleFragment parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Parsing must start on the object's opening token; anything else fails before the
            // builder is touched.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            // Advances one token per pass and acts only on field names, until isInsideObject
            // rejects the token.
            for (; JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value so the boolean parser or skipChildren starts at it.
                jp.nextToken();
                final JsonToken fieldValToken = jp.getCurrentToken();
                final boolean isNullToken = fieldValToken == JsonToken.VALUE_NULL;

                // Only JsonContractException is caught, so a malformed flag is reported and left
                // unset while parsing continues; IOException still propagates.
                try {
                    switch (fieldName) {
                        case "firstEpisodeFree":
                            // JSON null skips the boolean parser and leaves the flag absent; a
                            // repeated key overwrites the earlier value.
                            builder.firstEpisodeFree = isNullToken ? null : mBooleanParser.parse(jp);
                            break;
                        default:
                            // Consumes an unknown key's nested object or array whole, so that none
                            // of its inner field names are mistaken for this object's.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Log and skip fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeasonTitleFragment"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SeasonTitleFragment(builder);
        }

        @Nonnull
        private SeasonTitleFragment parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Fails on a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SeasonTitleFragment");

            final Builder builder = new Builder();

            for (final Iterator<String> it = jsonNode.fieldNames();
                 it.hasNext(); /* judiciously left blank */) {
                final String fieldName = it.next();
                // Non-null, since the name was taken from this node's own field iterator.
                final JsonNode fieldVal = jsonNode.get(fieldName);
                final boolean isNullToken = fieldVal.isNull();

                try {
                    switch (fieldName) {
                        case "firstEpisodeFree":
                            builder.firstEpisodeFree = isNullToken ? null : mBooleanParser.parse(fieldVal);
                            break;
                        default:
                            // Keys other than "firstEpisodeFree" are ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Log and skip fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeasonTitleFragment"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SeasonTitleFragment(builder);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SeasonTitleFragment)) {
            return false;
        }
        final SeasonTitleFragment o = (SeasonTitleFragment) obj;
        // Absent and present-false differ under this comparison, so a missing flag never equals an
        // explicit false.
        return Objects.equal(firstEpisodeFree, o.firstEpisodeFree);
    }

    @Override
    public int hashCode() {
        // Hashes only the field that equals compares.
        return Arrays.hashCode(new Object[]{firstEpisodeFree});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("firstEpisodeFree", firstEpisodeFree);
        return helper.toString();
    }
}
