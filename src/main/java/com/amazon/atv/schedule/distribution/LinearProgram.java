/*
 * Holds one linear program's metadata as eight Optional fields and builds it from JSON through the
 * nested Parser. Both Parser.parse overloads open a trace, fill a mutable Builder field by field
 * and pass it to the private constructor, which wraps each value with Optional.fromNullable. Each
 * recognized key is decoded by a sub-parser created once in the Parser constructor. A missing key
 * or an explicit JSON null leaves the value absent, and unknown keys are ignored. A
 * JsonContractException in one field is reported and only that field stays unset, so a partly
 * invalid object still yields a LinearProgram.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every field is final and set exactly once from the Builder, so an instance does not change after
 * construction.
 */
public class LinearProgram {

    public final Optional<LocalizedString> description;
    public final Optional<ImmutableList<Rating>> ratings;
    public final Optional<ImmutableList<ParentDetails>> parentDetails;
    public final Optional<LinearProgramType> programType;
    public final Optional<String> programId;
    public final Optional<ImmutableMap<ImagePlacement, Image>> images;
    public final Optional<LocalizedString> title;
    public final Optional<ReleaseDetails> releaseDetails;

    /** Built from a Builder; unset fields become absent. */
    private LinearProgram(final Builder builder) {
        description = Optional.fromNullable(builder.description);
        ratings = Optional.fromNullable(builder.ratings);
        parentDetails = Optional.fromNullable(builder.parentDetails);
        programType = Optional.fromNullable(builder.programType);
        programId = Optional.fromNullable(builder.programId);
        images = Optional.fromNullable(builder.images);
        title = Optional.fromNullable(builder.title);
        releaseDetails = Optional.fromNullable(builder.releaseDetails);
    }

    /**
     * Builder for LinearProgram.
     */
    public static class Builder {

        /**
         * The Parser fills these fields directly. Any field left null ends up absent in the built
         * LinearProgram: a missing key, an explicit JSON null or a failed field parse all give
         * this result. If a key appears twice, the later assignment overwrites the earlier one.
         */
        public LocalizedString description;
        public ImmutableList<Rating> ratings;
        public ImmutableList<ParentDetails> parentDetails;
        public LinearProgramType programType;
        public String programId;
        public ImmutableMap<ImagePlacement, Image> images;
        public LocalizedString title;
        public ReleaseDetails releaseDetails;
    }

    public boolean equals(final Object o)
    {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinearProgram)) {
            return false;
        }

        LinearProgram that = (LinearProgram)o;

        // Compares all eight Optionals pair by pair, and two absent values count as equal. Two
        // programs parsed from JSON that lack the same keys and agree on the rest are therefore
        // equal.
        return Objects.equal(this.description, that.description) &&
                    Objects.equal(this.ratings, that.ratings) &&
                    Objects.equal(this.parentDetails, that.parentDetails) &&
                    Objects.equal(this.programType, that.programType) &&
                    Objects.equal(this.programId, that.programId) &&
                    Objects.equal(this.images, that.images) &&
                    Objects.equal(this.title, that.title) &&
                    Objects.equal(this.releaseDetails, that.releaseDetails);
    }

    public int hashCode()
    {
        // Hashes the same eight fields that equals compares, so equal objects always get equal
        // hashes.
        return Arrays.hashCode(new Object[] { description, ratings, parentDetails, programType, programId, images, title, releaseDetails });
    }

    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("description", description);
        helper.add("ratings", ratings);
        helper.add("parentDetails", parentDetails);
        helper.add("programType", programType);
        helper.add("programId", programId);
        helper.add("images", images);
        helper.add("title", title);
        helper.add("releaseDetails", releaseDetails);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<LinearProgram>
    {

        /**
         * Appended to the failing field's name when a contract error is reported, giving a message
         * such as "ratings failed to parse when parsing LinearProgram ...".
         */
        private static final String MSG_EXCEPTION_SUFFIX =
                " failed to parse when parsing LinearProgram so we may drop this from the response (if field was required). Will try to continue parsing.";

        /**
         * Used for both the description and the title keys, since both decode to a
         * LocalizedString.
         */
        private final LocalizedString.Parser mLocalizedStringParser;
        private final ListParser<Rating> mRatingListParser;
        private final ListParser<ParentDetails> mParentDetailsListParser;
        private final EnumParser<LinearProgramType> mLinearProgramTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<ImagePlacement, Image> mImageMapParser;
        private final ReleaseDetails.Parser mReleaseDetailsParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mLocalizedStringParser = new LocalizedString.Parser(objectMapper);
            mRatingListParser = ListParser.newParser(new Rating.Parser(objectMapper));
            mParentDetailsListParser = ListParser.newParser(new ParentDetails.Parser(objectMapper));
            mLinearProgramTypeParser = new EnumParser<>(LinearProgramType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Image map keys are decoded as ImagePlacement enum values by an EnumParser, and each
            // map value is decoded by Image.Parser.
            mImageMapParser =
                    MapParser.newParser(new EnumParser<>(ImagePlacement.class), new Image.Parser(objectMapper));
            mReleaseDetailsParser = new ReleaseDetails.Parser(objectMapper);
        }

        @Override
        public LinearProgram parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            // The trace is ended in the finally block, so it closes whether parseInternal returns
            // or throws.
            ServiceTypesProxy info = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceRequest = info.beginTrace("LinearProgram:Parse");
            try {
                return parseInternal(jp);
            } finally {
                info.endTrace(traceRequest);
            }
        }

        @Override
        public LinearProgram parse(final JsonNode node) throws IOException, JsonContractException
        {
            ServiceTypesProxy info = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree entry point uses its own trace name, so its timings stay separate from the
            // streaming path.
            Object traceRequest = info.beginTrace("LinearProgram:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                info.endTrace(traceRequest);
            }
        }

        private LinearProgram parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final LinearProgram.Builder builder = new LinearProgram.Builder();
            // Precondition: the caller must leave the stream positioned on the object's opening
            // START_OBJECT token, and this is checked before any further token is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken nextToken;
            // Each pass reads exactly one token, and the loop runs only while
            // JsonValidator.isInsideObject accepts it. Sub-parsers consume whole values, so the
            // next token read is normally the following field name.
            while (JsonValidator.isInsideObject(nextToken = jp.nextToken())) {
                // Any token that is not a field name at this level is passed over without effect.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value. The null test below and the sub-parser
                // both start from this value token.
                jp.nextToken();
                final JsonToken innerObjState = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "description":
                            // An explicit null is never handed to the sub-parser. The field stays
                            // null and becomes absent, just as if the key were missing.
                            builder.description = innerObjState == JsonToken.VALUE_NULL ? null : mLocalizedStringParser.parse(jp);
                            break;
                        case "ratings":
                            builder.ratings = innerObjState == JsonToken.VALUE_NULL ? null : mRatingListParser.parse(jp);
                            break;
                        case "parentDetails":
                            builder.parentDetails = innerObjState == JsonToken.VALUE_NULL ? null : mParentDetailsListParser.parse(jp);
                            break;
                        case "programType":
                            builder.programType = innerObjState == JsonToken.VALUE_NULL ? null : mLinearProgramTypeParser.parse(jp);
                            break;
                        case "programId":
                            builder.programId = innerObjState == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "images":
                            builder.images = innerObjState == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(jp);
                            break;
                        case "title":
                            builder.title = innerObjState == JsonToken.VALUE_NULL ? null : mLocalizedStringParser.parse(jp);
                            break;
                        case "releaseDetails":
                            builder.releaseDetails = innerObjState == JsonToken.VALUE_NULL ? null : mReleaseDetailsParser.parse(jp);
                            break;
                        default:
                            // For an unknown key, skipChildren jumps past a nested object or array
                            // to its matching end token, and it does nothing for a scalar.
                            // Example: {"programId":"p1","extra":{"a":1}} yields a present
                            // programId, and every other field is absent.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // We do this to ensure a contract violation in any one field does not fail the parsing of the entire object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + MSG_EXCEPTION_SUFFIX);
                }

            }
            // IOException and JsonParseException are not caught inside the loop, so malformed JSON
            // aborts the whole parse. Only contract errors are absorbed one field at a time.
            return new LinearProgram(builder);
        }

        /**
         * Walks the field names of an already-built JsonNode instead of a token stream. The
         * recognized keys, the null handling and the per-field error reporting are the same as in
         * the streaming variant.
         */
        private LinearProgram parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // A node that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "LinearProgram");

            final LinearProgram.Builder builder = new Builder();

            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                // The name comes from fieldNames, so get finds a node here. A JSON null arrives as
                // a node whose isNull is true.
                JsonNode innerObjState = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "description":
                            builder.description = innerObjState.isNull() ? null : mLocalizedStringParser.parse(innerObjState);
                            break;
                        case "ratings":
                            builder.ratings = innerObjState.isNull() ? null : mRatingListParser.parse(innerObjState);
                            break;
                        case "parentDetails":
                            builder.parentDetails = innerObjState.isNull() ? null : mParentDetailsListParser.parse(innerObjState);
                            break;
                        case "programType":
                            builder.programType = innerObjState.isNull() ? null : mLinearProgramTypeParser.parse(innerObjState);
                            break;
                        case "programId":
                            builder.programId = innerObjState.isNull() ? null : mStringParser.parse(innerObjState);
                            break;
                        case "images":
                            builder.images = innerObjState.isNull() ? null : mImageMapParser.parse(innerObjState);
                            break;
                        case "title":
                            builder.title = innerObjState.isNull() ? null : mLocalizedStringParser.parse(innerObjState);
                            break;
                        case "releaseDetails":
                            builder.releaseDetails = innerObjState.isNull() ? null : mReleaseDetailsParser.parse(innerObjState);
                            break;
                        default:
                            // No skipping is needed here because the tree is already fully read,
                            // so unknown keys are simply ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // We do this to ensure a contract violation in any one field does not fail the parsing of the entire object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + MSG_EXCEPTION_SUFFIX);
                }

            }
            return new LinearProgram(builder);
        }
    }
}
