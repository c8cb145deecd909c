/*
 * Holds an optional station id and an optional start and end time, and builds one from a JSON
 * object, either from a streaming Jackson parser or from a JsonNode tree. Both paths fill a
 * mutable Builder per key, using the shared string and date parsers from SimpleParsers, then pass
 * the Builder to the private constructor, which wraps each value in an Optional. A key whose value
 * throws JsonContractException is reported through ServiceTypesProxy and left unset while parsing
 * goes on. Built instances are immutable and compare by value.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class LinearData {
    
    /**
     * Absent when stationId was missing, JSON null, or failed to parse.
     */
    public final Optional<String> stationId;
    /**
     * Start and end times are parsed independently of each other, and nothing here relates one to
     * the other.
     */
    public final Optional<Date> linearStartTime;
    public final Optional<Date> linearEndTime;
    
    
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof LinearData)) {
            return false;
        }

        LinearData target = (LinearData) other;
        // Compares the three Optionals by content, so absent matches only absent.
        return Objects.equal(this.stationId, target.stationId)
        		&& Objects.equal(this.linearStartTime, target.linearStartTime)
        		        		&& Objects.equal(this.linearEndTime, target.linearEndTime);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {
                stationId, linearStartTime, linearEndTime 
        });
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("stationId", stationId)
				.add("linearStartTime", linearStartTime)
				.add("linearEndTime", linearEndTime)
                .toString();
    }

    /**
     * Builds a LinearData. All non-builtin fields are optional.
     */
    public static class Builder {
        /**
         * Nullable holders filled during parsing; with a duplicate key, the later value replaces
         * the earlier one.
         */
        public String stationId;
        public Date linearStartTime;
        public Date linearEndTime;
    }
    
    /**
     * Parser for LinearData
     */
    public static class Parser extends JacksonJsonParserBase<LinearData> {

        /**
         * Both time fields share this one DateParser instance, and the string parser is likewise a
         * shared INSTANCE rather than built per Parser.
         */
        private final SimpleParsers.DateParser mDateTimeParser;
		private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructor
         * 
         * @param mapper
         *            JSON node mapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
			mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        } 

        @Override
        public LinearData parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace token is closed in the finally block, so the trace also ends when parsing
            // throws.
            Object traceVal = typeProxy.beginTrace("LinearData:Parse");

            try {
                return parseInternal(parser);
            } finally {
                typeProxy.endTrace(traceVal);
            }
        }

        @Override
        public LinearData parse(final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy typeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceVal = typeProxy.beginTrace("LinearData:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                typeProxy.endTrace(traceVal);
            }
        }

        private LinearData parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final LinearData.Builder builder = new LinearData.Builder();
            
			// The parser must already be positioned on START_OBJECT; any other current token is
			// rejected before reading fields.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (!token.equals(JsonToken.FIELD_NAME)) {
                    // Each field starts at a FIELD_NAME token; skip anything else
                    continue;
                }

                final String field = parser.getCurrentName();
                // Moves onto the value, so the VALUE_NULL test and the simple parsers both see the
                // value token itself.
                final JsonToken fieldToken = parser.nextToken();
                try {
                switch (field) {
                        case "stationId":
                            // An explicit JSON null leaves stationId null, giving the same absent
                            // result as an omitted key.
                            builder.stationId = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
						case "linearStartTime":
							// A JSON null or an omitted key both end up as an absent
							// linearStartTime, e.g. {"linearStartTime":null} and {} build equal
							// LinearData objects.
							builder.linearStartTime = (fieldToken == JsonToken.VALUE_NULL) ? null : mDateTimeParser.parse(parser);
							break;
                        case "linearEndTime":
                            builder.linearEndTime = (fieldToken == JsonToken.VALUE_NULL) ? null : mDateTimeParser.parse(parser);
                            break;
                    // For an unknown key, skipChildren passes over a nested object or array value;
                    // a scalar value needs no skipping.
                    default:
                            // Unknown field: skip its children
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is handled; the field keeps its earlier builder
                    // value, usually null, and the loop goes on, while other IO errors still
                    // propagate.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field + " failed to parse when parsing LinearData so we may drop this from the response (if field was required). Will try to continue parsing."); 
                }
            }

            return new LinearData(builder);
        }      

        private LinearData parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a non-object node before iterating, so fieldNames walks an object's keys.
            JsonParsingUtils.throwIfNotObject(tree, "LinearData");
            final LinearData.Builder builder = new LinearData.Builder();

            // Process all fields
            Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                // The name comes from this node, so get returns a node, and a JSON null shows up
                // through isNull.
                final JsonNode fieldValue = tree.get(field);
                try {
                    switch (field) {
                        case "stationId":
                            builder.stationId = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;
						case "linearStartTime":
							builder.linearStartTime = (fieldValue.isNull()) ? null : mDateTimeParser.parse(fieldValue);
							break;
                        case "linearEndTime":
                            builder.linearEndTime = (fieldValue.isNull()) ? null : mDateTimeParser.parse(fieldValue);
                            break;
                    default:
                            // Unknown fields are ignored
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same recovery as the streaming path: the failing field stays unset, and the
                    // remaining names are still processed.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field + " failed to parse when parsing LinearData so we may drop this from the response (if field was required). Will try to continue parsing."); 
                }
            }

            return new LinearData(builder);
        }
    }
    
    /**
     * Constructor.
     * @param builder Builder object.
     */
    private LinearData(final LinearData.Builder builder) {
		// fromNullable maps each builder null to Optional.absent, so the public fields are never
		// null themselves.
		this.stationId = Optional.fromNullable(builder.stationId);
		this.linearStartTime = Optional.fromNullable(builder.linearStartTime);
		this.linearEndTime = Optional.fromNullable(builder.linearEndTime);
    }
}
