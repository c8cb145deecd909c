/*
 * Models a request with a required locale on top of the inherited age band request fields, and
 * reads it from JSON either as a token stream or as a parsed tree. Each public parse method wraps
 * an internal routine in begin and end trace calls. Each routine fills a Builder field by field,
 * skips unknown fields and logs malformed ones. It then checks that locale was set before it
 * builds the request. The constructor repeats the non-null check, so a constructed request never
 * holds a null locale.
 */
package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Get age band for an ACI (And associated localised metadata for the client locale)
 */
public class GetAgeBandRequest extends AgeBandRequest {
    public final String locale;

    public static class Builder extends AgeBandRequest.Builder {
        public String locale;
    }

    protected GetAgeBandRequest(Builder builder) {
        super(builder);
        this.locale = (String) Preconditions.checkNotNull(builder.locale, "Unexpected null field: locale");
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAgeBandRequest)) {
            return false;
        }
        GetAgeBandRequest thatGetAgeBandRequest = (GetAgeBandRequest) obj;
        // The inherited comparison runs first and the locale comparison only when it passes; both
        // must hold for equality.
        if (!(super.equals(obj) && Objects.equal(this.locale, thatGetAgeBandRequest.locale))) {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over the parent hash h and the locale gives 31*(31 + h) +
        // locale.hashCode(); for example h = 0 gives 961 plus the locale's hash.
        return Arrays.hashCode(new Object[] {Integer.valueOf(super.hashCode()), this.locale});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("locale", this.locale);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetAgeBandRequest> {
        /**
         * Both fields share the stateless string parser singleton; profileACI is written to the
         * field inherited from the parent Builder.
         */
        private final SimpleParsers.StringParser mlocaleParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mprofileACIParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public GetAgeBandRequest parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when parsing throws.
            Object __methodScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAgeBandRequest:Parse");
            try {
                GetAgeBandRequest parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__methodScope);
            }
        }

        @Override
        public GetAgeBandRequest parse(JsonNode node) throws IOException, JsonContractException {
            Object __methodScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAgeBandRequest:ParseTree");
            try {
                GetAgeBandRequest parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__methodScope);
            }
        }

        private GetAgeBandRequest parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token; the loop then reads tokens for as long as JsonValidator reports
            // it is still inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (JsonToken.FIELD_NAME == parser.getCurrentToken()) {
                    String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null test and the value
                    // parser both see the value token.
                    parser.nextToken();
                    JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "profileACI":
                                // An explicit JSON null leaves profileACI null instead of handing
                                // a null token to the string parser.
                                if (nextToken != JsonToken.VALUE_NULL) {
                                    builder.profileACI = this.mprofileACIParser.parse(parser);
                                } else {
                                    builder.profileACI = null;
                                }
                                break;
                            case "locale":
                                if (nextToken != JsonToken.VALUE_NULL) {
                                    builder.locale = this.mlocaleParser.parse(parser);
                                } else {
                                    builder.locale = null;
                                }
                                break;
                            default:
                                // For an unknown field holding an object or array, skipChildren
                                // jumps to its closing token, so the next loop step lands on the
                                // following field name; a scalar value needs no skipping.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Report the bad field and keep parsing the remaining ones
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAgeBandRequest" + " so we may drop this from the response (if field was required). Will try to " + "continue parsing.");
                    }
                }
            }
            // Example: {"profileACI":"p1","extra":{"a":1}} sets profileACI, skips extra, and fails
            // this check because locale was never set; {"locale":null} fails here too. A locale
            // that broke its contract was only logged above, so it is also still null and is
            // rejected here.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            return new GetAgeBandRequest(builder);
        }

        private GetAgeBandRequest parseInternal(JsonNode contentRoot) throws IOException, JsonContractException {
            // The tree form needs no cursor handling: each field is looked up by name, and an
            // unknown name falls into the empty default case.
            JsonParsingUtils.throwIfNotObject(contentRoot, "GetAgeBandRequest");
            Builder builder = new Builder();
            Iterator<String> fieldIter = contentRoot.fieldNames();
            while (fieldIter.hasNext()) {
                String fieldName = fieldIter.next();
                JsonNode fieldContent = contentRoot.get(fieldName);
                try {
                    switch (fieldName) {
                        case "profileACI":
                            if (!fieldContent.isNull()) {
                                builder.profileACI = this.mprofileACIParser.parse(fieldContent);
                            } else {
                                builder.profileACI = null;
                            }
                            break;
                        case "locale":
                            if (!fieldContent.isNull()) {
                                builder.locale = this.mlocaleParser.parse(fieldContent);
                            } else {
                                builder.locale = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // As in the streaming path, a field that breaks its contract is logged and
                    // keeps its previous builder value, normally null, and parsing goes on with
                    // the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAgeBandRequest" + " so we may drop this from the response (if field was required). Will try to " + "continue parsing.");
                }
            }
            // Parsing from a tree applies the same required-locale check as parsing from a stream,
            // so both entry points accept and reject the same inputs.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            return new GetAgeBandRequest(builder);
        }
    }
}
