/*
 * Holds an audit ping's optional reporting agency and URL, read from a JSON object by the nested
 * Jackson-based parser. The parser accepts either a streaming JsonParser sitting on the object's
 * opening brace or a JsonNode tree that is already built. Both paths fill a mutable Builder one
 * field at a time, then turn it into an immutable AuditPing whose missing or null fields become
 * Optional.absent(). Each public parse call is bracketed by a begin/end trace on the shared
 * ServiceTypesProxy singleton. A field that fails its contract is reported through that proxy and
 * left unset, and the rest of the object is still parsed.
 */
package com.amazon.atvplaybackresource;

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

public class AuditPing {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; the resulting object
     * does not distinguish these cases.
     */
    public final Optional<String> adReportingAgency;
    public final Optional<String> url;

    /**
     * Fields start null and stay null unless the parser sees a matching key with a non-null value;
     * build() then wraps each one in Optional.
     */
    public static class Builder {
        public String adReportingAgency;
        public String url;

        public AuditPing build() {
            return new AuditPing(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<AuditPing> {
        /**
         * One shared StringParser instance reads both string fields.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: throws before building anything if json is not an object, then visits every
         * key the node yields.
         */
        private AuditPing parseInternal(JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "AuditPing");
            AuditPing.Builder builder = new AuditPing.Builder();
            Iterator fieldNames = json.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = (String) fieldNames.next();
                JsonNode elemValue = json.get(fieldName);
                try {
                    // 65535 is the "no known field" sentinel. A hash match alone is not trusted
                    // and the equals check confirms it, so an unknown name that shares a hash
                    // keeps the sentinel and reaches default.
                    char c = 65535;
                    switch (fieldName.hashCode()) {
                        case 116079:
                            if (fieldName.equals("url")) {
                                c = 1;
                                break;
                            }
                            break;
                        case 1892906288:
                            if (fieldName.equals("adReportingAgency")) {
                                c = 0;
                                break;
                            }
                            break;
                    }
                    switch (c) {
                        case 0:
                            // JSON null is mapped to null here instead of being passed to the
                            // string parser, so a null value ends as Optional.absent().
                            builder.adReportingAgency = !elemValue.isNull() ? mstringTargetParser.parse(elemValue) : null;
                            break;
                        case 1:
                            builder.url = !elemValue.isNull() ? mstringTargetParser.parse(elemValue) : null;
                            break;
                        // Unknown keys are ignored; the tree form has nothing to skip because the
                        // whole subtree is already in memory.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        public AuditPing parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The handle returned here must be given back to endTrace, and the finally block does
            // that even when parsing throws.
            Object beginTrace = serviceTypesProxy.beginTrace("AuditPing:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        @Override
        public AuditPing parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("AuditPing:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Streaming path: checkEqual requires the parser to start on START_OBJECT. The method
         * returns when nextToken yields a token isInsideObject rejects, leaving the parser on that
         * token.
         */
        private AuditPing parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            JsonToken token;
            AuditPing.Builder builder = new AuditPing.Builder();
            JsonToken current = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, current, parser);
            while (true) {
                // Advance to the next field name, or finish when the object ends
                do {
                    token = parser.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        return builder.build();
                    }
                } while (JsonToken.FIELD_NAME != token);
                String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so elemToken is the value's first
                // token.
                parser.nextToken();
                JsonToken elemToken = parser.getCurrentToken();
                try {
                    char c = 65535;
                    switch (fieldName.hashCode()) {
                        case 116079:
                            if (fieldName.equals("url")) {
                                c = 1;
                                break;
                            }
                            break;
                        case 1892906288:
                            if (fieldName.equals("adReportingAgency")) {
                                c = 0;
                                break;
                            }
                            break;
                    }
                    switch (c) {
                        case 0:
                            // Null is detected from the token type first, so VALUE_NULL never
                            // reaches the string parser and the field stays absent.
                            builder.adReportingAgency = elemToken != JsonToken.VALUE_NULL ? mstringTargetParser.parse(parser) : null;
                            break;
                        case 1:
                            builder.url = elemToken != JsonToken.VALUE_NULL ? mstringTargetParser.parse(parser) : null;
                            break;
                        default:
                            // Skips an unknown object or array value as a whole, so the next
                            // nextToken lands after it instead of inside it.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
    }

    /**
     * Private, so instances come only through Builder.build() or the parser; each null field
     * becomes Optional.absent().
     */
    private AuditPing(AuditPing.Builder builder) {
        this.adReportingAgency = Optional.fromNullable(builder.adReportingAgency);
        this.url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AuditPing)) {
            return false;
        }
        AuditPing otherWrapper = (AuditPing) other;
        // An absent field equals only another absent field; present fields compare by their
        // wrapped strings.
        return Objects.equal(this.adReportingAgency, otherWrapper.adReportingAgency) && Objects.equal(this.url, otherWrapper.url);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[]{this.adReportingAgency, this.url});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("adReportingAgency", this.adReportingAgency);
        helper.add("url", this.url);
        return helper.toString();
    }
}
