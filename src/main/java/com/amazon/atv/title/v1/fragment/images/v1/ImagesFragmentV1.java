/*
 * Holds a versioned images fragment whose own data is an optional map of image URLs; version and
 * validUntil are set on the inherited builder and passed up to the superclass. Parser reads the
 * fragment either from a streaming JsonParser or from an already built JsonNode tree. Both paths
 * fill one Builder field by field, log and skip any field whose value fails its contract, check
 * version once the object is read, and then build the immutable result. Each public parse wraps
 * its work in a trace begun and ended through the shared ServiceTypesProxy singleton.
 */
package com.amazon.atv.title.v1.fragment.images.v1;

import com.amazon.atv.title.v1.ImagesFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImagesFragmentV1 extends ImagesFragment {
    /**
     * Absent when imageUrls was missing from the JSON, was JSON null, or failed to parse and was
     * logged; otherwise it holds the parsed string-to-string map.
     */
    public final Optional<ImmutableMap<String,String>> imageUrls;

    private ImagesFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        // fromNullable turns the builder's null into an absent Optional, so readers of imageUrls
        // never get a null field.
        this.imageUrls = Optional.fromNullable(builder.imageUrls);
    }

    @Override
    public boolean equals(@Nullable Object otherObj) {
        if (otherObj == this) {
            return true;
        }

        // instanceof is also false for null, so equals(null) returns false before super.equals is
        // reached.
        if (!(otherObj instanceof ImagesFragmentV1)) {
            return false;
        }

        // Inherited state is compared first, so two fragments with equal URL maps but different
        // superclass state are unequal.
        if (!super.equals(otherObj)) {
            return false;
        }

        ImagesFragmentV1 other = (ImagesFragmentV1) otherObj;
        return (Objects.equal(this.imageUrls, other.imageUrls));
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with imageUrls so that objects equal under equals, which
        // compares both, get the same hash.
        return Arrays.hashCode(new Object[]{super.hashCode(), imageUrls});
    }

    @Override
    public String toString() {
        // Only imageUrls is printed; nothing handed to the superclass constructor appears in this
        // string.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("imageUrls", imageUrls);
        return helper.toString();
    }

    /**
     * Mutable holder filled by the parser and read once by the private constructor; imageUrls
     * stays null unless a non-null imageUrls value parsed.
     */
    public static class Builder extends ImagesFragment.Builder {
      public ImmutableMap<String,String> imageUrls;
    }

    public static class Parser extends JacksonJsonParserBase<ImagesFragmentV1> {
        /**
         * Reads the imageUrls object as a map with string keys and string values.
         */
        private final MapParser<String, String> mUrlMapParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        public Parser(@Nonnull final ObjectMapper codec) {
            super(codec);
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
            mUrlMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        }

        @Nonnull
        private ImagesFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front, the counterpart of the
            // START_OBJECT check on the streaming path.
            JsonParsingUtils.throwIfNotObject(node, "ImagesFragmentV1");

            final Builder builder = new Builder();

            // Field order does not matter; a name with no case falls through the switch and is
            // ignored, with nothing to skip because the tree is already fully read.
            for(Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                switch (fieldName) {


                    case "version":
                        // An explicit JSON null is stored as null instead of being handed to the
                        // string parser.
                        builder.version = fieldNode.isNull()? null : mFragmentVersionParser.parse(fieldNode);
                        break;


                    case "imageUrls":
                        builder.imageUrls = fieldNode.isNull()? null : mUrlMapParser.parse(fieldNode);
                        break;

                    case "validUntil":
                        builder.validUntil = fieldNode.isNull()? null : mValidUntilTimestampParser.parse(fieldNode);
                        break;

                }
                } catch (JsonContractException e) {
                     // A contract failure is logged and swallowed, leaving that builder field as
                     // it was (null unless set earlier), so parsing goes on with the next field.
                     ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImagesFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // Runs after the loop, so it sees version whether it was absent, explicit null, or
            // dropped by the catch; imageUrls and validUntil get no such check.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new ImagesFragmentV1(builder);
        }

        @Nonnull
        @Override
        public ImagesFragmentV1 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("ImagesFragmentV1:Parse");
            try {
                // endTrace sits in finally so the trace is closed even when parsing throws.
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public ImagesFragmentV1 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name tells tree parsing apart from streaming parsing.
            Object handle = serviceTypesProxy.beginTrace("ImagesFragmentV1:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        @Nonnull
        private ImagesFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller has already moved the parser onto this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null test and the value
                    // parsers both see the value token.
                    parser.nextToken();
                    token = parser.getCurrentToken();

                    try {
                    switch (fieldName) {

                        case "version":
                            builder.version = token == JsonToken.VALUE_NULL? null : mFragmentVersionParser.parse(parser);
                            break;


                        case "imageUrls":
                            // If imageUrls appears twice in one object, the later value overwrites
                            // the earlier one.
                            builder.imageUrls = token == JsonToken.VALUE_NULL? null : mUrlMapParser.parse(parser);
                            break;

                        case "validUntil":
                            builder.validUntil = token == JsonToken.VALUE_NULL? null : mValidUntilTimestampParser.parse(parser);
                            break;

                        // skipChildren jumps to the matching end of a nested object or array and
                        // does nothing for a scalar; without it the loop would read an unknown
                        // value's inner names as fields of this fragment. Example: in
                        // {"version":"1","x":{"a":1}} the parser skips past {"a":1} and next reads
                        // the outer END_OBJECT.
                        default:
                            //any unknown objects are skipped
                            parser.skipChildren();
                    }
                    } catch (JsonContractException e) {
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImagesFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }


            // Same check as the tree path, made only once the whole object has been consumed.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new ImagesFragmentV1(builder);
        }

    }}
