/*
 * Holds two optional immutable lists of enum constants, high-dynamic-range codecs as Encode and
 * formats as HdrFormat, and reads them from JSON. Each Parser entry point opens a trace, delegates
 * to the matching private parseInternal, and closes the trace in finally. The tree path iterates
 * the node's keys while the streaming path walks tokens; both fill a Builder and pass it to the
 * private constructor. Each list is parsed by a ListParser wrapping an EnumParser for its enum
 * type, and a JsonContractException from either one leaves only that list absent.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.HdrFormat;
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

public class DynamicRangeCapabilitiesV2 {
    /**
     * Absent covers a missing key, JSON null and a value whose parse failed; these cases can't be
     * told apart after parsing.
     */
    public final Optional<ImmutableList<Encode>> highDynamicRangeCodecs;
    public final Optional<ImmutableList<HdrFormat>> formats;

    private DynamicRangeCapabilitiesV2(final Builder builder) {
        this.highDynamicRangeCodecs = Optional.fromNullable(builder.highDynamicRangeCodecs);
        this.formats = Optional.fromNullable(builder.formats);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DynamicRangeCapabilitiesV2)) return false;
        final DynamicRangeCapabilitiesV2 that = (DynamicRangeCapabilitiesV2) o;
        // Uses the lists' own equality, so the same constants in a different order compare
        // unequal.
        return Objects.equal(this.highDynamicRangeCodecs, that.highDynamicRangeCodecs) && Objects.equal(this.formats, that.formats);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{highDynamicRangeCodecs, formats});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("highDynamicRangeCodecs", highDynamicRangeCodecs);
        helper.add("formats", formats);
        return helper.toString();
    }

    public static class Builder {
        public ImmutableList<Encode> highDynamicRangeCodecs;
        public ImmutableList<HdrFormat> formats;
    }

    public static class Parser extends JacksonJsonParserBase<DynamicRangeCapabilitiesV2> {
        /**
         * Built once per Parser and reused; the EnumParser maps each array element to an Encode
         * constant.
         */
        private final ListParser<Encode> mEncodesParser = ListParser.newParser(new EnumParser<>(Encode.class));
        /**
         * Same pattern for formats, with HdrFormat elements.
         */
        private final ListParser<HdrFormat> mHdrFormatListParser = ListParser.newParser(new EnumParser<>(HdrFormat.class));

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public DynamicRangeCapabilitiesV2 parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Object ts = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DynamicRangeCapabilitiesV2:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(ts);
            }
        }

        @Override
        public DynamicRangeCapabilitiesV2 parse(final JsonNode node) throws IOException, JsonContractException {
            // The value from beginTrace is only passed back to endTrace; the finally block closes
            // the trace on success and on any exception.
            final Object ts = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DynamicRangeCapabilitiesV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(ts);
            }
        }

        private DynamicRangeCapabilitiesV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DynamicRangeCapabilitiesV2");

            final Builder builder = new Builder();
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String field = it.next();
                // Looking the value up by name gives the node for this key; unknown keys hit
                // default and are dropped.
                final JsonNode fieldNode = node.get(field);

                try {
                    switch (field) {
                        case "highDynamicRangeCodecs":
                            // Null is tested first, so a JSON null never reaches the list parser
                            // and the field stays absent.
                            builder.highDynamicRangeCodecs = fieldNode.isNull() ? null : mEncodesParser.parse(fieldNode);
                            break;
                        case "formats":
                            builder.formats = fieldNode.isNull() ? null : mHdrFormatListParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    // The message includes the field name, e.g. formats, and parsing goes on with
                    // the next key; an IOException is not caught and aborts the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing DynamicRangeCapabilitiesV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DynamicRangeCapabilitiesV2(builder);
        }

        private DynamicRangeCapabilitiesV2 parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            // Each pass reads one token; the loop stops when isInsideObject returns false for the
            // token just read.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = jp.getCurrentName();
                jp.nextToken();

                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "highDynamicRangeCodecs":
                            // Reading the current token before the switch lets a JSON null be
                            // handled here without calling the list parser.
                            builder.highDynamicRangeCodecs = token == JsonToken.VALUE_NULL ? null : mEncodesParser.parse(jp);
                            break;
                        case "formats":
                            builder.formats = token == JsonToken.VALUE_NULL ? null : mHdrFormatListParser.parse(jp);
                            break;
                        default:
                            // Skipping nested values keeps an unknown key holding an array of
                            // objects from having its inner keys read as codecs or formats.
                            jp.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing DynamicRangeCapabilitiesV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Duplicate keys in the stream overwrite earlier values, so the last
            // highDynamicRangeCodecs or formats seen wins.
            return new DynamicRangeCapabilitiesV2(builder);
        }
    }
}
