/*
 * Models a response with an optional list of localised age bands on top of the inherited active
 * age band, and reads it from JSON as a token stream or as a parsed tree. Each public parse method
 * wraps an internal routine in begin and end trace calls. Each routine walks the object's fields
 * into a Builder, skips unknown fields, logs malformed ones, and then builds the response. This
 * parser checks no field for presence before construction, so any input object that gets through
 * its field loop reaches the constructor.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Response containing age band for the ACI (And associated localised metadata for the request locale)
 */
public class GetAgeBandResponse extends AgeBandResponse {
    /**
     * Absent when the JSON had no availableAgeBands field, had it as null, or had a value that
     * failed to parse; otherwise it holds the parsed list.
     */
    public final Optional<ImmutableList<AgeBandWithLocalisedMetadata>> availableAgeBands;

    public static class Builder extends AgeBandResponse.Builder {
        public ImmutableList<AgeBandWithLocalisedMetadata> availableAgeBands;
    }

    protected GetAgeBandResponse(Builder builder) {
        super(builder);
        // fromNullable turns a null builder list into an absent Optional instead of throwing,
        // which is what makes this field optional while the request's locale is required.
        this.availableAgeBands = Optional.fromNullable(builder.availableAgeBands);
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAgeBandResponse)) {
            return false;
        }
        GetAgeBandResponse thatGetAgeBandResponse = (GetAgeBandResponse) obj;
        // Optional's equals treats two absent values as equal and otherwise compares the wrapped
        // lists element by element in order.
        if (!(super.equals(obj) && Objects.equal(this.availableAgeBands, thatGetAgeBandResponse.availableAgeBands))) {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // With parent hash h this gives 31*(31 + h) + availableAgeBands.hashCode(); an absent list
        // still contributes a fixed hash, not zero.
        return Arrays.hashCode(new Object[] {Integer.valueOf(super.hashCode()), this.availableAgeBands});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("availableAgeBands", this.availableAgeBands);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetAgeBandResponse> {
        private final ListParser<AgeBandWithLocalisedMetadata> mavailableAgeBandsParser;
        private final SimpleParsers.StringParser mageBandIdentifierParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // The list parser is built once for each Parser from an element parser that shares the
            // same ObjectMapper, so each availableAgeBands entry is read as
            // AgeBandWithLocalisedMetadata.
            this.mavailableAgeBandsParser = ListParser.newParser(new AgeBandWithLocalisedMetadata.Parser(objectMapper));
            // The activeAgeBand value is read as a plain string into the field inherited from the
            // parent Builder.
            this.mageBandIdentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetAgeBandResponse parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when parsing throws.
            Object __methodScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAgeBandResponse:Parse");
            try {
                GetAgeBandResponse parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__methodScope);
            }
        }

        @Override
        public GetAgeBandResponse parse(JsonNode node) throws IOException, JsonContractException {
            Object __methodScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAgeBandResponse:ParseTree");
            try {
                GetAgeBandResponse parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__methodScope);
            }
        }

        private GetAgeBandResponse parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already sit on the response object's START_OBJECT
            // token before the field loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (JsonToken.FIELD_NAME == parser.getCurrentToken()) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "availableAgeBands":
                                if (nextToken != JsonToken.VALUE_NULL) {
                                    // A JSON null stores null, which the constructor turns into an
                                    // absent Optional rather than an empty list.
                                    builder.availableAgeBands = this.mavailableAgeBandsParser.parse(parser);
                                } else {
                                    builder.availableAgeBands = null;
                                }
                                break;
                            case "activeAgeBand":
                                if (nextToken != JsonToken.VALUE_NULL) {
                                    builder.activeAgeBand = this.mageBandIdentifierParser.parse(parser);
                                } else {
                                    builder.activeAgeBand = null;
                                }
                                break;
                            default:
                                // skipChildren moves past a nested object or array in an unknown
                                // field, so the next loop step lands on the following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Report the bad field and keep parsing the remaining ones
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAgeBandResponse" + " so we may drop this from the response (if field was required). Will try to " + "continue parsing.");
                    }
                }
            }
            // Example: {"activeAgeBand":"b1","extra":[1,2]} yields activeAgeBand b1 and an absent
            // availableAgeBands. If availableAgeBands breaks its contract, the failure is only
            // logged and the list is likewise absent.
            return new GetAgeBandResponse(builder);
        }

        private GetAgeBandResponse parseInternal(JsonNode contentRoot) throws IOException, JsonContractException {
            // A root that is not an object is rejected before any field work; the tree path does
            // not need the parser to be at a particular token.
            JsonParsingUtils.throwIfNotObject(contentRoot, "GetAgeBandResponse");
            Builder builder = new Builder();
            Iterator<String> fieldIter = contentRoot.fieldNames();
            while (fieldIter.hasNext()) {
                String fieldName = fieldIter.next();
                JsonNode fieldContent = contentRoot.get(fieldName);
                try {
                    switch (fieldName) {
                        case "availableAgeBands":
                            if (!fieldContent.isNull()) {
                                builder.availableAgeBands = this.mavailableAgeBandsParser.parse(fieldContent);
                            } else {
                                builder.availableAgeBands = null;
                            }
                            break;
                        case "activeAgeBand":
                            if (!fieldContent.isNull()) {
                                builder.activeAgeBand = this.mageBandIdentifierParser.parse(fieldContent);
                            } else {
                                builder.activeAgeBand = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A field that breaks its contract is logged and keeps its previous builder
                    // value, and the loop moves on to the next field name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAgeBandResponse" + " so we may drop this from the response (if field was required). Will try to " + "continue parsing.");
                }
            }
            // Construction needs no presence check here, because a missing list becomes absent and
            // activeAgeBand is passed on as parsed or null.
            return new GetAgeBandResponse(builder);
        }
    }
}
