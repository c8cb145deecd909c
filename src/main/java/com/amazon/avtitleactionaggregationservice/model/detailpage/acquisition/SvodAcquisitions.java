/*
 * Turns a JSON object into an immutable SvodAcquisitions value holding an optional list of
 * group-level suppressions and an optional list of offers. The nested Parser accepts either a
 * streaming JsonParser or an already-built JsonNode tree. Both public parse methods open a trace,
 * hand off to a matching parseInternal that fills a mutable Builder key by key, and then close the
 * trace. Element parsing goes to list parsers built once per Parser, and a contract failure in one
 * key is reported and skipped so the other key can still parse.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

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

public class SvodAcquisitions {
    /**
     * Never null: the constructor wraps both fields with Optional.fromNullable, so a missing key
     * and an explicit JSON null both end up as Optional.absent().
     */
    public final Optional<ImmutableList<SvodAcquisitionGroupLevelSuppression>> suppression;
    public final Optional<ImmutableList<SvodAcquisition>> offers;

    /**
     * Private, so instances are created only by the nested Parser once it has filled a Builder.
     */
    private SvodAcquisitions(Builder builder) {
        this.suppression = Optional.fromNullable(builder.suppression);
        this.offers = Optional.fromNullable(builder.offers);
    }

    /**
     * Mutable holder used only while parsing; each field stays null until its key is seen with a
     * non-null value, and a later assignment to the same field overwrites an earlier one.
     */
    public static class Builder {
        public ImmutableList<SvodAcquisitionGroupLevelSuppression> suppression;
        public ImmutableList<SvodAcquisition> offers;
    }

    public static class Parser extends JacksonJsonParserBase<SvodAcquisitions> {

        /**
         * Both list parsers are created once in the constructor from the same ObjectMapper and
         * reused by every parse call on this Parser.
         */
        private final ListParser<SvodAcquisitionGroupLevelSuppression> mSvodAcquisitionGroupLevelSuppressionListParser;

        private final ListParser<SvodAcquisition> mSvodAcquisitionListParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mSvodAcquisitionGroupLevelSuppressionListParser = ListParser.newParser(new SvodAcquisitionGroupLevelSuppression.Parser(objectMapper));
            mSvodAcquisitionListParser = ListParser.newParser(new SvodAcquisition.Parser(objectMapper));
        }

        @Override
        public SvodAcquisitions parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The handle returned by beginTrace is ended in the finally block, so the trace is
            // closed whether parseInternal returns or throws.
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object handle = servicetypesProxy.beginTrace("SvodAcquisitions:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                servicetypesProxy.endTrace(handle);
            }
        }

        @Override
        public SvodAcquisitions parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object handle = servicetypesProxy.beginTrace("SvodAcquisitions:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                servicetypesProxy.endTrace(handle);
            }
        }

        private SvodAcquisitions parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects non-object input before any key is read; keys other than suppression and
            // offers reach the default case and are ignored.
            JsonParsingUtils.throwIfNotObject(node, "SvodAcquisitions");
            Builder svodAcquisitionsBuilder = new Builder();
            Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode subNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "suppression":
                            // Example: {"suppression": null, "offers": [...]} leaves suppression
                            // null in the Builder, and so absent after construction, and passes
                            // only the offers array to its list parser.
                            svodAcquisitionsBuilder.suppression =
                                    subNode.isNull()
                                        ? null
                                        : mSvodAcquisitionGroupLevelSuppressionListParser.parse(subNode);
                            break;
                        case "offers":
                            svodAcquisitionsBuilder.offers =
                                    subNode.isNull()
                                        ? null
                                        : mSvodAcquisitionListParser.parse(subNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, one key at a time: that field keeps
                    // whatever it held before this key (null unless set earlier) and the loop
                    // moves on, while IOException still propagates out of parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                e,
                                fieldName + " failed to parse when parsing SvodAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SvodAcquisitions(svodAcquisitionsBuilder);
        }

        private SvodAcquisitions parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder svodAcquisitionsBuilder = new Builder();
            // Precondition: the parser must sit on the object's START_OBJECT token; the loop then
            // advances token by token while JsonValidator reports it is still inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Steps from the FIELD_NAME token onto its value, so the VALUE_NULL test and
                    // the list parsers see the value and not the key.
                    parser.nextToken();
                    jsonToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "suppression":
                                svodAcquisitionsBuilder.suppression =
                                        jsonToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mSvodAcquisitionGroupLevelSuppressionListParser.parse(parser);
                                break;
                            case "offers":
                                svodAcquisitionsBuilder.offers =
                                        jsonToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mSvodAcquisitionListParser.parse(parser);
                                break;
                            default:
                                // For an unknown key, consumes a nested object or array so the
                                // loop's next token is the following key rather than something
                                // inside the skipped value; a scalar value has nothing to skip.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(
                                    e,
                                    fieldName + " failed to parse when parsing SvodAcquisitions so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new SvodAcquisitions(svodAcquisitionsBuilder);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SvodAcquisitions)) return false;
        SvodAcquisitions v = (SvodAcquisitions) obj;
        // True only when both Optionals are equal; Optional equality compares the wrapped lists,
        // and two absent values count as equal.
        return !(!Objects.equal(suppression, v.suppression)
                || !Objects.equal(offers, v.offers));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{suppression, offers});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("suppression", suppression);
        helper.add("offers", offers);
        return helper.toString();
    }
}
