/*
 * Holds a linear station's image, ratings list and localized name as Optionals, and builds it from
 * JSON through the nested Parser. Either parse overload wraps its parseInternal call in a trace,
 * fills a Builder and hands it to the private constructor, where null entries become absent. The
 * recognized keys are stationImage, stationRating and stationName, and any others are skipped. An
 * explicit JSON null leaves a value absent, and a JsonContractException in one field is reported
 * without stopping the remaining fields.
 */
package com.amazon.atv.schedule.distribution;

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

public class LinearStation {

    /**
     * Each field is final and set once in the constructor, and is absent when its key was missing,
     * null or failed to parse.
     */
    public final Optional<Image> stationImage;
    public final Optional<ImmutableList<Rating>> stationRating;
    public final Optional<LocalizedString> stationName;

    /** Built from a Builder; unset fields become absent. */
    private LinearStation(final Builder builder) {
        stationImage = Optional.fromNullable(builder.stationImage);
        stationRating = Optional.fromNullable(builder.stationRating);
        stationName = Optional.fromNullable(builder.stationName);
    }

    /**
     * Builder for LinearStation.
     */
    public static class Builder {

        /**
         * Mutable holder filled by the Parser. A key that appears twice keeps its last parsed
         * value, and any field still null becomes absent.
         */
        public Image stationImage;
        public ImmutableList<Rating> stationRating;
        public LocalizedString stationName;
    }

    public boolean equals(final Object o)
    {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinearStation)) {
            return false;
        }

        LinearStation that = (LinearStation)o;

        // Absent equals absent, so two stations match when they agree on every present value and
        // lack the same keys.
        return Objects.equal(this.stationImage, that.stationImage) &&
                    Objects.equal(this.stationRating, that.stationRating) &&
                    Objects.equal(this.stationName, that.stationName);
    }

    public int hashCode()
    {
        // Hashes the same three fields that equals compares, which keeps equal stations' hashes
        // equal.
        return Arrays.hashCode(new Object[] { stationImage, stationRating, stationName });
    }

    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("stationImage", stationImage);
        helper.add("stationRating", stationRating);
        helper.add("stationName", stationName);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<LinearStation>
    {

        /**
         * Appended to the failing field's name, for example "stationName failed to parse when
         * parsing LinearStation ...".
         */
        private static final String MSG_EXCEPTION_SUFFIX =
                " failed to parse when parsing LinearStation so we may drop this from the response (if field was required). Will try to continue parsing.";

        private final LocalizedString.Parser mLocalizedStringParser;
        private final ListParser<Rating> mRatingListParser;
        private final Image.Parser mImageParser;

        /**
         * The sub-parsers are built once here and reused for every parse call made on this Parser.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mLocalizedStringParser = new LocalizedString.Parser(objectMapper);
            mRatingListParser = ListParser.newParser(new Rating.Parser(objectMapper));
            mImageParser = new Image.Parser(objectMapper);
        }

        @Override
        public LinearStation parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            // The finally block ends the trace even when parseInternal throws.
            ServiceTypesProxy info = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceRequest = info.beginTrace("LinearStation:Parse");
            try {
                return parseInternal(jp);
            } finally {
                info.endTrace(traceRequest);
            }
        }

        @Override
        public LinearStation parse(final JsonNode node) throws IOException, JsonContractException
        {
            ServiceTypesProxy info = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree entry point uses its own trace name, ParseTree.
            Object traceRequest = info.beginTrace("LinearStation:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                info.endTrace(traceRequest);
            }
        }

        private LinearStation parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final LinearStation.Builder builder = new LinearStation.Builder();
            // The caller must leave the stream on the station object's START_OBJECT token, and
            // this is checked before the field loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken nextToken;
            // One token is read per pass, and the loop stops as soon as
            // JsonValidator.isInsideObject rejects a token. Values are consumed whole by the
            // sub-parsers, so the next token read is normally a field name.
            while (JsonValidator.isInsideObject(nextToken = jp.nextToken())) {
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Steps from the name onto its value so that the null test and the sub-parser both
                // start there.
                jp.nextToken();
                final JsonToken innerObjState = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "stationImage":
                            // For a null value the sub-parser is not called, and the field stays
                            // unset.
                            builder.stationImage = innerObjState == JsonToken.VALUE_NULL ? null : mImageParser.parse(jp);
                            break;
                        case "stationRating":
                            builder.stationRating = innerObjState == JsonToken.VALUE_NULL ? null : mRatingListParser.parse(jp);
                            break;
                        case "stationName":
                            builder.stationName = innerObjState == JsonToken.VALUE_NULL ? null : mLocalizedStringParser.parse(jp);
                            break;
                        default:
                            // Skips a nested object or array for an unknown key, and a scalar
                            // needs no skip. Example: {"stationName":{...},"logo":[1,2]} leaves
                            // stationImage and stationRating absent.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // We do this to ensure a contract violation in any one field does not fail the parsing of the entire object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + MSG_EXCEPTION_SUFFIX);
                }

            }
            // Only contract errors are absorbed per field. IOException and JsonParseException
            // propagate and abort the parse.
            return new LinearStation(builder);
        }

        private LinearStation parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // A node that is not a JSON object is rejected before any field is examined.
            JsonParsingUtils.throwIfNotObject(node, "LinearStation");

            final LinearStation.Builder builder = new Builder();

            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                // The name comes from fieldNames, so a node is found, and a JSON null shows up as
                // a node whose isNull is true.
                JsonNode innerObjState = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "stationImage":
                            builder.stationImage = innerObjState.isNull() ? null : mImageParser.parse(innerObjState);
                            break;
                        case "stationRating":
                            builder.stationRating = innerObjState.isNull() ? null : mRatingListParser.parse(innerObjState);
                            break;
                        case "stationName":
                            builder.stationName = innerObjState.isNull() ? null : mLocalizedStringParser.parse(innerObjState);
                            break;
                        default:
                            // The tree is already fully read, so unknown keys are simply ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // We do this to ensure a contract violation in any one field does not fail the parsing of the entire object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + MSG_EXCEPTION_SUFFIX);
                }

            }
            // Fields that were never assigned, or whose parse failed, are absent in the result.
            return new LinearStation(builder);
        }
    }
}
