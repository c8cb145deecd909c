/*
 * Holds a parsed transition timecode response with four fields: an auto-play timer, an
 * outro-credits start, a map of mature-content elements keyed by category, and a list of skip
 * elements. Parser fills a mutable Builder, either by streaming tokens from a JsonParser or by
 * walking a JsonNode tree. The TTSResponse constructor then wraps each Builder field in an
 * Optional. Both paths report a JsonContractException in one field and go on to the next, so a bad
 * field leaves its Builder slot at its earlier value, which is null if the field was never set. If
 * a field appears twice, the later value overwrites the earlier one.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.atvtransitiontimecodeservice.types.MatureContentCategory;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class TTSResponse {
    /**
     * Each of these four fields is absent when its key was missing, was JSON null, or failed to
     * parse.
     */
    public final Optional<Long> autoPlayTimer;
    public final Optional<ImmutableMap<MatureContentCategory, MatureContentElement>> matureContentElements;
    public final Optional<Long> outroCreditsStart;
    public final Optional<ImmutableList<SkipElement>> skipElements;

    /**
     * The Void parameter is unused and callers pass null. Optional.fromNullable turns each null
     * Builder field into Optional.absent(). The references are read once, so reassigning a Builder
     * field afterwards does not change this object.
     */
    public TTSResponse(Builder builder, Void unused) {
        this.autoPlayTimer = Optional.fromNullable(builder.autoPlayTimer);
        this.matureContentElements = Optional.fromNullable(builder.matureContentElements);
        this.outroCreditsStart = Optional.fromNullable(builder.outroCreditsStart);
        this.skipElements = Optional.fromNullable(builder.skipElements);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TTSResponse)) {
            return false;
        }
        TTSResponse tTSResponse = (TTSResponse) obj;
        // Two responses are equal only when all four Optionals are equal. Objects.equal treats two
        // absents as equal, so two responses parsed from an empty object match.
        return (!Objects.equal(this.autoPlayTimer, tTSResponse.autoPlayTimer) || !Objects.equal(this.matureContentElements, tTSResponse.matureContentElements) || !Objects.equal(this.outroCreditsStart, tTSResponse.outroCreditsStart) || !Objects.equal(this.skipElements, tTSResponse.skipElements)) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{this.autoPlayTimer, this.matureContentElements, this.outroCreditsStart, this.skipElements});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("autoPlayTimer", this.autoPlayTimer);
        stringHelper.add("matureContentElements", this.matureContentElements);
        stringHelper.add("outroCreditsStart", this.outroCreditsStart);
        stringHelper.add("skipElements", this.skipElements);
        return stringHelper.toString();
    }

    /**
     * Mutable holder that Parser writes into. A null field means "not set" and becomes absent in
     * the built TTSResponse.
     */
    public static class Builder {
        public Long autoPlayTimer;
        public ImmutableMap<MatureContentCategory, MatureContentElement> matureContentElements;
        public Long outroCreditsStart;
        public ImmutableList<SkipElement> skipElements;

        public Builder() {
        }
    }

    public static class Parser extends JacksonJsonParserBase<TTSResponse> {
        private final SimpleParsers.LongParser mautoPlayTimerParser;
        private final MapParser<MatureContentCategory, MatureContentElement> mMatureContentElementMapParser;
        private final SimpleParsers.LongParser moutroCreditsStartParser;
        private final ListParser<SkipElement> mSkipElementListParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mSkipElementListParser = ListParser.newParser(new SkipElement.Parser(objectMapper));
            // Map keys are read as MatureContentCategory constants through EnumParser, and map
            // values are read by MatureContentElement.Parser.
            this.mMatureContentElementMapParser = MapParser.newParser(new EnumParser<>(MatureContentCategory.class), new MatureContentElement.Parser(objectMapper));
            this.mautoPlayTimerParser = SimpleParsers.LongParser.INSTANCE;
            // Both numeric fields share the same LongParser instance.
            this.moutroCreditsStartParser = this.mautoPlayTimerParser;
        }

        @Override
        public TTSResponse parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes even when parsing throws.
            Object beginTrace = serviceTypesProxy.beginTrace("TTSResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private TTSResponse parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token before
            // this call. That is the token checkEqual compares against.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // The loop stops at the first token for which isInsideObject is false. It then
                // builds the response from whatever fields were set up to that point.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new TTSResponse(builder, null);
                }
                if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves onto the value, so currentToken is the value's first token and the
                    // field parser starts from there.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        // c stays 65535 for any name that is not recognised. The hash case only
                        // narrows the choice, and equals confirms it. For example,
                        // "outroCreditsStart" gives c = 2, while an unknown key keeps 65535 and
                        // its value is skipped.
                        char c = 65535;
                        switch (currentName.hashCode()) {
                            case -2071771890:
                                if (currentName.equals("skipElements")) {
                                    c = 3;
                                    break;
                                }
                                break;
                            case -1165228622:
                                if (currentName.equals("outroCreditsStart")) {
                                    c = 2;
                                    break;
                                }
                                break;
                            case -687938122:
                                if (currentName.equals("autoPlayTimer")) {
                                    c = 0;
                                    break;
                                }
                                break;
                            case -434774412:
                                if (currentName.equals("matureContentElements")) {
                                    c = 1;
                                    break;
                                }
                                break;
                        }
                        if (c == 0) {
                            // A JSON null stores null, which later becomes absent, and the field
                            // parser is not called for it.
                            builder.autoPlayTimer = currentToken == JsonToken.VALUE_NULL ? null : this.mautoPlayTimerParser.parse(jsonParser);
                        } else if (c == 1) {
                            builder.matureContentElements = currentToken == JsonToken.VALUE_NULL ? null : this.mMatureContentElementMapParser.parse(jsonParser);
                        } else if (c != 2) {
                            if (c != 3) {
                                // skipChildren passes over the whole nested object or array of an
                                // unknown field, so the next nextToken lands on the following
                                // field name. A scalar value is left as it is, because the loop's
                                // nextToken already moves past it.
                                jsonParser.skipChildren();
                            } else {
                                builder.skipElements = currentToken == JsonToken.VALUE_NULL ? null : this.mSkipElementListParser.parse(jsonParser);
                            }
                        } else {
                            builder.outroCreditsStart = currentToken == JsonToken.VALUE_NULL ? null : this.moutroCreditsStartParser.parse(jsonParser);
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        serviceTypesProxy.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing TTSResponse so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
        }

        @Override
        public TTSResponse parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("TTSResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private TTSResponse parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSResponse");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String next = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(next);
                try {
                    char c = 65535;
                    switch (next.hashCode()) {
                        case -2071771890:
                            if (next.equals("skipElements")) {
                                c = 3;
                                break;
                            }
                            break;
                        case -1165228622:
                            if (next.equals("outroCreditsStart")) {
                                c = 2;
                                break;
                            }
                            break;
                        case -687938122:
                            if (next.equals("autoPlayTimer")) {
                                c = 0;
                                break;
                            }
                            break;
                        case -434774412:
                            if (next.equals("matureContentElements")) {
                                c = 1;
                                break;
                            }
                            break;
                    }
                    if (c == 0) {
                        builder.autoPlayTimer = jsonNode2.isNull() ? null : this.mautoPlayTimerParser.parse(jsonNode2);
                    } else if (c == 1) {
                        builder.matureContentElements = jsonNode2.isNull() ? null : this.mMatureContentElementMapParser.parse(jsonNode2);
                    } else if (c != 2) {
                        // Unknown names get no action here. Because the tree is already built,
                        // nothing needs to be skipped.
                        if (c == 3) {
                            builder.skipElements = jsonNode2.isNull() ? null : this.mSkipElementListParser.parse(jsonNode2);
                        }
                    } else {
                        builder.outroCreditsStart = jsonNode2.isNull() ? null : this.moutroCreditsStartParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, GeneratedOutlineSupport.outline26(next, " failed to parse when parsing TTSResponse so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Every field-level failure has already been reported by this point, so a response is
            // always returned, even if all four fields are absent.
            return new TTSResponse(builder, null);
        }
    }
}
