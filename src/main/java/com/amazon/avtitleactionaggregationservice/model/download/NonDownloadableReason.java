/*
 * Wraps a single optional reason code from NonDownloadableReasonEnum and parses it from a tree
 * node or a streaming parser. Both paths read only the key "reason" and pass its value to an
 * EnumParser built for that enum class. They store the result in a Builder, and the constructor
 * turns a null reason into absent. DownloadEligibility wraps this Parser in a ListParser for its
 * reasons array. A JsonContractException from the reason field is reported through
 * ServiceTypesProxy instead of thrown, so such an element still yields an object with an absent
 * reason.
 */
package com.amazon.avtitleactionaggregationservice.model.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class NonDownloadableReason {

    /**
     * Absent when the key is missing, is JSON null, or failed to parse.
     */
    public final Optional<NonDownloadableReasonEnum> reason;

    public NonDownloadableReason(Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NonDownloadableReason)) {
            return false;
        }

        NonDownloadableReason other = (NonDownloadableReason) obj;
        // Two instances are equal exactly when their reason Optionals are equal, which matches the
        // one value hashed below.
        return Objects.equal(this.reason, other.reason);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.reason});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("reason", this.reason);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<NonDownloadableReason> {
        private final EnumParser<NonDownloadableReasonEnum> mNonDownloadableReasonEnumParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);

            // The EnumParser is given the enum class. Each constant's getValue string equals its
            // name, such as "NO_ENTITLEMENT".
            mNonDownloadableReasonEnumParser = new EnumParser<>(NonDownloadableReasonEnum.class);
        }

        @Override
        public NonDownloadableReason parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it also ends when parsing throws.
            Object obj = servicetypesproxy.beginTrace("NonDownloadableReason:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                servicetypesproxy.endTrace(obj);
            }
        }

        private NonDownloadableReason parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            // A non-object node fails here, before the per-field catch applies, so the error
            // reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, "NonDownloadableReason");
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            // Visits each key once and ignores all keys except "reason". For example, {"note":
            // "x"} yields an object whose reason is absent.
            do {
                if (!fieldNameIterator.hasNext()) {
                    break;
                }
                String name = fieldNameIterator.next();
                JsonNode fieldValueNode = node.get(name);
                try {
                    switch (name) {
                        case "reason":
                            builder.reason = fieldValueNode.isNull() ? null : mNonDownloadableReasonEnumParser.parse(fieldValueNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jsoncontractexception) {
                    // Only contract failures are caught. The reason stays null, which becomes
                    // absent, and the loop goes on with any remaining keys.
                    ServiceTypesProxy servicetypesproxy2 = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    servicetypesproxy2.exception(jsoncontractexception, GeneratedOutlineSupport.outline26(name, " failed to parse when parsing NonDownloadableReason so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."));
                }
            } while (true);
            return new NonDownloadableReason(builder);
        }

        @Override
        public NonDownloadableReason parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = servicetypesproxy.beginTrace("NonDownloadableReason:Parse");
            try {
                return parseInternal(parser);
            } finally {
                servicetypesproxy.endTrace(obj);
            }
        }

        private NonDownloadableReason parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already be on this object's START_OBJECT token, as
            // when a list parser hands over each array element.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsontoken;
            do {
                jsontoken = parser.nextToken();
                if (!JsonValidator.isInsideObject(jsontoken)) {
                    break;
                }
                if (jsontoken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves from the key to its value, so the null check and the enum parser start
                    // on the value token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "reason":
                                // A JSON null is detected from the token type and skips the enum
                                // parser, leaving the reason null.
                                builder.reason = currentToken == JsonToken.VALUE_NULL ? null : mNonDownloadableReasonEnumParser.parse(parser);
                                break;
                            default:
                                // Skips the whole value of an unknown key, nested or scalar, so
                                // the next nextToken lands on a field name or the end of the
                                // object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // Same recovery as the tree path: the field keeps its earlier value, null
                        // unless already set, and parsing continues.
                        ServiceTypesProxy servicetypesproxy2 = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        servicetypesproxy2.exception(ex, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing NonDownloadableReason so we may drop this from the response "
                                + "(if field was required). Will try to continue parsing."));
                    }
                }
            } while (true);
            return new NonDownloadableReason(builder);
        }
    }

    /**
     * Holder written directly by the parsers. A null reason becomes Optional.absent() in the built
     * object.
     */
    public static class Builder {
        public NonDownloadableReasonEnum reason;
    }
}
