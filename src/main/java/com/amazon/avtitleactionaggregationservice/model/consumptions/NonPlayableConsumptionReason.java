/*
 * Wraps a single optional NonPlayableConsumptionReasonCode read from the "reason" key of a JSON
 * object. Its Parser accepts either a Jackson streaming parser or a JsonNode tree and fills a
 * Builder. The private constructor turns a null code into Optional.absent(). Other keys are
 * ignored. A reason that fails to parse is reported through ServiceTypesProxy instead of failing
 * the object.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class NonPlayableConsumptionReason {
    public final Optional<NonPlayableConsumptionReasonCode> reason;

    /**
     * A missing "reason" key, a JSON null and a failed parse all leave the Builder field null,
     * which becomes Optional.absent().
     */
    private NonPlayableConsumptionReason(Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NonPlayableConsumptionReason)) {
            return false;
        } 
        final NonPlayableConsumptionReason other = (NonPlayableConsumptionReason) obj;
        // Two instances are equal when both reasons are absent or both hold equal codes.
        return Objects.equal(reason, other.reason);
    }

    @Override
    public int hashCode() {
        // Hashes the one field that equals compares.
        return Arrays.hashCode(new Object[] {reason});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("reason", this.reason)
            .toString();
    }


    /**
     * Mutable holder used only during parsing; reason starts null and stays null unless the parser
     * assigns it.
     */
    public static class Builder {
        public NonPlayableConsumptionReasonCode reason;
    }


    public static class Parser extends JacksonJsonParserBase<NonPlayableConsumptionReason> {
        /**
         * Created once per Parser and reused for every object it parses.
         */
        private final EnumParser<NonPlayableConsumptionReasonCode> mNonPlayableConsumptionReasonEnumParser;

        public Parser(final ObjectMapper pObjectMapper) {
            super(pObjectMapper);
            mNonPlayableConsumptionReasonEnumParser = new EnumParser<>(NonPlayableConsumptionReasonCode.class);
        }

        /**
         * Tree form: only the "reason" key is read, and every other key falls into the empty
         * default and is ignored.
         */
        private NonPlayableConsumptionReason parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "NonPlayableConsumptionReason");

            NonPlayableConsumptionReason.Builder builder = new NonPlayableConsumptionReason.Builder();

            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "reason":
                            // A JSON null bypasses the enum parser and leaves reason null, so
                            // {"reason": null} and {} both give an absent reason.
                            builder.reason = fieldNode.isNull() ? null : mNonPlayableConsumptionReasonEnumParser.parse(fieldNode);
                            break;
                        default:
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, "" + fieldName + " failed to parse when parsing NonPlayableConsumptionReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new NonPlayableConsumptionReason(builder);
        }
        @Override
        public NonPlayableConsumptionReason parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace token is ended in finally, so the trace closes even if parsing throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NonPlayableConsumptionReason:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public NonPlayableConsumptionReason parse(JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NonPlayableConsumptionReason:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        private NonPlayableConsumptionReason parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final NonPlayableConsumptionReason.Builder builder = new NonPlayableConsumptionReason.Builder();

            // Precondition: the caller must leave the parser on this object's START_OBJECT token,
            // or parsing is rejected here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the key onto its value, so currentToken is the value's first
                    // token when the null check runs.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "reason":
                                // A repeated "reason" key overwrites the earlier value, and a
                                // failed duplicate leaves the earlier one in place.
                                builder.reason = currentToken == JsonToken.VALUE_NULL ? null : mNonPlayableConsumptionReasonEnumParser.parse(jsonParser);
                                break;
                            default:
                                // Any key other than "reason": skipChildren jumps over a nested
                                // object or array so its contents do not disturb this loop;
                                // scalars need no skipping.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, "" + fieldName + " failed to parse when parsing NonPlayableConsumptionReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new NonPlayableConsumptionReason(builder);
        }
    }


}
