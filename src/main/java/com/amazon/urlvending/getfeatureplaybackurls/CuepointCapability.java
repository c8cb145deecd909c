/*
 * Turns a JSON object into an immutable CuepointCapability carrying two optional enum values,
 * stitchType and vastTimelineType. The nested Parser reads either a streaming JsonParser or a
 * JsonNode tree. Each public parse opens a trace section, delegates to its parseInternal and
 * closes the section in finally. parseInternal maps each known key to an EnumParser for that enum
 * type, fills a Builder and passes it to the private constructor. A missing key and a JSON null
 * both leave a field absent, and a value whose parse throws JsonContractException is logged
 * without failing the object.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.urlvending.types.AdStitchingType;
import com.amazon.urlvending.types.VastTimelineType;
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

public class CuepointCapability {
    public final Optional<AdStitchingType> stitchType;
    /**
     * Independent of stitchType: either may be present without the other.
     */
    public final Optional<VastTimelineType> vastTimelineType;

    private CuepointCapability(final Builder builder) {
        this.stitchType = Optional.fromNullable(builder.stitchType);
        this.vastTimelineType = Optional.fromNullable(builder.vastTimelineType);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CuepointCapability)) {
            return false;
        }
        final CuepointCapability other = (CuepointCapability) obj;
        // Two instances are equal only when both enum fields match, with absent counting as equal
        // only to absent.
        return Objects.equal(stitchType, other.stitchType) &&
                Objects.equal(vastTimelineType, other.vastTimelineType);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {stitchType, vastTimelineType});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("stitchType", stitchType);
        helper.add("vastTimelineType", vastTimelineType);
        return helper.toString();
    }

    public static class Builder {
        public AdStitchingType stitchType;
        public VastTimelineType vastTimelineType;
    }

    public static class Parser extends JacksonJsonParserBase<CuepointCapability> {
        /**
         * Built from the enum's class object, once per Parser instance, and reused for every parse
         * call on it.
         */
        private final EnumParser<AdStitchingType> mAdStitchingTypeParser = new EnumParser<>(AdStitchingType.class);

        /**
         * A separate parser per enum type, since each converts to a different class.
         */
        private final EnumParser<VastTimelineType> mVastTimelineTypeParser = new EnumParser<>(VastTimelineType.class);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public CuepointCapability parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = serviceTypesProxy.beginTrace("CuepointCapability:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceSection);
            }
        }

        @Override
        public CuepointCapability parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws, so an exception
            // does not leave the section open.
            Object traceSection = serviceTypesProxy.beginTrace("CuepointCapability:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceSection);
            }
        }

        private CuepointCapability parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "CuepointCapability");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode child = node.get(fieldName);
                try {
                    // Each key is matched by name, so neither the order of the cases nor the order
                    // of the keys in the JSON affects the result.
                    switch (fieldName) {
                        case "vastTimelineType":
                            builder.vastTimelineType = child.isNull() ? null : mVastTimelineTypeParser.parse(child);
                            break;
                        case "stitchType":
                            // JSON null is kept as null before the enum parser sees it, giving
                            // Optional.absent() in the constructor.
                            builder.stitchType = child.isNull() ? null : mAdStitchingTypeParser.parse(child);
                            break;
                        // Unknown keys are ignored; nothing in a tree needs consuming to step past
                        // them.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    // deserialize field as null instead of failing entire response
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CuepointCapability so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new CuepointCapability(builder);
        }

        private CuepointCapability parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on START_OBJECT; this check runs before any token is
            // consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                // The value's first token decides between the null case and a call to the enum
                // parser.
                final JsonToken firstToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "vastTimelineType":
                            // For a non-null value the enum parser reads from the current
                            // position; a JsonContractException from it is caught below and
                            // affects only vastTimelineType.
                            builder.vastTimelineType = firstToken == JsonToken.VALUE_NULL ? null : mVastTimelineTypeParser.parse(parser);
                            break;
                        case "stitchType":
                            builder.stitchType = firstToken == JsonToken.VALUE_NULL ? null : mAdStitchingTypeParser.parse(parser);
                            break;
                        default:
                            // Moves past a nested object or array under an unknown key, so a key
                            // such as stitchType inside it is not taken as this object's own
                            // field.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Logs the failed key and keeps looping; the builder field keeps whatever
                    // value it had, so the other field can still be set.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CuepointCapability so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Reached once isInsideObject ends the loop; the local Builder is not used after this.
            return new CuepointCapability(builder);
        }
    }
}
