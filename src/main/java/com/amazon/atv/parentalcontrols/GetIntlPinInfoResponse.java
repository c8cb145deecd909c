/*
 * Models the reply to a PIN-info lookup, which holds an optional IntlCustomerPinInfo and an
 * optional IntlPinInfoMetadata parsed from JSON. Parser builds one sub-parser for each part when
 * it is constructed and offers a streaming entry point and a tree entry point, each traced with a
 * begin/end pair. Both paths match the keys "customerPinInfo" and "metadata" and hand each
 * non-null value to its sub-parser. They store the results in a mutable Builder, and the private
 * constructor wraps each result in an Optional. Unknown keys are passed over, and a contract
 * failure in one field is reported while the other field is still read.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * <p>
 *  The response containing customer's PIN information.
 * </p>
 *
 **/
public class GetIntlPinInfoResponse {

    /**
     * The customer PIN information.
     */
    public final Optional<IntlCustomerPinInfo> customerPinInfo;

    /**
     * Metadata pertaining to PIN information
     */
    public final Optional<IntlPinInfoMetadata> metadata;

    /**
     * A missing key and an explicit JSON null both leave the builder field null, so both end up
     * absent here and cannot be told apart afterwards.
     */
    private GetIntlPinInfoResponse(final Builder builder) {
        customerPinInfo = Optional.fromNullable(builder.customerPinInfo);
        metadata = Optional.fromNullable(builder.metadata);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetIntlPinInfoResponse)) {
            return false;
        }

        final GetIntlPinInfoResponse rhs = (GetIntlPinInfoResponse) obj;

        // Compares both Optionals, so an absent part equals only another absent part.
        return Objects.equal(customerPinInfo, rhs.customerPinInfo) && Objects.equal(metadata, rhs.metadata);
    }

    @Override
    public int hashCode() {
        // For parts with hashes p and m, Arrays.hashCode gives 31*(31+p)+m, which is 961 + 31*p +
        // m.
        return Arrays.hashCode(new Object[]{customerPinInfo, metadata});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Both Optionals are printed, including absent ones.
        helper.add("customerPinInfo", customerPinInfo);
        helper.add("metadata", metadata);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetIntlPinInfoResponse> {
        /**
         * Both sub-parsers are created once per Parser and reused across calls.
         */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;
        private final IntlPinInfoMetadata.Parser mIntlPinInfoMetadataParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(mapper);
            mIntlPinInfoMetadataParser = new IntlPinInfoMetadata.Parser(mapper);
        }

        @Override
        public GetIntlPinInfoResponse parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // Ending the trace in finally keeps begin and end paired even when parsing throws.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlPinInfoResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public GetIntlPinInfoResponse parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlPinInfoResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        private GetIntlPinInfoResponse parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The loop below assumes the parser already sits on the opening brace, so the caller
            // must advance to it before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Fields
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Only FIELD_NAME tokens start work. The loop stops once isInsideObject rejects
                // the token just read.
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (field) {
                            case "customerPinInfo":
                                // The sub-parser starts on the value's first token. A JSON null
                                // stores null, and a repeated key overwrites the earlier value.
                                builder.customerPinInfo = (fieldValue != JsonToken.VALUE_NULL) ? mIntlCustomerPinInfoParser.parse(jsonParser) : null;
                                break;
                            case "metadata":
                                builder.metadata = (fieldValue != JsonToken.VALUE_NULL) ? mIntlPinInfoMetadataParser.parse(jsonParser) : null;
                                break;
                            default:
                                // skipChildren moves past a whole nested object or array under an
                                // unknown key, so keys nested inside it are never read as this
                                // object's fields.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        //  A field that fails to parse is reported and skipped so the remaining fields
                        //  are still processed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                                + "GetIntlPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Fields that failed or were absent stay null on the builder and become absent
            // Optionals.
            return new GetIntlPinInfoResponse(builder);
        }

        private GetIntlPinInfoResponse parseInternal(final JsonNode jsonRoot)
                throws IOException, JsonContractException {
            // Rejects a root that is not an object before any key is looked up.
            JsonParsingUtils.throwIfNotObject(jsonRoot, "GetIntlPinInfoResponse");

            final Builder builder = new Builder();

            // Fields
            final Iterator<String> fieldNames = jsonRoot.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                // For a JSON null, get returns a NullNode rather than Java null, which is why the
                // checks below use isNull.
                final JsonNode fieldValue = jsonRoot.get(field);
                try {
                    switch (field) {
                        case "customerPinInfo":
                            builder.customerPinInfo = (!fieldValue.isNull()) ? mIntlCustomerPinInfoParser.parse(fieldValue) : null;
                            break;
                        case "metadata":
                            builder.metadata = (!fieldValue.isNull()) ? mIntlPinInfoMetadataParser.parse(fieldValue) : null;
                            break;
                        default:
                            // Unknown keys are simply left unread, since a tree needs no skipping.
                            break;
                    }
                } catch (final JsonContractException ex) {
                    //  A field that fails to parse is reported and skipped so the remaining fields
                    //  are still processed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                            + "GetIntlPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetIntlPinInfoResponse(builder);
        }
    }

    public static class Builder {
        public IntlCustomerPinInfo customerPinInfo;
        public IntlPinInfoMetadata metadata;

    }
}
