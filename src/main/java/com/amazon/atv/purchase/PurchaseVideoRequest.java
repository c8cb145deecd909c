/*
 * Parses a JSON object into a PurchaseVideoRequest, which adds a required asin and an optional
 * payment contract id to the fields of PurchaseRequest. Parser reads either a JsonNode tree or a
 * streaming JsonParser. Each field is parsed on its own, and a JsonContractException from one
 * field is reported through ServiceTypesProxy and skipped so the rest still parse. Fields declared
 * by the parent builder are assigned directly on the inherited Builder. After the loop the asin is
 * checked, and the public constructor hands the builder to PurchaseRequest before it validates its
 * own two fields.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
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

/**
 * PurchaseVideoRequest contains data to request purchasing a video
 */
public class PurchaseVideoRequest extends PurchaseRequest {
    /**
     * Never null after construction, because the constructor rejects a builder whose asin is null.
     */
    public final String asin;
    public final Optional<String> paymentContractId;

    /**
     * super(builder) runs before the asin check, so the parent constructor sees the builder first.
     * A null asin then throws NullPointerException with "Unexpected null field: asin", while a
     * null paymentContractId simply becomes absent.
     */
    public PurchaseVideoRequest(@Nonnull final PurchaseVideoRequest.Builder builder) {
        super(builder);
        asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
        paymentContractId = Optional.fromNullable(builder.paymentContractId);
    }


    /**
     * Requires the parent's equals to hold as well, then compares asin and the optional contract
     * id by value.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PurchaseVideoRequest)) {
            return false;
        }
        final PurchaseVideoRequest other = (PurchaseVideoRequest)o;
        return super.equals(other) &&
               Objects.equal(asin, other.asin) &&
               Objects.equal(paymentContractId, other.paymentContractId);
    }

    /**
     * Folds the parent's hash together with asin and paymentContractId in one array, matching the
     * fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
                asin,
                paymentContractId
        });
    }

    /**
     * Prints only asin and paymentContractId; fields inherited from PurchaseRequest do not appear
     * in this output.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("asin", asin);
        result.add("paymentContractId", paymentContractId);
        return result.toString();
    }

    /**
     * One StringParser per string field, all set to the shared StringParser.INSTANCE; the boolean
     * flag has no parser field and is read through SimpleParsers.parsePrimitiveBoolean.
     */
    public static class Parser extends JacksonJsonParserBase< PurchaseVideoRequest > {
        private final StringParser masinParser;
        private final StringParser mpaymentContractIdParser;
        private final StringParser mpurchaseChannelParser;
        private final StringParser mclientIPParser;
        private final StringParser mubidParser;
        private final StringParser mAuthSupportedModelParser;
        private final StringParser mfirmwareParser;
        private final StringParser massociateTagParser;
        private final StringParser mtestAuthorizationParser;
        private final StringParser mclientAppVersionParser;

        public Parser(@Nonnull final  ObjectMapper mapper) {
            super(mapper);
            this.masinParser = StringParser.INSTANCE;
            this.mpaymentContractIdParser = StringParser.INSTANCE;
            this.mpurchaseChannelParser = StringParser.INSTANCE;
            this.mclientIPParser = StringParser.INSTANCE;
            this.mubidParser = StringParser.INSTANCE;
            this.mAuthSupportedModelParser = StringParser.INSTANCE;
            this.mfirmwareParser = StringParser.INSTANCE;
            this.massociateTagParser = StringParser.INSTANCE;
            this.mtestAuthorizationParser = StringParser.INSTANCE;
            this.mclientAppVersionParser = StringParser.INSTANCE;

        }

        /**
         * Tree entry point; the trace opened here is closed in finally, even if a field parse or
         * the asin check throws.
         */
        @Override
        public PurchaseVideoRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object traceHandle = context.beginTrace("PurchaseVideoRequest:ParseTree");

            try {
                return parseInternal(tree) ;
            } finally {
                context.endTrace(traceHandle);
            }
        }

        /**
         * Streaming entry point with its own trace label; the JsonParser must be positioned on the
         * object's START_OBJECT token.
         */
        @Override
        public PurchaseVideoRequest parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object traceHandle = context.beginTrace("PurchaseVideoRequest:Parse");

            try {
                return parseInternal(jp);
            } finally {
                context.endTrace(traceHandle);
            }
        }



        /**
         * Throws if the tree is not an object, then walks its keys once. asin and
         * paymentContractId go through the chaining setters, while parent fields are assigned
         * directly. Unknown keys are ignored by the empty default.
         */
        private PurchaseVideoRequest parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PurchaseVideoRequest");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode child = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "asin":
                            builder.asin(child.isNull() ? null : masinParser.parse(child));
                            break;
                        case "paymentContractId":
                            builder.paymentContractId(child.isNull() ? null : mpaymentContractIdParser.parse(child));
                            break;
                        case "purchaseChannel":
                            builder.purchaseChannel = child.isNull() ? null : mpurchaseChannelParser.parse(child);
                            break;
                        case "clientIP":
                            builder.clientIP = child.isNull() ? null : mclientIPParser.parse(child);
                            break;
                        case "ubid":
                            builder.ubid = child.isNull() ? null : mubidParser.parse(child);
                            break;
                        case "authSupportedModel":
                            builder.authSupportedModel = child.isNull() ? null : mAuthSupportedModelParser.parse(child);
                            break;
                        case "firmware":
                            builder.firmware = child.isNull() ? null : mfirmwareParser.parse(child);
                            break;
                        case "multiFactorAuthSupportedInApp":
                            // The flag is a primitive boolean with no null form, so a JSON null
                            // becomes a JsonContractException. The catch below logs it and leaves
                            // the builder's flag untouched, so {"multiFactorAuthSupportedInApp":
                            // null, "asin": "X"} still yields a request with asin X.
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                            }
                            builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "associateTag":
                            builder.associateTag = child.isNull() ? null : massociateTagParser.parse(child);
                            break;
                        case "testAuthorization":
                            builder.testAuthorization = child.isNull() ? null : mtestAuthorizationParser.parse(child);
                            break;
                        case "clientAppVersion":
                            builder.clientAppVersion = child.isNull() ? null : mclientAppVersionParser.parse(child);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Catches only contract errors, one field at a time, so a bad value drops just
                    // that field; an IOException ends the parse. If the bad field is asin, the
                    // check after the loop still fails.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Made only after every key has been seen, since asin may appear anywhere in the
            // object. It covers asin being missing, sent as null, or dropped by the catch above.
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");

            return new PurchaseVideoRequest(builder);
        }

        /**
         * Requires START_OBJECT as the current token, then advances one token per loop step. On
         * each FIELD_NAME it steps onto the value before the switch, so every sub-parser starts on
         * its value token. For a repeated key the last value wins.
         */
        private PurchaseVideoRequest parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();

                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "asin":
                                builder.asin(token == JsonToken.VALUE_NULL ? null : masinParser.parse(jp));
                                break;
                            case "paymentContractId":
                                builder.paymentContractId(token == JsonToken.VALUE_NULL ? null : mpaymentContractIdParser.parse(jp));
                                break;
                            case "purchaseChannel":
                                builder.purchaseChannel = token == JsonToken.VALUE_NULL ? null : mpurchaseChannelParser.parse(jp);
                                break;
                            case "clientIP":
                                builder.clientIP = token == JsonToken.VALUE_NULL ? null : mclientIPParser.parse(jp);
                                break;
                            case "ubid":
                                builder.ubid = token == JsonToken.VALUE_NULL ? null : mubidParser.parse(jp);
                                break;
                            case "authSupportedModel":
                                builder.authSupportedModel = token == JsonToken.VALUE_NULL ? null : mAuthSupportedModelParser.parse(jp);
                                break;
                            case "firmware":
                                builder.firmware = token == JsonToken.VALUE_NULL ? null : mfirmwareParser.parse(jp);
                                break;
                            case "multiFactorAuthSupportedInApp":
                                // Same null rule as the tree path: a VALUE_NULL token becomes a
                                // contract error that is logged below, and the flag stays
                                // untouched. parsePrimitiveBoolean runs only on a non-null token.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                                }
                                builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "associateTag":
                                builder.associateTag = token == JsonToken.VALUE_NULL ? null : massociateTagParser.parse(jp);
                                break;
                            case "testAuthorization":
                                builder.testAuthorization = token == JsonToken.VALUE_NULL ? null : mtestAuthorizationParser.parse(jp);
                                break;
                            case "clientAppVersion":
                                builder.clientAppVersion = token == JsonToken.VALUE_NULL ? null : mclientAppVersionParser.parse(jp);
                                break;
                            default:
                                // Skips the nested object or array under an unknown key, so the
                                // loop resumes at the next field name; a scalar value needs no
                                // skipping.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Same required-asin check as the tree path, made only once the loop has left the
            // object.
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");

            return new PurchaseVideoRequest(builder);
        }
    }

    /**
     * Extends the parent builder so one object carries both sets of fields through the constructor
     * chain. asin and paymentContractId have chaining setters, while the parser sets parent fields
     * directly.
     */
    public static class Builder extends PurchaseRequest.Builder {
        public String asin;

        public Builder asin(final String asin) {
            this.asin = asin;
            return this;
        }
        public String paymentContractId;

        public Builder paymentContractId(final String paymentContractId) {
            this.paymentContractId = paymentContractId;
            return this;
        }
    }
}
