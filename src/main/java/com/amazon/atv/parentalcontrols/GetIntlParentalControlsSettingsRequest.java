/*
 * Models a request for parental-controls settings that adds an optional list of Client entries to
 * the inherited customer-request data, and reads it from JSON. Parser has two entry points: one
 * for a streaming JsonParser and one for a JsonNode tree. Each entry point wraps its work in a
 * trace begin/end pair and fills a mutable Builder, and the private constructor then turns a null
 * list into an absent Optional. Only the "clients" key is read and other keys are passed over. A
 * contract failure in a field is reported and parsing carries on, so it does not abort the whole
 * request.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 *  Request for the international parental controls settings.
 * </p>
 */
public class GetIntlParentalControlsSettingsRequest extends InternationalCustomerRequest {

    /**
     * The clients for which the parental control settings are requested.
     */
    public final Optional<ImmutableList<Client>> clients;

    /**
     * Runs the inherited builder copy first, then wraps the list so callers see an absent Optional
     * instead of null when "clients" was missing or was JSON null.
     */
    private GetIntlParentalControlsSettingsRequest(final Builder builder) {
        super(builder);
        clients = Optional.fromNullable(builder.clients);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetIntlParentalControlsSettingsRequest)) {
            return false;
        }

        final GetIntlParentalControlsSettingsRequest rhs = (GetIntlParentalControlsSettingsRequest) obj;

        // Equality needs both the inherited fields, through super.equals, and the clients Optional
        // to match.
        return super.equals(obj) && Objects.equal(clients, rhs.clients);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over the two elements gives 31*(31+s)+c, that is 961 + 31*s + c, where s
        // is the inherited hash and c is the Optional's hash. It therefore hashes the same two
        // parts that equals compares.
        return Arrays.hashCode(new Object[]{super.hashCode(), clients});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only clients is printed, so inherited fields do not show up in this string.
        helper.add("clients", clients);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetIntlParentalControlsSettingsRequest> {
        /**
         * Created once in the constructor and reused for every parse call; it applies a
         * Client.Parser to each array element.
         */
        private final ListParser<Client> mclientListParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mclientListParser = ListParser.newParser(new Client.Parser(mapper));
        }

        @Override
        public GetIntlParentalControlsSettingsRequest parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so each begin is paired
            // with an end.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlParentalControlsSettingsRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public GetIntlParentalControlsSettingsRequest parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlParentalControlsSettingsRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        private GetIntlParentalControlsSettingsRequest parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Checks that the caller has already placed the parser on the object's opening brace
            // before the loop starts reading tokens.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Fields
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();
                    // Steps from the field name onto its value, so the value parser below starts
                    // on the value's first token.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (field) {
                            case "clients":
                                // A JSON null stores null, which the constructor turns into an
                                // absent Optional. If "clients" appears twice, the later value
                                // overwrites the earlier one.
                                builder.clients = (fieldValue != JsonToken.VALUE_NULL) ? mclientListParser.parse(jsonParser) : null;
                                break;
                            default:
                                // Skips the whole value of an unknown field, including any nested
                                // object or array, so the next loop step is not left inside that
                                // value.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        //  A field that fails to parse is reported and skipped so the remaining fields
                        //  are still processed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                                + "GetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new GetIntlParentalControlsSettingsRequest(builder);
        }

        private GetIntlParentalControlsSettingsRequest parseInternal(final JsonNode jsonRoot)
                throws IOException, JsonContractException {
            // Unlike the streaming path, the tree path checks the root's type itself before
            // reading any key.
            JsonParsingUtils.throwIfNotObject(jsonRoot, "GetIntlParentalControlsSettingsRequest");

            final Builder builder = new Builder();

            // Fields
            final Iterator<String> fieldNames = jsonRoot.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode fieldValue = jsonRoot.get(field);
                try {
                    switch (field) {
                        case "clients":
                            // Null handling matches the streaming path. Keys other than "clients"
                            // fall to the default and stay unread, since a tree needs no skipping.
                            builder.clients = (!fieldValue.isNull()) ? mclientListParser.parse(fieldValue) : null;
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    //  A field that fails to parse is reported and skipped so the remaining fields
                    //  are still processed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                            + "GetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetIntlParentalControlsSettingsRequest(builder);
        }
    }

    public static class Builder extends InternationalCustomerRequest.Builder {
        public ImmutableList<Client> clients;

    }
}
