/*
 * Holds a request for international title restrictions: an optional intent, a required list of
 * identifiers and a required current territory, on top of the InternationalCustomerClientRequest
 * base, whose client the parser also fills. Parser reads the request from JSON either as a token
 * stream or as a JsonNode tree. Both paths fill a Builder field by field and hand any field whose
 * value throws JsonContractException to ServiceTypesProxy before moving on. They then check that
 * client, identifiers and currentTerritory were set and pass the Builder to the constructor.
 * Equality and hashing combine the base class's result with the three local fields.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetIntlTitleRestrictionsRequest extends InternationalCustomerClientRequest {
    /**
     * Absent when the JSON omitted intent, gave it as null, or its value failed to parse, since
     * the constructor wraps the builder value with Optional.fromNullable.
     */
    public final Optional<RequestIntent> intent;
    public final ImmutableList<String> identifiers;
    public final String currentTerritory;

    /**
     * The base constructor runs first with the same builder. The second argument is never read,
     * and both parse paths pass null. Preconditions.checkNotNull throws NullPointerException when
     * identifiers or currentTerritory is null, so a Builder filled by hand must set both.
     */
    public GetIntlTitleRestrictionsRequest(
            Builder builder, Void unused) {
        super(builder);
        this.intent = Optional.fromNullable(builder.intent);
        this.identifiers = builder.identifiers;
        Preconditions.checkNotNull(this.identifiers, "Unexpected null field: identifiers");
        this.currentTerritory = builder.currentTerritory;
        Preconditions.checkNotNull(
                this.currentTerritory, "Unexpected null field: currentTerritory");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetIntlTitleRestrictionsRequest)) {
            return false;
        }
        GetIntlTitleRestrictionsRequest that = (GetIntlTitleRestrictionsRequest) obj;
        // super.equals is given obj, so inherited state must match too; two requests with equal
        // local fields but different base fields are unequal.
        return super.equals(obj) && Objects.equal(this.intent, that.intent) && Objects.equal(this.identifiers, that.identifiers) && Objects.equal(this.currentTerritory, that.currentTerritory);
    }

    @Override
    public int hashCode() {
        // The base hash is boxed as the first element so inherited state feeds the hash, in line
        // with equals.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.intent, this.identifiers, this.currentTerritory});
    }

    @Override
    public String toString() {
        // Only the three fields declared here appear in the text; inherited fields such as client
        // are not added.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("intent", this.intent);
        helper.add("identifiers", this.identifiers);
        helper.add("currentTerritory", this.currentTerritory);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetIntlTitleRestrictionsRequest> {
        private final SimpleParsers.StringParser mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Created in the constructor because it needs the ObjectMapper; the other child parsers
         * need only a shared instance or the enum type, and all are reused across calls.
         */
        private final Client.Parser mClientParser;
        private final EnumParser<RequestIntent> mrequestIntentParser = new EnumParser<>(
                RequestIntent.class);
        private final ListParser<String> midentifierListParser = ListParser.newParser(
                SimpleParsers.StringParser.INSTANCE);

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mClientParser = new Client.Parser(objectMapper);
        }

        @Override
        public GetIntlTitleRestrictionsRequest parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace token is closed in the finally block, so the trace ends whether parsing
            // returns or throws.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlTitleRestrictionsRequest:Parse");
            try {
                GetIntlTitleRestrictionsRequest parseInternal = parseInternal(jsonParser);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * The parser must already sit on the request's START_OBJECT; tokens are read up to the end
         * of that object. Example: for
         * {"identifiers":["a"],"currentTerritory":"X","client":{...},"extra":[1]} each known name
         * is mapped to a field number and its value parsed into the builder, extra is skipped, and
         * the required checks run after the object ends.
         */
        private GetIntlTitleRestrictionsRequest parseInternal(
                JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // Tokens other than FIELD_NAME inside the object are passed over; the else branch
                // runs once isInsideObject reports the object is finished.
                if (JsonValidator.isInsideObject(nextToken)) {
                    if (nextToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Moves from the field name onto its value, so currentToken is the value's
                        // first token, such as VALUE_NULL, START_ARRAY or a scalar.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        try {
                            // Stays -1 for any unrecognized name, which selects the skip branch
                            // below. The numbers are not in case order: currentTerritory is 3 and
                            // identifiers is 2.
                            int field = -1;
                            switch (currentName) {
                                case "client":
                                    field = 0;
                                    break;
                                case "intent":
                                    field = 1;
                                    break;
                                case "currentTerritory":
                                    field = 3;
                                    break;
                                case "identifiers":
                                    field = 2;
                                    break;
                                default:
                                    break;
                            }

                            switch (field) {
                                case 0:
                                    // An explicit JSON null leaves client null, which the required
                                    // check later catches; a repeated key overwrites the earlier
                                    // value.
                                    builder.client =
                                            currentToken == JsonToken.VALUE_NULL ? null : this.mClientParser.parse(jsonParser);
                                    break;
                                case 1:
                                    RequestIntent intent = currentToken == JsonToken.VALUE_NULL ? null : this.mrequestIntentParser.parse(
                                            jsonParser);
                                    builder.intent = intent;
                                    break;
                                case 2:
                                    builder.identifiers = currentToken == JsonToken.VALUE_NULL ? null : this.midentifierListParser.parse(jsonParser);
                                    break;
                                case 3:
                                    builder.currentTerritory = currentToken == JsonToken.VALUE_NULL ? null : this.mcurrentTerritoryParser.parse(jsonParser);
                                    break;
                                default:
                                    // For an unknown field holding an object or array, skips to
                                    // its closing token so the next nextToken lands on the
                                    // following field name; for a scalar it does nothing and the
                                    // loop moves past it.
                                    jsonParser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(currentName);
                            stringBuilder.append(" failed to parse when parsing GetIntlTitleRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, stringBuilder.toString());
                        }
                    }
                } else {
                    // Required checks run only after the whole object is read, so a missing, null
                    // or failed client, identifiers or currentTerritory is caught here rather than
                    // in the loop; intent is optional and not checked.
                    JsonParsingUtils.checkNotNull(builder.client, this, "client");
                    JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
                    JsonParsingUtils.checkNotNull(
                            builder.currentTerritory, this, "currentTerritory");
                    return new GetIntlTitleRestrictionsRequest(builder, null);
                }
            }
        }

        @Override
        public GetIntlTitleRestrictionsRequest parse(
                JsonNode jsonNode) throws IOException, JsonContractException {
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlTitleRestrictionsRequest:ParseTree");
            try {
                GetIntlTitleRestrictionsRequest parseInternal = parseInternal(jsonNode);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Same field mapping as the streaming path but over a tree: unknown names are simply
         * ignored because there is no stream position to skip, and fields are visited in the
         * node's field order.
         */
        private GetIntlTitleRestrictionsRequest parseInternal(
                JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetIntlTitleRestrictionsRequest");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    int field = -1;
                    switch (fieldName) {
                        case "client":
                            field = 0;
                            break;
                        case "intent":
                            field = 1;
                            break;
                        case "currentTerritory":
                            field = 3;
                            break;
                        case "identifiers":
                            field = 2;
                            break;
                        default:
                            break;
                    }
                    // Nested ifs dispatch the same field numbers as the streaming switch; field -1
                    // matches no branch, so the field is dropped.
                    if (field != 0) {
                        if (field != 1) {
                            if (field != 2) {
                                if (field == 3) {
                                    builder.currentTerritory = fieldNode.isNull() ? null : this.mcurrentTerritoryParser.parse(fieldNode);
                                }
                            } else {
                                builder.identifiers = fieldNode.isNull() ? null : this.midentifierListParser.parse(fieldNode);
                            }
                        } else {
                            RequestIntent intent = fieldNode.isNull() ? null : this.mrequestIntentParser.parse(fieldNode);
                            builder.intent = intent;
                        }
                    } else {
                        builder.client = fieldNode.isNull() ? null : this.mClientParser.parse(fieldNode);
                    }
                } catch (JsonContractException e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(fieldName);
                    stringBuilder.append(" failed to parse when parsing GetIntlTitleRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, stringBuilder.toString());
                }
            }
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this, "currentTerritory");
            return new GetIntlTitleRestrictionsRequest(builder, null);
        }
    }

    /**
     * Mutable holder filled by the parsers; client comes from the base Builder. Values are checked
     * only when the request is constructed.
     */
    public static class Builder extends com.amazon.atv.parentalcontrols.InternationalCustomerClientRequest.Builder {
        public String currentTerritory;
        public ImmutableList<String> identifiers;
        public RequestIntent intent;
    }
}
