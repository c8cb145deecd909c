/*
 * Parses the JSON body of a purchase service error into an immutable value holding a required
 * ErrorAction and an optional message. The nested Parser reads either a token stream or a JsonNode
 * tree, fills a Builder, logs and skips any field that fails its contract, and insists on
 * errorAction before building. Despite its name the class extends no Throwable; it is a data
 * holder with value equality.
 */
package com.amazon.atv.purchase;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PurchaseServiceException model class
 */
//CSOFF: VisibilityModifier
public class PurchaseServiceException {
    public final ErrorAction errorAction;
    public final Optional<String> message;

    /**
     * Public, unlike the response constructor, so a direct caller can pass a builder without
     * errorAction, and Preconditions then throws NullPointerException. A null message becomes
     * absent.
     */
    public PurchaseServiceException(@Nonnull final Builder builder) {
        errorAction = Preconditions.checkNotNull(builder.errorAction, "Unexpected null field: errorAction");
        message = Optional.fromNullable(builder.message);
    }

    
    @Override
    public boolean equals(@Nullable final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PurchaseServiceException)) {
            return false;
        }
        final PurchaseServiceException other = (PurchaseServiceException) object;
        // Two errors match when both the action and the message match, with absent messages
        // counting as equal.
        return (Objects.equal(errorAction, other.errorAction)
                && Objects.equal(message, other.message));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal errors hash alike.
        return Arrays.hashCode(new Object [] {errorAction, message});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("errorAction", errorAction)
                .add("message", message)
                .toString();
    }

    /**
     * Mutable holder; errorAction must be set before construction, while message may stay null.
     */
    public static class Builder {
        @Nullable
        public ErrorAction errorAction;
        @Nullable
        public String message;

    }

    /**
     * Creates the ErrorAction parser once for the given ObjectMapper; the message uses the shared
     * string parser singleton.
     */
    public static class Parser extends JacksonJsonParserBase<PurchaseServiceException>{
        private final ErrorAction.Parser mErrorActionParser;
        private final SimpleParsers.StringParser mexceptionMessageParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mErrorActionParser = new ErrorAction.Parser(objectMapper);
            mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PurchaseServiceException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypesProxy.beginTrace("PurchaseServiceException:Parse");
            try {
        
                final Builder builder = new Builder();

                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                // Walks the stream until the object closes, acting only on field names and
                // stepping onto each value before dispatch.
                for (JsonToken nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                    if (nextToken == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        final JsonToken fieldValueToken = jp.getCurrentToken();

                        try {
                            switch(fieldName) {
                                case "errorAction":
                                    builder.errorAction =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null : mErrorActionParser.parse(jp);
                                    break;
                                // The JSON key is message; a null value leaves it absent in the
                                // result.
                                case "message":
                                    builder.message =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null : mexceptionMessageParser.parse(jp);
                                    break;
                                default:
                                    // skipChildren moves past a nested object or array and leaves
                                    // a scalar in place, so the loop resumes at the next field
                                    // name or the closing brace.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch(JsonContractException e) {
                            // Only JsonContractException is absorbed here: the field stays unset
                            // and parsing continues, and an unset errorAction is then caught by
                            // the check after the loop.
                            serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing PurchaseServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                // A missing, null or unparsable errorAction all reach this check as null.
                JsonParsingUtils.checkNotNull(builder.errorAction, PurchaseServiceException.Parser.this, "errorAction");

                return new PurchaseServiceException(builder);
            } finally {
                // Closes the trace on both normal return and exception.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public PurchaseServiceException parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypesProxy.beginTrace("PurchaseServiceException:ParseTree");
            try {
        
                // Rejects a non-object node before any field is read; names other than errorAction
                // and message fall through to the empty default.
                JsonParsingUtils.throwIfNotObject(jn, "PurchaseServiceException");
                final Builder builder = new Builder();
                for (Iterator<String> fieldNames = jn.fieldNames(); fieldNames.hasNext(); ) {
                    final String fieldName = fieldNames.next();
                    final JsonNode fieldValueNode = jn.get(fieldName);
                    try {
                        switch(fieldName) {
                            case "errorAction":
                                builder.errorAction =
                                fieldValueNode.isNull() ? null : mErrorActionParser.parse(fieldValueNode);
                                break;
                            case "message":
                                builder.message =
                                fieldValueNode.isNull() ? null : mexceptionMessageParser.parse(fieldValueNode);
                                break;
                            default:
                                break;
                        }
                    } catch(JsonContractException e) {
                        // As in the streaming form, a bad field is logged and left unset rather
                        // than aborting the whole parse.
                        serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing PurchaseServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                JsonParsingUtils.checkNotNull(builder.errorAction, PurchaseServiceException.Parser.this, "errorAction");

                return new PurchaseServiceException(builder);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }

    //CSON
}
