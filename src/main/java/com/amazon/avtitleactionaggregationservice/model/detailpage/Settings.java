/*
 * Holds optional contract settings and reads them from JSON. These are a number of periods, an end
 * date, a ContractPeriodType and a precedence number. The nested Parser fills a mutable Builder
 * from a streamed JsonParser or a JsonNode tree. The private constructor then wraps each value
 * with Optional.fromNullable, so missing, JSON null and unparseable fields all become absent. Each
 * public parse call runs inside a ServiceTypesProxy trace that a finally block closes.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition.ContractPeriodType;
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
     * Number of contract periods after which the contract ends, if available.
     */
    public final Optional<Integer> endsAfterNumberOfPeriod;
    /**
     * The date after which the contract ends, if available.
     */
    public final Optional<Date> endsAfterDate;
    /**
     * The type of contract period, if available.
     */
    public final Optional<ContractPeriodType> contractPeriodType;
    /**
     * Represents the order of precedence of the contract in relation to other contracts.
     */
    public final Optional<Integer> precedence;

    /**
     * Private, so outside code gets instances only through the Parser; a Builder field still null,
     * such as endsAfterDate when the key was absent, becomes Optional.absent().
     */
    private Settings(Builder builder) {
        this.endsAfterNumberOfPeriod = Optional.fromNullable(builder.endsAfterNumberOfPeriod);
        this.endsAfterDate = Optional.fromNullable(builder.endsAfterDate);
        this.contractPeriodType = Optional.fromNullable(builder.contractPeriodType);
        this.precedence = Optional.fromNullable(builder.precedence);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Settings)) {
            return false;
        }
        Settings other = (Settings) obj;
        // Compares all four Optionals; absent equals absent, so {} and {"precedence": null} parse
        // to equal objects.
        return Objects.equal(this.endsAfterNumberOfPeriod, other.endsAfterNumberOfPeriod)
            && Objects.equal(this.endsAfterDate, other.endsAfterDate)
            && Objects.equal(this.contractPeriodType, other.contractPeriodType)
            && Objects.equal(this.precedence, other.precedence);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[] {
            this.endsAfterNumberOfPeriod,
            this.endsAfterDate,
            this.contractPeriodType,
            this.precedence
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("endsAfterNumberOfPeriod", this.endsAfterNumberOfPeriod);
            helper.add("endsAfterDate", this.endsAfterDate);
            helper.add("contractPeriodType", this.contractPeriodType);
            helper.add("precedence", this.precedence);
        return helper.toString();
    }

    /**
     * Public nullable fields, where null stands for missing, JSON null or a failed parse; only
     * code in this class turns it into a Settings.
     */
    public static class Builder {
        public Integer endsAfterNumberOfPeriod;
        public Date endsAfterDate;
        public ContractPeriodType contractPeriodType;
        public Integer precedence;
    }

    /**
     * Used to deserialize Settings from an incoming server response.
     */
    public static class Parser extends JacksonJsonParserBase<Settings> {

        /**
         * One EnumParser per Parser, bound to ContractPeriodType; if it throws
         * JsonContractException, the catch below leaves contractPeriodType absent while the other
         * fields still parse.
         */
        private final EnumParser<ContractPeriodType> mContractPeriodTypeParser =
            new EnumParser<>(ContractPeriodType.class);
        /**
         * The one Integer parser reads both endsAfterNumberOfPeriod and precedence.
         */
        private final SimpleParsers.IntegerParser mIntegerParser =
            SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.DateParser mDateTimeParser =
            SimpleParsers.DateParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
    }

        @Override
        public Settings parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Because endTrace runs in finally, the trace ends on both success and exception.
            final Object token = stProxy.beginTrace("Settings:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                stProxy.endTrace(token);
            }
        }

        @Override
    public Settings parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = stProxy.beginTrace("Settings:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(token);
            }
        }

        private Settings parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(jsonNode, "Settings");
        Settings.Builder builder = new Settings.Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode field = jsonNode.get(fieldName);
                try {
                    // Names not listed fall through with no default, so extra keys in the tree are
                    // ignored; a JSON null assigns null and ends up absent.
                    switch(fieldName) {
                        case "endsAfterNumberOfPeriod":
                            builder.endsAfterNumberOfPeriod = field.isNull() ? null : mIntegerParser.parse(field);
                            break;
                        case "endsAfterDate":
                            builder.endsAfterDate = field.isNull() ? null : mDateTimeParser.parse(field);
                            break;
                        case "contractPeriodType":
                            builder.contractPeriodType = field.isNull() ? null : mContractPeriodTypeParser.parse(field);
                            break;
                        case "precedence":
                            builder.precedence = field.isNull() ? null : mIntegerParser.parse(field);
                            break;
                    }
                // If the exception is a JsonContractException, then that indicates a parsing error
                // for this field, so we swallow the error and continue parsing.
                } catch(JsonContractException jce) {
                    // Per-field catch of JsonContractException only: that field keeps its prior
                    // Builder value and parsing continues, while an IOException ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Settings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Settings(builder);
        }

        private Settings parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final Settings.Builder builder = new Settings.Builder();

            // Requires the parser to be positioned on START_OBJECT before the loop begins.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Only a FIELD_NAME token starts a field; other tokens at this level are passed
                // over.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value token so the null test and the value parsers read the
                // value, not the name.
                jsonParser.nextToken();
                final JsonToken token = jsonParser.getCurrentToken();
                try {
                    // A repeated key is handled again and overwrites the earlier value, so a later
                    // null clears an earlier number.
                    switch (fieldName) {
                        case "endsAfterNumberOfPeriod":
                            builder.endsAfterNumberOfPeriod = JsonToken.VALUE_NULL == token ? null : mIntegerParser.parse(jsonParser);
                            break;
                        case "endsAfterDate":
                            builder.endsAfterDate = JsonToken.VALUE_NULL == token ? null : mDateTimeParser.parse(jsonParser);
                            break;
                        case "contractPeriodType":
                            builder.contractPeriodType = JsonToken.VALUE_NULL == token ? null : mContractPeriodTypeParser.parse(jsonParser);
                            break;
                        case "precedence":
                            builder.precedence = JsonToken.VALUE_NULL == token ? null : mIntegerParser.parse(jsonParser);
                            break;
                        default:
                            // For an unknown key with an object or array value, this skips to the
                            // matching end so its inner names are not taken as Settings fields; a
                            // scalar is left for the next loop step.
                            jsonParser.skipChildren();
                        }
                    // If the exception is a JsonContractException, then that indicates a parsing error
                    // for this field, so we swallow the error and continue parsing.
                    } catch(JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Settings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Example: {"endsAfterNumberOfPeriod": 3, "precedence": null, "other": [1, 2]} yields
            // endsAfterNumberOfPeriod = Optional.of(3), the other three fields absent, and other
            // skipped.
            return new Settings(builder);
        }
    }
}
