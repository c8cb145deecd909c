/*
 * Holds four optional acquisition settings as an immutable value: a contract period type, an end
 * date, an end-after period count and a precedence. The nested Parser reads them from JSON, either
 * as a streaming JsonParser or as a JsonNode tree. Both entry points open a trace, fill a Builder
 * field by field and hand it to the constructor, which wraps each value in an Optional. Unknown
 * keys are ignored. A missing key and an explicit JSON null both end up absent. A field whose
 * value throws JsonContractException is reported and left as it was, and parsing continues.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class Settings {
    /**
     * Each of these four Optionals is absent when its key was missing, was JSON null, or failed to
     * parse with a JsonContractException on its only occurrence.
     */
    public final Optional<ContractPeriodType> contractPeriodType;
    public final Optional<Date> endsAfterDate;
    public final Optional<Integer> endsAfterNumberOfPeriod;
    public final Optional<Integer> precedence;

    /**
     * Reads the builder's public fields once, so later writes to the builder do not change this
     * instance. Optional.fromNullable wraps the same objects rather than copying them, and a null
     * builder field becomes Optional.absent().
     */
    public Settings(Builder builder) {
        this.endsAfterDate = Optional.fromNullable(builder.endsAfterDate);
        this.precedence = Optional.fromNullable(builder.precedence);
        this.endsAfterNumberOfPeriod = Optional.fromNullable(builder.endsAfterNumberOfPeriod);
        this.contractPeriodType = Optional.fromNullable(builder.contractPeriodType);
    }

    /**
     * Hashes exactly the four Optionals that equals compares, so equal instances always produce
     * equal hashes.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.endsAfterDate, this.precedence, this.endsAfterNumberOfPeriod, this.contractPeriodType});
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Settings)) {
            return false;
        }
        Settings other = (Settings) obj;
        // Optional equality compares the wrapped values, so a field sent as null and a field never
        // sent count as equal here.
        if (Objects.equal(this.endsAfterDate, other.endsAfterDate) && Objects.equal(this.precedence, other.precedence) && Objects.equal(this.endsAfterNumberOfPeriod, other.endsAfterNumberOfPeriod) && Objects.equal(this.contractPeriodType, other.contractPeriodType)) {
            return true;
        }
        return false;
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("endsAfterDate", this.endsAfterDate);
        helper.add("precedence", this.precedence);
        helper.add("endsAfterNumberOfPeriod", this.endsAfterNumberOfPeriod);
        helper.add("contractPeriodType", this.contractPeriodType);
        return helper.toString();
    }

    /**
     * The date and integer parsers are the library's shared INSTANCE objects. The EnumParser for
     * ContractPeriodType is created once per Parser and reused for every call.
     */
    public static class Parser extends JacksonJsonParserBase<Settings> {
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        private final EnumParser<ContractPeriodType> mContractPeriodTypeParser = new EnumParser<>(ContractPeriodType.class);
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override // com.amazon.avod.util.json.JacksonJsonParserBase
        public Settings parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stprox = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it is closed even when parseInternal
            // throws.
            Object outerTrace = stprox.beginTrace("Settings:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stprox.endTrace(outerTrace);
            }
        }

        @Override // com.amazon.avod.util.json.JacksonJsonParserBase
        public Settings parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stprox = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses its own trace name, so tree parses and streaming parses can be told apart in
            // traces.
            Object outerTrace = stprox.beginTrace("Settings:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                stprox.endTrace(outerTrace);
            }
        }

        /**
         * Precondition: jp must already be on the START_OBJECT of this object, and checkEqual
         * enforces it. The loop reads one token at a time and builds the result as soon as a token
         * is no longer inside the object. That closing token stays as the parser's current token
         * for the caller.
         */
        private Settings parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                JsonToken token = jp.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    return new Settings(builder);
                }
                // Values are consumed inside the switch, so apart from the closing token this loop
                // normally sees only field names. Any other token is stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so both the null check and the value
                // parser work on the value token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "endsAfterDate":
                            // Example: {"precedence":2,"endsAfterDate":null,"foo":[1,2]} gives
                            // precedence Optional.of(2). endsAfterDate is absent, because
                            // VALUE_NULL skips the date parser. The "foo" array is skipped by the
                            // default branch.
                            builder.endsAfterDate = currentToken == JsonToken.VALUE_NULL ? null : this.mDateTimeParser.parse(jp);
                            break;
                        case "precedence":
                            builder.precedence = currentToken == JsonToken.VALUE_NULL ? null : this.mIntegerParser.parse(jp);
                            break;
                        case "endsAfterNumberOfPeriod":
                            builder.endsAfterNumberOfPeriod = currentToken == JsonToken.VALUE_NULL ? null : this.mIntegerParser.parse(jp);
                            break;
                        case "contractPeriodType":
                            builder.contractPeriodType = currentToken == JsonToken.VALUE_NULL ? null : this.mContractPeriodTypeParser.parse(jp);
                            break;
                        default:
                            // For an unknown object or array, skipChildren moves past all of its
                            // contents, so the next nextToken lands on the following field name.
                            // For a scalar value it does nothing, because the value is already the
                            // current token.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException pe) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing Settings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }

        private Settings parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Tree variant: a node that is not an object is rejected with the label "Settings".
            // Only the keys present in the node are visited, and nested values need no skipping
            // because the tree is already built.
            JsonParsingUtils.throwIfNotObject(node, "Settings");
            Builder builder = new Builder();
            Iterator<String> fieldsWithTypes = node.fieldNames();
            while (fieldsWithTypes.hasNext()) {
                String fieldName = fieldsWithTypes.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "endsAfterDate":
                            builder.endsAfterDate = fieldNode.isNull() ? null : this.mDateTimeParser.parse(fieldNode);
                            break;
                        case "precedence":
                            builder.precedence = fieldNode.isNull() ? null : this.mIntegerParser.parse(fieldNode);
                            break;
                        case "endsAfterNumberOfPeriod":
                            builder.endsAfterNumberOfPeriod = fieldNode.isNull() ? null : this.mIntegerParser.parse(fieldNode);
                            break;
                        case "contractPeriodType":
                            builder.contractPeriodType = fieldNode.isNull() ? null : this.mContractPeriodTypeParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException pe) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing Settings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Settings(builder);
        }
    }

    /**
     * Plain mutable holder that the parsers fill. It can also be filled by hand and passed to the
     * constructor, where any field left null becomes absent.
     */
    public static class Builder {
        public ContractPeriodType contractPeriodType;
        public Date endsAfterDate;
        public Integer endsAfterNumberOfPeriod;
        public Integer precedence;
    }
}
