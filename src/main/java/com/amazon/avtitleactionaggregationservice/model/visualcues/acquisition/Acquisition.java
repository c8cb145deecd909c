/*
 * Holds the optional SVOD, TVOD and Prime acquisition groups of a visual-cue record, and builds
 * one from a JSON object. It can read either from a streaming Jackson parser or from an
 * already-read JsonNode tree. Both paths fill a mutable Builder field by field, hand each known
 * key to that group's own nested Parser, then pass the Builder to the private constructor, which
 * wraps each value in an Optional. A key whose nested parse throws JsonContractException is
 * reported through ServiceTypesProxy and left unset, so one bad group does not abort the whole
 * object. Built instances are immutable and compare by value.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class Acquisition {
    
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; once built, these three
     * cases look the same.
     */
    public final Optional<SvodAcquisitions> svodAcquisitions;
    public final Optional<TvodAcquisitions> tvodAcquisitions;
    public final Optional<PrimeAcquisitions> primeAcquisitions;
    
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof Acquisition)) {
            return false;
        }

        Acquisition target = (Acquisition) other;
        // Optional compares its contents, so two instances are equal when each group is absent in
        // both or holds equal values in both.
        return Objects.equal(this.svodAcquisitions, target.svodAcquisitions)
        		&& Objects.equal(this.tvodAcquisitions, target.tvodAcquisitions)
        		        		&& Objects.equal(this.primeAcquisitions, target.primeAcquisitions);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three Optionals that equals compares, which keeps hashCode consistent
        // with equals.
        return Arrays.hashCode(new Object[] {
                svodAcquisitions, tvodAcquisitions, primeAcquisitions 
        });
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("svodAcquisitions", svodAcquisitions)
				.add("tvodAcquisitions", tvodAcquisitions)
				.add("primeAcquisitions", primeAcquisitions)
                .toString();
    }

    /**
     * Builds a Acquisition. All non-builtin fields are optional.
     */
    public static class Builder {
        /**
         * Plain nullable holders; a null left here becomes Optional.absent in the built
         * Acquisition, and a later assignment to the same field overwrites an earlier one.
         */
        public SvodAcquisitions svodAcquisitions;
        public TvodAcquisitions tvodAcquisitions;
        public PrimeAcquisitions primeAcquisitions;
    }
    
    /**
     * Parser for Acquisition
     */
    public static class Parser extends JacksonJsonParserBase<Acquisition> {

        /**
         * One nested parser per group, created once in the constructor from the same ObjectMapper
         * and reused for every object this Parser reads.
         */
        private final SvodAcquisitions.Parser mSvodAcquisitionsParser;
		private final TvodAcquisitions.Parser mTvodAcquisitionsParser;
		private final PrimeAcquisitions.Parser mPrimeAcquisitionsParser;

        /**
         * Constructor
         * 
         * @param mapper
         *            JSON node mapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
			mTvodAcquisitionsParser =new TvodAcquisitions.Parser(mapper);
            mSvodAcquisitionsParser = new SvodAcquisitions.Parser(mapper);
            mPrimeAcquisitionsParser = new PrimeAcquisitions.Parser(mapper);
        } 

        @Override
        public Acquisition parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace is closed in the finally block, so the trace ends even
            // when parsing throws.
            Object traceVal = typeProxy.beginTrace("Acquisition:Parse");

            try {
                return parseInternal(parser);
            } finally {
                typeProxy.endTrace(traceVal);
            }
        }

        @Override
        public Acquisition parse(final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy typeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceVal = typeProxy.beginTrace("Acquisition:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                typeProxy.endTrace(traceVal);
            }
        }

        private Acquisition parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Acquisition.Builder builder = new Acquisition.Builder();
            
			// Requires the parser to already sit on the object's START_OBJECT token; checkEqual
			// rejects any other current token before a field is read.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances one token, and the loop keeps going only while isInsideObject
            // accepts that token.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (!token.equals(JsonToken.FIELD_NAME)) {
                    // Each field starts at a FIELD_NAME token; skip anything else
                    continue;
                }

                final String field = parser.getCurrentName();
                // Steps onto the field's value, so the null test and the nested parser both start
                // at the value's first token.
                final JsonToken fieldToken = parser.nextToken();
                try {
                switch (field) {
                        case "svodAcquisitions":
                            // An explicit JSON null clears the field without calling the nested
                            // parser; with a duplicate key the last one wins, e.g.
                            // {"svodAcquisitions":{...},"svodAcquisitions":null} ends up absent.
                            builder.svodAcquisitions = (fieldToken == JsonToken.VALUE_NULL) ? null : mSvodAcquisitionsParser.parse(parser);
                            break;
						case "tvodAcquisitions":
							builder.tvodAcquisitions = (fieldToken == JsonToken.VALUE_NULL) ? null : mTvodAcquisitionsParser.parse(parser);
							break;
                        case "primeAcquisitions":
                            builder.primeAcquisitions = (fieldToken == JsonToken.VALUE_NULL) ? null : mPrimeAcquisitionsParser.parse(parser);
                            break;
                    // skipChildren passes over an unknown nested object or array, so the next
                    // nextToken lands after it; for a scalar value there is nothing to skip.
                    default:
                            // Unknown field: skip its children
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught; the field keeps what the builder held
                    // before, normally null, and the loop moves on, while IOException and
                    // JsonParseException still leave parse.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field + " failed to parse when parsing Acquisition so we may drop this from the response (if field was required). Will try to continue parsing."); 
                }
            }

            return new Acquisition(builder);
        }      

        private Acquisition parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a non-object node up front, so the field iteration below only ever walks an
            // object's own keys.
            JsonParsingUtils.throwIfNotObject(tree, "Acquisition");
            final Acquisition.Builder builder = new Acquisition.Builder();

            // Process all fields
            Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                // get cannot return Java null here because the name came from this node; a JSON
                // null arrives as a node whose isNull is true.
                final JsonNode fieldValue = tree.get(field);
                try {
                    switch (field) {
                        case "svodAcquisitions":
                            builder.svodAcquisitions = (fieldValue.isNull()) ? null : mSvodAcquisitionsParser.parse(fieldValue);
                            break;
						case "tvodAcquisitions":
							builder.tvodAcquisitions = (fieldValue.isNull()) ? null : mTvodAcquisitionsParser.parse(fieldValue);
							break;
                        case "primeAcquisitions":
                            builder.primeAcquisitions = (fieldValue.isNull()) ? null : mPrimeAcquisitionsParser.parse(fieldValue);
                            break;
                    // Nothing to skip in the tree path, since the whole value is already in memory
                    // and iteration just moves to the next name.
                    default:
                            // Unknown fields are ignored
                            break;
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, field + " failed to parse when parsing Acquisition so we may drop this from the response (if field was required). Will try to continue parsing."); 
                }
            }

            return new Acquisition(builder);
        }
    }
    
    /**
     * Constructor.
     * @param builder Builder object.
     */
    private Acquisition(final Acquisition.Builder builder) {
		// fromNullable turns the builder's nulls into Optional.absent, so the public fields
		// themselves are never null.
		this.svodAcquisitions = Optional.fromNullable(builder.svodAcquisitions);
		this.tvodAcquisitions = Optional.fromNullable(builder.tvodAcquisitions);
		this.primeAcquisitions = Optional.fromNullable(builder.primeAcquisitions);
    }
}
