/*
 * Holds a versioned fragment whose own data is an optional Rating; version and validUntil go
 * through the inherited builder to the superclass. Parser builds it from either a streaming
 * JsonParser or a JsonNode tree, delegating the nested rating object to a Rating.Parser made with
 * the same ObjectMapper. On both paths a field that fails its contract is logged and left unset,
 * version is checked after every field has been read, and each public parse runs inside a
 * ServiceTypesProxy trace.
 */
package com.amazon.atv.title.v1.fragment.imdb.v1;

import com.amazon.atv.title.v1.ImdbFragment;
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
import javax.annotation.Nullable;

public class ImdbFragmentV1 extends ImdbFragment {
    /**
     * Absent when rating was missing, was JSON null, or its parse threw a contract exception that
     * was logged.
     */
    @Nonnull public final Optional<Rating> rating;

    private ImdbFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        // fromNullable maps the builder's null to absent, so the field itself is never null.
        this.rating = Optional.fromNullable(builder.rating);
    }

    @Override
    public boolean equals(@Nullable Object otherObj) {
        if (otherObj == this) {
            return true;
        }

        // instanceof also rejects null, so equals(null) is false without calling super.equals.
        if (!(otherObj instanceof ImdbFragmentV1)) {
            return false;
        }

        // Superclass state must match before the ratings are compared.
        if (!super.equals(otherObj)) {
            return false;
        }

        ImdbFragmentV1 other = (ImdbFragmentV1) otherObj;
        // Delegates to Optional and Rating equality, so two absent ratings are equal and two
        // present ones compare value and count.
        return (Objects.equal(this.rating, other.rating));
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with rating, matching the two things equals
        // compares.
        return Arrays.hashCode(new Object[]{super.hashCode(), rating});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only the rating is printed; inherited state is left out of the string.
        helper.add("rating", rating);
        return helper.toString();
    }

    /**
     * Filled by the parser; rating stays null unless a non-null rating object parsed.
     */
    public static class Builder extends ImdbFragment.Builder {
        public Rating rating;

    }

    public static class Parser extends JacksonJsonParserBase<ImdbFragmentV1> {

        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;
        /**
         * Built once per fragment parser and reused for every rating it reads.
         */
        private final Rating.Parser mRatingParser;


        public Parser(@Nonnull final ObjectMapper codec) {
            super(codec);
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
        mRatingParser = new Rating.Parser(codec);
        }

        @Nonnull
        private ImdbFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is looked at.
            JsonParsingUtils.throwIfNotObject(node, "ImdbFragmentV1");

            final Builder builder = new Builder();

            // Names with no case, such as unknown fields, fall out of the switch and are ignored.
            for(Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                switch (fieldName) {


                        case "version":
                        builder.version = fieldNode.isNull()? null : mFragmentVersionParser.parse(fieldNode);
                        break;


                        case "rating":
                        // The nested node is parsed by Rating.Parser, which itself logs and
                        // tolerates bad count or value fields, so a present rating object usually
                        // yields a Rating even if parts were dropped.
                        builder.rating = fieldNode.isNull()? null : mRatingParser.parse(fieldNode);
                        break;

                        case "validUntil":
                        builder.validUntil = fieldNode.isNull()? null : mValidUntilTimestampParser.parse(fieldNode);
                        break;

                }
                } catch (JsonContractException e) {
                    // The failing field is logged and left unset; the remaining fields are still
                    // read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImdbFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // Version is checked last, so an absent, null or failed version all reach this same
            // check; rating is optional.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new ImdbFragmentV1(builder);
        }

        @Nonnull
        @Override
    public ImdbFragmentV1 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("ImdbFragmentV1:Parse");
            try {
                // The finally block ends the trace whether parseInternal returns or throws.
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(handle);
    }
        }

        @Nonnull
        @Override
        public ImdbFragmentV1 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("ImdbFragmentV1:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        @Nonnull
        private ImdbFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on this object's START_OBJECT when parsing begins.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value token, which the null test and value
                    // parsers need.
                    parser.nextToken();
                    token = parser.getCurrentToken();

                    try {
                    switch (fieldName) {

                        case "version":
                        builder.version = token == JsonToken.VALUE_NULL? null : mFragmentVersionParser.parse(parser);
                        break;


                        case "rating":
                        // Hands the parser, positioned on the rating's START_OBJECT, to
                        // Rating.Parser, which meets its own START_OBJECT precondition from here.
                        builder.rating = token == JsonToken.VALUE_NULL? null : mRatingParser.parse(parser);
                        break;

                        case "validUntil":
                        builder.validUntil = token == JsonToken.VALUE_NULL? null : mValidUntilTimestampParser.parse(parser);
                        break;

                        // Unknown values are skipped whole so their inner tokens are not mistaken
                        // for fields of this fragment; for scalars skipChildren is a no-op.
                        default:
                            //any unknown objects are skipped
                            parser.skipChildren();
                    }
                    } catch (JsonContractException e) {
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImdbFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }


            // Applies after the whole object is consumed; a later duplicate version would already
            // have overwritten an earlier one.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new ImdbFragmentV1(builder);
        }

    }}
