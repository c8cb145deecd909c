/*
 * Turns a JSON object into an immutable purchase response with a required orderToken and optional
 * MFA and EMP actions. The nested Parser accepts either a streaming JsonParser or an already read
 * JsonNode. Both fill a Builder field by field, ignore unknown names, log a field that breaks its
 * contract and carry on, then require orderToken before calling the private constructor. Each
 * parse call opens a trace on the shared ServiceTypesProxy and closes it in a finally block,
 * whether parsing succeeds or throws.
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
 * PurchaseResponse model class.
 */
//CSOFF: VisibilityModifier
public class PurchaseResponse {
    public final String orderToken;
    public final Optional<MFAAction> MFAAction;
    public final Optional<EMPAction> empAction;

    /**
     * Private, so instances come only from Parser. Preconditions.checkNotNull throws
     * NullPointerException for a null orderToken; the parsers check the token first, so this is a
     * second guard.
     */
    private PurchaseResponse(@Nonnull final Builder builder) {
        orderToken = Preconditions.checkNotNull(builder.orderToken, "Unexpected null field: orderToken");
        MFAAction = Optional.fromNullable(builder.MFAAction);
        empAction = Optional.fromNullable(builder.empAction);
    }

    
    @Override
    public boolean equals(@Nullable final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PurchaseResponse)) {
            return false;
        }
        final PurchaseResponse other = (PurchaseResponse) object;
        // Absent actions on both sides compare equal, because Optional equality compares the
        // wrapped values.
        return (Objects.equal(orderToken, other.orderToken)
                && Objects.equal(MFAAction, other.MFAAction)
                && Objects.equal(empAction, other.empAction));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object [] {orderToken, MFAAction, empAction});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("orderToken", orderToken)
                .add("MFAAction", MFAAction)
                .add("empAction", empAction)
                .toString();
    }

    public static class Builder {
        @Nullable
        public String orderToken;
        @Nullable
        public MFAAction MFAAction;
        @Nullable
        public EMPAction empAction;

    }

    /**
     * Builds the nested action parsers once in its constructor and reuses them for every parse
     * call; the string parser is a shared singleton.
     */
    public static class Parser extends JacksonJsonParserBase<PurchaseResponse>{
        private final EMPAction.Parser mEMPActionParser;
        private final MFAAction.Parser mMFAActionParser;
        private final SimpleParsers.StringParser morderTokenParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mEMPActionParser = new EMPAction.Parser(objectMapper);
            mMFAActionParser = new MFAAction.Parser(objectMapper);
            morderTokenParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming form: the parser must already sit on the object's START_OBJECT token, which
         * checkEqual verifies before any field is read.
         */
        @Nonnull
        @Override
        public PurchaseResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypesProxy.beginTrace("PurchaseResponse:Parse");
            try {
        
                final Builder builder = new Builder();

                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                // Advances token by token until the object closes; only FIELD_NAME tokens start
                // work, and each is followed by a nextToken that moves onto its value.
                for (JsonToken nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                    if (nextToken == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        final JsonToken fieldValueToken = jp.getCurrentToken();

                        try {
                            // A JSON null stores null, the same as a missing field. If a name
                            // repeats, the later value replaces the earlier one.
                            switch(fieldName) {
                                case "orderToken":
                                    builder.orderToken =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null : morderTokenParser.parse(jp);
                                    break;
                                case "MFAAction":
                                    builder.MFAAction =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null : mMFAActionParser.parse(jp);
                                    break;
                                case "empAction":
                                    builder.empAction =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null : mEMPActionParser.parse(jp);
                                    break;
                                default:
                                    // Unknown field: skipChildren jumps past a nested object or
                                    // array to its closing token and does nothing for a scalar, so
                                    // the loop's next nextToken lands on the following field name
                                    // or the end of the object.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch(JsonContractException e) {
                            // A contract failure in one field is logged, and the field keeps
                            // whatever it held before, usually null; IOException and
                            // JsonParseException are not caught and end the parse.
                            serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing PurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                // A missing, null or failed orderToken is null by this point, so it is caught by
                // this check rather than by the constructor.
                JsonParsingUtils.checkNotNull(builder.orderToken, PurchaseResponse.Parser.this, "orderToken");

                return new PurchaseResponse(builder);
            } finally {
                // Runs on every exit, so each beginTrace is matched by one endTrace.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public PurchaseResponse parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypesProxy.beginTrace("PurchaseResponse:ParseTree");
            try {
        
                // Tree form: the node is checked to be an object first, then its field names are
                // walked. Unknown names need no skipping because the tree is already fully read.
                JsonParsingUtils.throwIfNotObject(jn, "PurchaseResponse");
                final Builder builder = new Builder();
                for (Iterator<String> fieldNames = jn.fieldNames(); fieldNames.hasNext(); ) {
                    final String fieldName = fieldNames.next();
                    final JsonNode fieldValueNode = jn.get(fieldName);
                    try {
                        switch(fieldName) {
                            case "orderToken":
                                builder.orderToken =
                                fieldValueNode.isNull() ? null : morderTokenParser.parse(fieldValueNode);
                                break;
                            case "MFAAction":
                                builder.MFAAction =
                                fieldValueNode.isNull() ? null : mMFAActionParser.parse(fieldValueNode);
                                break;
                            case "empAction":
                                builder.empAction =
                                fieldValueNode.isNull() ? null : mEMPActionParser.parse(fieldValueNode);
                                break;
                            default:
                                // Unknown names are simply ignored.
                                break;
                        }
                    } catch(JsonContractException e) {
                        serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing PurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                JsonParsingUtils.checkNotNull(builder.orderToken, PurchaseResponse.Parser.this, "orderToken");

                return new PurchaseResponse(builder);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }

    //CSON
}
