/*
 * Holds one group-level suppression read from JSON, which carries a single optional reason taken
 * from TvodAcquisitionGroupLevelSuppressionReason. Its Parser reads either a streaming JsonParser
 * or a JsonNode tree, wraps the work in a trace, fills a one-field Builder and passes it to the
 * private constructor. A missing key, a JSON null, or a reason that throws JsonContractException
 * all leave the reason absent, unless an earlier duplicate key had already set it. Unknown keys
 * are ignored in both paths.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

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

public class TvodAcquisitionGroupLevelSuppression {
    public final Optional<TvodAcquisitionGroupLevelSuppressionReason> reason;

    private TvodAcquisitionGroupLevelSuppression(final Builder builder) {
        // A null Builder reason becomes Optional.absent(), so this field itself is never null.
        reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodAcquisitionGroupLevelSuppression)) {
            return false;
        }
        final TvodAcquisitionGroupLevelSuppression suppression = (TvodAcquisitionGroupLevelSuppression) other;
        // Two absent reasons are equal; present reasons compare as enum constants.
        return Objects.equal(reason, suppression.reason);
    }

    @Override
    public int hashCode() {
        // Hashes only reason, the one field that equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[]{reason});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("reason", reason)
                .toString();
    }

    /**
     * Deserializer class. Parses values from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<TvodAcquisitionGroupLevelSuppression> {

        private final EnumParser<TvodAcquisitionGroupLevelSuppressionReason> mTvodAcquisitionGroupLevelSuppressionReasonParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Any JsonContractException thrown by this parser is caught per field in
            // parseInternal, so a reason that cannot be converted leaves the reason absent instead
            // of failing the whole object.
            mTvodAcquisitionGroupLevelSuppressionReasonParser = new EnumParser<>(TvodAcquisitionGroupLevelSuppressionReason.class);
        }

        /**
         * Deserialize from a JSON stream.
         *
         * @param parser JSON parser
         *
         * @return deserialized object
         */
        @Override
        public TvodAcquisitionGroupLevelSuppression parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy mServiceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws.
            final Object trace = mServiceTypesProxy.beginTrace("TvodAcquisitionGroupLevelSuppression:Parse");
            try {
                return parseInternal(parser);
            } finally {
                mServiceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Deserialize from a JSON tree.
         *
         * @param tree JSON tree
         *
         * @return deserialized object
         */
        @Override
        public TvodAcquisitionGroupLevelSuppression parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy mServiceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = mServiceTypesProxy.beginTrace("TvodAcquisitionGroupLevelSuppression:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                mServiceTypesProxy.endTrace(trace);
            }
        }

        private TvodAcquisitionGroupLevelSuppression parseInternal(final JsonNode rootItem)
                throws IOException, JsonContractException {
            // A root that is not an object is rejected before any field is read; an object without
            // "reason" yields an instance whose reason is absent.
            JsonParsingUtils.throwIfNotObject(rootItem, "TvodAcquisitionGroupLevelSuppression");
            final Builder tvodAcquisitionGroupLevelSuppressionBuilder = new Builder();

            for (final Iterator<String> rootItr = rootItem.fieldNames(); rootItr.hasNext();) {
                final String childField = rootItr.next();
                final JsonNode childNode = rootItem.get(childField);
                try {
                    switch (childField) {
                        case "reason":
                            // Example: {"reason": null} skips the enum parser and leaves the
                            // Builder's reason null, which the constructor turns into
                            // Optional.absent().
                            tvodAcquisitionGroupLevelSuppressionBuilder.reason = childNode.isNull() ? null : mTvodAcquisitionGroupLevelSuppressionReasonParser.parse(childNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // The error is reported and iteration continues; IOException is not caught
                    // here and still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, childField + " failed to parse when parsing TvodAcquisitionGroupLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new TvodAcquisitionGroupLevelSuppression(tvodAcquisitionGroupLevelSuppressionBuilder);
        }

        private TvodAcquisitionGroupLevelSuppression parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The caller must leave the parser on START_OBJECT, which the check below verifies
            // before any token is consumed.
            final Builder tvodAcquisitionGroupLevelSuppressionBuilder = new Builder();

            // validate this token is the start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // For {} the first token is END_OBJECT, so the loop body never runs and the reason
            // stays absent.
            JsonToken currentToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String childField = jsonParser.getCurrentName();
                    // Moves onto the value token, so the VALUE_NULL test and the enum parser both
                    // see the value rather than its name.
                    jsonParser.nextToken();
                    currentToken = jsonParser.getCurrentToken();
                    try {
                        //CHECKSTYLE.OFF: IllegalToken
                        switch (childField) {
                            case "reason":
                                tvodAcquisitionGroupLevelSuppressionBuilder.reason = currentToken == JsonToken.VALUE_NULL ? null : mTvodAcquisitionGroupLevelSuppressionReasonParser.parse(jsonParser);
                                break;
                            default:
                                // skipChildren moves past a nested object or array and leaves a
                                // scalar untouched, so the nextToken below lands on the next field
                                // name or END_OBJECT.
                                jsonParser.skipChildren();
                                break;
                        }
                        //CHECKSTYLE.ON: IllegalToken
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, childField + " failed to parse when parsing TvodAcquisitionGroupLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances past the handled value; with duplicate "reason" keys, each valid
                // occurrence overwrites the one before.
                currentToken = jsonParser.nextToken();
            }

            return new TvodAcquisitionGroupLevelSuppression(tvodAcquisitionGroupLevelSuppressionBuilder);
        }
    }

    /**
     * Mutable holder for the parsed field values; null means absent.
     */
    public static class Builder {
        /**
         * Stays null unless a "reason" value parses successfully.
         */
        public TvodAcquisitionGroupLevelSuppressionReason reason;
    }
}
