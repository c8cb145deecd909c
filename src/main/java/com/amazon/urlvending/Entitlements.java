/*
 * Turns a JSON object into an immutable Entitlements value with five optional fields: four strings
 * and one list of policy id strings. Parser has two entry points, one over a Jackson streaming
 * JsonParser and one over an already built JsonNode tree. Each entry point wraps its work in a
 * begin/end trace and fills a mutable Builder one field at a time before the constructor freezes
 * it. A JSON null, a missing key and a value that fails to parse all end up as an absent Optional,
 * so callers must check presence before reading any field. Keys other than the five known names
 * are ignored by both paths.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value type whose public fields are final and set only by the constructor, so an instance does
 * not change once built.
 */
public class Entitlements  {
    public final Optional<String> entitlementType;
    public final Optional<String> contractId;
    /**
     * When present, the list keeps the order of the JSON array, and that order counts in equals
     * and hashCode.
     */
    public final Optional<ImmutableList<String>> policyIds;
    public final Optional<String> benefitTierId;
    public final Optional<String> benefitId;

    /**
     * Each null builder field becomes Optional.absent(). The builder's references are read once
     * here, so reassigning a builder field afterwards does not affect this instance.
     */
    public Entitlements(@Nonnull final Builder builder) {
        this.entitlementType = Optional.fromNullable(builder.entitlementType);
        this.contractId = Optional.fromNullable(builder.contractId);
        this.policyIds = Optional.fromNullable(builder.policyIds);
        this.benefitTierId = Optional.fromNullable(builder.benefitTierId);
        this.benefitId = Optional.fromNullable(builder.benefitId);
    }

    /**
     * Mutable holder filled in by Parser. Every field starts null, which the constructor reads as
     * absent, so it is valid to set only some of the fields.
     */
    public static class Builder {
        public String entitlementType;
        public String contractId;
        public ImmutableList<String> policyIds;
        public String benefitTierId;
        public String benefitId;
    }

    /**
     * Compares the five Optionals pairwise. For example, two instances parsed from {} are equal,
     * while one with contractId "a" and one with contractId absent are not.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof Entitlements)) {
            return false;
        }
        Entitlements other = (Entitlements) obj;
        return Objects.equal(this.entitlementType, other.entitlementType) &&
            Objects.equal(this.contractId, other.contractId) &&
            Objects.equal(this.policyIds, other.policyIds) &&
            Objects.equal(this.benefitTierId, other.benefitTierId) &&
            Objects.equal(this.benefitId, other.benefitId);
    }

    /**
     * Hashes the same five Optionals that equals compares, so equal instances always get equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.entitlementType, this.contractId, this.policyIds, this.benefitTierId, this.benefitId});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("entitlementType", this.entitlementType)
            .add("contractId", this.contractId)
            .add("policyIds", this.policyIds)
            .add("benefitTierId", this.benefitTierId)
            .add("benefitId", this.benefitId)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Entitlements> {
        /**
         * Wraps the shared string parser, so each element of policyIds is read the same way as the
         * scalar string fields.
         */
        private final ListParser<String> mpolicyIdListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mpolicyIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: a node that is not an object is rejected first, then each key is visited.
         * Unknown keys fall through the switch with no default; nothing needs skipping because the
         * whole tree is already in memory.
         */
        private Entitlements parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Entitlements");
            Builder builder = new Builder();
            Iterator<String> fieldNameIter = node.fieldNames();
            while(fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode valueNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "entitlementType": {
                            // The null check happens before parsing, so a JSON null gives null
                            // (absent) and never reaches the string parser.
                            builder.entitlementType = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                        case "contractId": {
                            builder.contractId = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                        case "policyIds": {
                            builder.policyIds = ((!valueNode.isNull()) ? mpolicyIdListParser.parse(valueNode) : null);
                            break;
                        }
                        case "benefitTierId": {
                            builder.benefitTierId = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                        case "benefitId": {
                            builder.benefitId = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                    }
                } catch (JsonContractException jce) {
                    // A contract failure in one field is reported and swallowed. That builder
                    // field stays null and comes out absent, and the remaining keys are still
                    // read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (fieldName + " failed to parse when parsing Entitlements so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return new Entitlements(builder);
        }

        @Override
        public Entitlements parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes whether parsing returns or throws.
            Object tracingContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Entitlements:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracingContext);
            }
        }

        @Override
        public Entitlements parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            Object tracingContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Entitlements:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracingContext);
            }
        }

        /**
         * Streaming path: the parser must already sit on START_OBJECT, or checkEqual rejects it.
         * Each pass advances one token. On a FIELD_NAME, the name is read, the parser is moved
         * onto the value, and the switch consumes that value. The loop stops when isInsideObject
         * rejects the token just read.
         */
        private Entitlements parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if(jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "entitlementType": {
                                // If a key repeats, each occurrence overwrites the builder field,
                                // so the last one wins.
                                builder.entitlementType = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            case "contractId": {
                                builder.contractId = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            case "policyIds": {
                                builder.policyIds = ((valueToken != JsonToken.VALUE_NULL) ? mpolicyIdListParser.parse(jsonParser) : null);
                                break;
                            }
                            case "benefitTierId": {
                                builder.benefitTierId = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            case "benefitId": {
                                builder.benefitId = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            default: {
                                // Consumes an unknown key's value. For an object or array value,
                                // skipChildren jumps to the matching end token, so nested keys
                                // such as a contractId inside an unknown object are not taken as
                                // this object's fields. For a scalar value it does nothing, since
                                // the scalar is a single token already read.
                                jsonParser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (fieldName + " failed to parse when parsing Entitlements so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // Keys that never appeared stay null in the builder and so come out absent.
            return new Entitlements(builder);
        }
    }
}
