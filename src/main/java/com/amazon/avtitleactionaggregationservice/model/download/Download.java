/*
 * Holds the optional download eligibility block and builds it from JSON, either from a Jackson
 * tree node or from a streaming parser. Both parse paths fill a Builder one field at a time and
 * pass it to the constructor. The nested Parser creates one DownloadEligibility.Parser and reuses
 * it for every object. Each parse call runs inside a begin/end trace on the shared
 * ServiceTypesProxy instance.
 */
package com.amazon.avtitleactionaggregationservice.model.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class Download {
    public final Optional<DownloadEligibility> eligibility;

    public Download(Builder builder) {
        // A null builder field becomes Optional.absent(), so a missing key, an explicit JSON null
        // and a field whose parse failed all look the same to callers.
        this.eligibility = Optional.fromNullable(builder.eligibility);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Download)) {
            return false;
        }

        Download other = (Download) obj;
        // Equality uses only the eligibility Optional, the same single value hashed below, so
        // equals and hashCode stay consistent.
        return Objects.equal(this.eligibility, other.eligibility);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.eligibility});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("eligibility", this.eligibility);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Download> {

        private final DownloadEligibility.Parser mDownloadEligibilityParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);

            mDownloadEligibilityParser =  new DownloadEligibility.Parser(mapper);
        }

        @Override
        public Download parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends even when parseInternal throws
            // an IOException or a contract error.
            Object obj = servicetypesproxy.beginTrace("Download:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                servicetypesproxy.endTrace(obj);
            }
        }

        private Download parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read. This check sits outside the
            // per-field catch, so its failure reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, "Download");
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            // Visits each key of the object once and ignores every key except eligibility. For
            // example, {"eligibility": null, "extra": 1} yields a Download whose eligibility is
            // absent.
            do {
                if (!fieldNameIterator.hasNext()) {
                    break;
                }
                String name = fieldNameIterator.next();
                JsonNode fieldValueNode = node.get(name);
                try {
                    switch (name) {
                        case "eligibility":
                            builder.eligibility = fieldValueNode.isNull() ? null : mDownloadEligibilityParser.parse(fieldValueNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jsoncontractexception) {
                    ServiceTypesProxy servicetypesproxy2 = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    servicetypesproxy2.exception(jsoncontractexception, GeneratedOutlineSupport.outline26(name, " failed to parse when parsing Download so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing."));
                }
            } while (true);
            return new Download(builder);
        }

        @Override
        public Download parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = servicetypesproxy.beginTrace("Download:Parse");
            try {
                return parseInternal(parser);
            } finally {
                servicetypesproxy.endTrace(obj);
            }
        }

        private Download parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already be on the object's START_OBJECT token. The
            // tree path instead receives the whole node.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsontoken;
            do {
                jsontoken = parser.nextToken();
                // The walk stops when JsonValidator.isInsideObject returns false for the token
                // just read. Tokens that are not field names are passed over.
                if (!JsonValidator.isInsideObject(jsontoken)) {
                    break;
                }
                if (jsontoken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves from the key to its value, so the null test and the child parser both
                    // start on the value's first token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "eligibility":
                                // The child parser consumes the whole nested object, so the next
                                // nextToken call reads the following key.
                                builder.eligibility = currentToken == JsonToken.VALUE_NULL ? null : mDownloadEligibilityParser.parse(parser);
                                break;
                            default:
                                // The value of an unknown key must be skipped. skipChildren jumps
                                // past a nested object or array such as {"a": [1, 2]} and leaves a
                                // scalar as it is, which keeps the walk in step.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy servicetypesproxy2 = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        servicetypesproxy2.exception(ex, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing Download so we may drop this from the response (if "
                                + "field was required). Will try to continue parsing."));
                    }
                }
            } while (true);
            return new Download(builder);
        }
    }

    /**
     * Mutable holder filled by the parsers. Any field left null becomes absent in the built
     * object.
     */
    public static class Builder {
        public DownloadEligibility eligibility;
    }
}
