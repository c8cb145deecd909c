/*
 * Holds the one required identifier sent with an answer submission, and builds it from JSON.
 * Parser has two entry points, one for a token stream and one for a tree. Each wraps its private
 * parseInternal in a trace span, fills a mutable Builder, hands the nested object to an
 * XRayId.Parser and then builds the immutable payload. A field that fails to parse is reported and
 * skipped, but a missing xrayId still stops construction at the final null check.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SubmitAnswerInputPayload {
    public final XRayId xrayId;

    /**
     * The constructor is private, so only code inside this class, such as Parser, can create
     * instances; checkNotNull throws a NullPointerException with this message if the builder has
     * no xrayId.
     */
    private SubmitAnswerInputPayload(Builder builder) {
        this.xrayId = Preconditions.checkNotNull(builder.xrayId, "Unexpected null field: xrayId");
    }

    /**
     * Equality rests only on xrayId, compared with the null-safe Objects.equal, and this matches
     * the single-field hashCode below.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubmitAnswerInputPayload)) {
            return false;
        }
        SubmitAnswerInputPayload rhs = (SubmitAnswerInputPayload) obj;
        if (!Objects.equal(this.xrayId, rhs.xrayId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.xrayId});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("xrayId", this.xrayId);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<SubmitAnswerInputPayload> {
        /**
         * Created once per Parser with the same ObjectMapper and reused for every nested xrayId
         * object.
         */
        private final com.amazon.dv.xray.game.runtime.service.shared.XRayId.Parser mXRayIdParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mXRayIdParser = new com.amazon.dv.xray.game.runtime.service.shared.XRayId.Parser(mapper);
        }

        @Override
        public SubmitAnswerInputPayload parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws.
            Object trace = proxy.beginTrace("SubmitAnswerInputPayload:Parse");
            try {
                SubmitAnswerInputPayload parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public SubmitAnswerInputPayload parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("SubmitAnswerInputPayload:ParseTree");
            try {
                SubmitAnswerInputPayload parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SubmitAnswerInputPayload parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Anything that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SubmitAnswerInputPayload");
            Builder builder = new Builder();
            Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    boolean unknownField = true;
                    // The hash is checked first as a cheap filter and equals then confirms the
                    // name, so another name with the same hash is still treated as unknown.
                    if (fieldName.hashCode() == -751179411) {
                        if (fieldName.equals("xrayId")) {
                            unknownField = false;
                        }
                    }
                    if (unknownField) {
                        continue;
                    } else {
                        XRayId xRayId = null;
                        // An explicit JSON null leaves xRayId null, and the check after the loop
                        // then rejects it.
                        if (!fieldNode.isNull()) {
                            xRayId = mXRayIdParser.parse(fieldNode);
                        }
                        builder.xrayId = xRayId;
                    }
                } catch (JsonContractException e) {
                    String message = GeneratedOutlineSupport.outline26(fieldName,
                            " failed to parse when parsing SubmitAnswerInputPayload so we may drop this from the response (if field was required). Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, message);
                }
            }
            // Because this runs after the loop, an absent xrayId, a null one and one that failed
            // to parse all end here as a missing required field.
            JsonParsingUtils.checkNotNull(builder.xrayId, this, "xrayId");
            return new SubmitAnswerInputPayload(builder);
        }

        private SubmitAnswerInputPayload parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already be on the object's START_OBJECT token; the loop then reads
            // tokens until one falls outside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // This moves the parser onto the value, so the nested parser or skipChildren
                    // starts at the value's first token.
                    parser.nextToken();
                    JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        boolean unknownField = true;
                        if (fieldName.hashCode() == -751179411) {
                            if (fieldName.equals("xrayId")) {
                                unknownField = false;
                            }
                        }
                        if (unknownField) {
                            // skipChildren passes over a whole nested object or array, so the next
                            // nextToken lands on the following field.
                            parser.skipChildren();
                        } else {
                            XRayId xRayId = null;
                            // Each occurrence of a repeated key overwrites the builder, so the
                            // last one wins; for example, {"xrayId":{...},"xrayId":null} ends with
                            // null and fails the check below.
                            if (fieldToken != JsonToken.VALUE_NULL) {
                                xRayId = mXRayIdParser.parse(parser);
                            }
                            builder.xrayId = xRayId;
                        }
                    } catch (JsonContractException e) {
                        String message = GeneratedOutlineSupport.outline26(fieldName,
                                " failed to parse when parsing SubmitAnswerInputPayload so we may drop this from the response (if field was required). Will try to continue parsing.");
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, message);
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.xrayId, this, "xrayId");
            return new SubmitAnswerInputPayload(builder);
        }
    }

    public static class Builder {
        /**
         * Mutable staging used by Parser; it stays null until a valid xrayId is read.
         */
        public XRayId xrayId;
    }
}
