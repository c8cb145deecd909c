/*
 * Settings holds four optional values read from one JSON object, either token by token from a
 * JsonParser or from an already built JsonNode tree. Both paths fill a mutable Builder whose
 * fields start as null. The private constructor then wraps each field with Optional.fromNullable,
 * so a missing key, a JSON null and a value that failed to parse all end up as Optional.absent().
 * Unknown keys are ignored. A JsonContractException on one field is reported through
 * ServiceTypesProxy while the remaining fields are still read. The two public parse methods only
 * wrap a trace around the matching parseInternal.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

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
     * Each field is non-null once constructed: its Optional is absent when the key was missing,
     * null or unparseable, so callers test isPresent() rather than comparing to null.
     */
    public final Optional<ContractPeriodType> contractPeriodType;
    public final Optional<Date> endsAfterDate;
    public final Optional<Integer> precedence;
    public final Optional<Integer> endsAfterNumberOfPeriod;

    /**
     * This constructor is private, so instances come only from code inside Settings, which here
     * means the Parser. Reassigning a builder field after this call does not change the built
     * object.
     */
    private Settings(final Builder builder) {
        this.contractPeriodType = Optional.fromNullable(builder.contractPeriodType);
        this.endsAfterDate = Optional.fromNullable(builder.endsAfterDate);
        this.precedence = Optional.fromNullable(builder.precedence);
        this.endsAfterNumberOfPeriod = Optional.fromNullable(builder.endsAfterNumberOfPeriod);
    }

    /**
     * A plain holder whose public fields start as null. Each parseInternal call creates a fresh
     * one, so no values carry over from one parse to the next.
     */
    public static class Builder {

        public ContractPeriodType contractPeriodType;
        public Date endsAfterDate;
        public Integer precedence;
        public Integer endsAfterNumberOfPeriod;
    }

    public static class Parser extends JacksonJsonParserBase<Settings> {

        /**
         * The integer and date parsers are shared INSTANCE singletons, while the enum parser is
         * built per Parser for ContractPeriodType. Both precedence and endsAfterNumberOfPeriod go
         * through mIntegerParser.
         */
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final EnumParser<ContractPeriodType> mContractPeriodTypeParser = new EnumParser<>(ContractPeriodType.class);
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Precondition: the parser's current token must already be the START_OBJECT of this
         * object, and checkEqual enforces that before any token is consumed. Example: for
         * {"precedence": 3, "endsAfterDate": null, "x": {"precedence": 9}} the result has
         * precedence Optional.of(3) and endsAfterDate absent. The nested 9 is never read, because
         * "x" is skipped whole.
         */
        private Settings parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Settings.Builder builder = new Settings.Builder();


            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each turn advances one token. The loop keeps going while isInsideObject accepts that
            // token, and any token that is not a field name is passed over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (JsonToken.FIELD_NAME != parser.getCurrentToken())
                    continue;

                // contractPeriodType, endsAfterDate, precedence, endsAfterNumberOfPeriod
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so fieldToken and each sub-parser see
                // the value token itself.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "contractPeriodType":

                            // A JSON null is handled here and never reaches the enum parser.
                            // Because null is assigned explicitly, a later duplicate key holding
                            // null clears a value set by an earlier one. With duplicate keys, the
                            // last occurrence wins.
                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.contractPeriodType = mContractPeriodTypeParser.parse(parser);
                            } else {
                                builder.contractPeriodType = null;
                            }
                            break;

                        case "endsAfterDate":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.endsAfterDate = mDateTimeParser.parse(parser);
                            } else {
                                builder.endsAfterDate = null;
                            }
                            break;

                        case "precedence":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.precedence = mIntegerParser.parse(parser);
                            } else {
                                builder.precedence = null;
                            }
                            break;

                        case "endsAfterNumberOfPeriod":

                            if (!(fieldToken == JsonToken.VALUE_NULL)) {
                                builder.endsAfterNumberOfPeriod = mIntegerParser.parse(parser);
                            } else {
                                builder.endsAfterNumberOfPeriod = null;
                            }
                            break;

                        default:
                            // For an unknown key whose value is an object or array, skipChildren
                            // consumes it up to its closing token. Without this, the loop would
                            // walk into the nested fields and could take an inner "precedence" as
                            // if it belonged to Settings. For a scalar value, nothing further is
                            // consumed.
                            parser.skipChildren();
                            break;
                    }

                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, and only for one field at a time. The
                    // failing field keeps whatever the builder already held, which is null unless
                    // an earlier duplicate key set it. The error goes to ServiceTypesProxy and the
                    // loop moves on. IOException and JsonParseException still propagate to the
                    // caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing Settings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Settings(builder);
        }


        /**
         * In the tree variant, throwIfNotObject rejects a root that is not an object, and keys are
         * visited in the node's own iteration order. Unknown keys need no skipping, since the tree
         * has already been fully read.
         */
        private Settings parseInternal(JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "Settings");

            final Settings.Builder builder = new Settings.Builder();

            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                JsonNode jsonNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "contractPeriodType":

                            if (!jsonNode.isNull()) {
                                builder.contractPeriodType = mContractPeriodTypeParser.parse(jsonNode);
                            } else {
                                builder.contractPeriodType = null;
                            }
                            break;

                        case "endsAfterDate":

                            if (!jsonNode.isNull()) {
                                builder.endsAfterDate = mDateTimeParser.parse(jsonNode);
                            } else {
                                builder.endsAfterDate = null;
                            }
                            break;

                        case "precedence":

                            if (!jsonNode.isNull()) {
                                builder.precedence = mIntegerParser.parse(jsonNode);
                            } else {
                                builder.precedence = null;
                            }
                            break;

                        case "endsAfterNumberOfPeriod":

                            if (!jsonNode.isNull()) {
                                builder.endsAfterNumberOfPeriod = mIntegerParser.parse(jsonNode);
                            } else {
                                builder.endsAfterNumberOfPeriod = null;
                            }
                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Settings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Settings(builder);
        }


        @Override
        public Settings parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parseInternal throws. The
            // "Parse" and "ParseTree" labels tell the streaming and tree paths apart.
            final Object traceContext = proxy.beginTrace("Settings:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceContext);
            }
        }


        @Override
        public Settings parse(JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("Settings:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(traceContext);
            }
        }

    }


    /**
     * Compares the four Optionals. Two absent values are equal, so an object built from a missing
     * key and one built from that key set to null compare equal.
     */
    @Override

	public boolean equals(final Object obj) {
	if (this == obj) { return true; }
	if (!(obj instanceof Settings)) { return false; }
	final Settings rhs = (Settings) obj;
	return Objects.equal(this.contractPeriodType, rhs.contractPeriodType) && 
	 Objects.equal(this.endsAfterDate, rhs.endsAfterDate) && 
	 Objects.equal(this.precedence, rhs.precedence) && 
	 Objects.equal(this.endsAfterNumberOfPeriod, rhs.endsAfterNumberOfPeriod);

	}


	
	@Override
	public int hashCode() {
	// Hashes the same four fields that equals compares, in the same order, so equal objects always
	// get equal hash codes.
	return Arrays.hashCode(new Object[] {contractPeriodType,endsAfterDate,precedence,endsAfterNumberOfPeriod});
	}


	
	

	
	@Override
	public String toString() {
	// Each field is printed as its Optional, for example precedence=Optional.of(3) or
	// endsAfterDate=Optional.absent().
	final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
	helper.add("contractPeriodType", contractPeriodType);
	helper.add("endsAfterDate", endsAfterDate);
	helper.add("precedence", precedence);
	helper.add("endsAfterNumberOfPeriod", endsAfterNumberOfPeriod);

	return helper.toString();
	}


	
}
