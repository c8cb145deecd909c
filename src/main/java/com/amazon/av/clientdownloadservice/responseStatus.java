/*
 * Holds an immutable response status made of three optional values (a notification string, an
 * error code and a status enum) and builds it from JSON. The nested Parser reads either a
 * streaming JsonParser or a JsonNode tree and fills a mutable Builder field by field. It then
 * hands the Builder to the constructor, which wraps each value in a Guava Optional. Both parse
 * entry points run inside a trace that is begun and ended on the shared ServiceTypesProxy
 * singleton. A field that breaks its contract is reported to that proxy and left absent while
 * parsing carries on.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

/**
 * Response status with an optional notification, error code and status.
 */
public class responseStatus {
    public final Optional<String> notification;

    public final Optional<ErrorCodeType> errorCode;

    public final Optional<ResponseStatusType> status;

    /**
     * Mutable scratch holder filled during parsing; any field left null becomes Optional.absent()
     * in the constructor, so a missing key and a JSON null end up the same.
     */
    public static class Builder {

        public String notification;

        public ErrorCodeType errorCode;

        public ResponseStatusType status;
    }

    public static class Parser extends JacksonJsonParserBase<responseStatus> {

        private final EnumParser<ResponseStatusType> mresponseStatusTypeParser;

        private final EnumParser<ErrorCodeType> merrorCodeTypeParser;

        private final SimpleParsers.StringParser mstringTypeParser;

        /**
         * One enum parser is built per enum type and the shared string parser instance is reused;
         * the ObjectMapper is only passed to the base class.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mresponseStatusTypeParser = new EnumParser<>(ResponseStatusType.class);
            merrorCodeTypeParser = new EnumParser<>(ErrorCodeType.class);
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public responseStatus parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally so it closes even when parsing throws, for example
            // when the start-object check fails before any field is read.
            final Object trace = serviceTypesProxy.beginTrace("responseStatus:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        public responseStatus parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path gets its own trace name, so the two parse routes can be told apart in
            // traces.
            final Object trace = serviceTypesProxy.beginTrace("responseStatus:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private responseStatus parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonToken current;
            String propertyName = null;
            // Precondition: the parser must already sit on START_OBJECT; checkEqual rejects any
            // other current token before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // The loop reads tokens until JsonValidator.isInsideObject returns false for the next
            // one; only FIELD_NAME tokens are acted on by the switch below.
            while (JsonValidator.isInsideObject(current = parser.nextToken())) {
                switch (current) {
                    case FIELD_NAME:
                        propertyName = parser.getCurrentName();
                        // Moves onto the value token, so each field parser starts on the value
                        // rather than on the key.
                        parser.nextToken();
                        current = parser.getCurrentToken();
                        try {
                            switch (propertyName) {
                                case "notification":
                                    String notification = null;
                                    // A JSON null is not handed to the field parser; it leaves
                                    // null, so {"notification": null} yields an absent
                                    // notification.
                                    if (current != JsonToken.VALUE_NULL) {
                                        notification = mstringTypeParser.parse(parser);
                                    }
                                    // A repeated key overwrites the earlier value, so the last
                                    // occurrence in the stream wins.
                                    builder.notification = notification;
                                    break;
                                case "errorCode":
                                    ErrorCodeType errorCode = null;
                                    if (current != JsonToken.VALUE_NULL) {
                                        errorCode = merrorCodeTypeParser.parse(parser);
                                    }
                                    builder.errorCode = errorCode;
                                    break;
                                case "status":
                                    ResponseStatusType status = null;
                                    if (current != JsonToken.VALUE_NULL) {
                                        status = mresponseStatusTypeParser.parse(parser);
                                    }
                                    builder.status = status;
                                    break;
                                default:
                                    // For an unknown key whose value is an object or array,
                                    // skipChildren jumps to its closing token, so the next
                                    // nextToken lands on the following field name; for a scalar
                                    // value it does nothing, which is already enough.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException jsonContractException) {
                            // Only JsonContractException is caught here. The builder field keeps
                            // its previous value because the assignment happens after the parse
                            // call. Other IOExceptions still propagate and abort the whole parse.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                    jsonContractException,
                                    propertyName + " failed to parse when parsing responseStatus " +
                                    "so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }

                }
            }
            // Always builds a result, even when no known field was seen: {} gives three absent
            // values.
            return new responseStatus(builder);
        }

        private responseStatus parseInternal(final JsonNode jsonTreeToParse) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object, naming responseStatus in the error.
            JsonParsingUtils.throwIfNotObject(jsonTreeToParse, "responseStatus");
            Builder builder = new Builder();
            String propertyName = null;
            // The tree path walks the already-built object's field names, so no token skipping is
            // needed.
            for (Iterator<String> it = jsonTreeToParse.fieldNames(); it.hasNext();) {
                propertyName = it.next();
                final JsonNode jsonNode = jsonTreeToParse.get(propertyName);
                try {
                    // There is no default branch: unknown keys are simply ignored because their
                    // subtrees need no consuming.
                    switch (propertyName) {
                        case "notification":
                            String notification = null;
                            // isNull is true only for an explicit JSON null node; that case leaves
                            // the field null, matching the streaming path.
                            if (!jsonNode.isNull()) {
                                notification = mstringTypeParser.parse(jsonNode);
                            }
                            builder.notification = notification;
                            break;
                        case "errorCode":
                            ErrorCodeType errorCode = null;
                            if (!jsonNode.isNull()) {
                                errorCode = merrorCodeTypeParser.parse(jsonNode);
                            }
                            builder.errorCode = errorCode;
                            break;
                        case "status":
                            ResponseStatusType status = null;
                            if (!jsonNode.isNull()) {
                                status = mresponseStatusTypeParser.parse(jsonNode);
                            }
                            builder.status = status;
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    // Same recovery as the streaming path: report the failure, keep the field's
                    // prior value and continue with the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            jsonContractException,
                            propertyName + " failed to parse when parsing responseStatus " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new responseStatus(builder);
        }
    }

    public responseStatus(final Builder builder) {
        // fromNullable maps null to absent, so these fields are never null themselves.
        this.notification = Optional.fromNullable(builder.notification);
        this.errorCode = Optional.fromNullable(builder.errorCode);
        this.status = Optional.fromNullable(builder.status);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof responseStatus)) {
            return false;
        }

        final responseStatus that = (responseStatus) obj;
        // Equal only when all three Optionals are equal; absent equals absent, and present values
        // compare their contents.
        return !(!Objects.equal(this.notification, that.notification) ||
                !Objects.equal(this.errorCode, that.errorCode) ||
                !Objects.equal(this.status, that.status));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] {
                this.notification,
                this.errorCode,
                this.status
        });
    }

    @Override
    public String toString() {
        // The Optional wrappers are printed as they are, so values show as Optional.of(...) or
        // Optional.absent().
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        ts.add("notification", this.notification);
        ts.add("errorCode", this.errorCode);
        ts.add("status", this.status);
        return ts.toString();
    }
}
