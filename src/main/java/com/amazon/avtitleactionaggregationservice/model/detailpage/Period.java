/*
 * Holds a period as an optional integer duration and an optional unit string, and reads it from
 * JSON. Parser keeps the shared integer and string parsers and fills a mutable Builder from either
 * a streaming JsonParser or a JsonNode tree, each inside a trace span. The constructor then wraps
 * both slots with Optional.fromNullable. For example, {"duration": 30} yields duration present
 * with 30 and unit absent, and keys other than duration and unit are ignored.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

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
import java.util.Iterator;

public class Period {
    
    // POJO members
    public final Optional<Integer> duration;
    /**
     * Never null: a missing, null or unparseable unit becomes Optional.absent().
     */
    public final Optional<String> unit;

    /**  Users of this class shouldn't rely on the signature of the constructor. */
    public Period(Builder builder) {
        
        // fromNullable keeps a missing duration distinct from a real 0, which stays present as
        // Optional.of(0).
        duration = Optional.fromNullable(builder.duration);
        
        unit = Optional.fromNullable(builder.unit);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Period)) {
            return false;
        }
        final Period other = (Period) obj;
        // Equality is by value of both Optionals, so two periods with duration 30 and no unit are
        // equal even if built separately.
        return Objects.equal(duration, other.duration)
                && Objects.equal(unit, other.unit);
    }

    @Override
    public int hashCode() {
        // Combines both Optional hash codes, so periods equal under equals hash alike.
        return Arrays.hashCode(
                new int[] {duration.hashCode(), unit.hashCode()});
    }

    @Override
    public String toString() {
        // Note, toStringHelper() returns a ToStringHelper object, not a String. 
        // Another call to toString() is required to convert the ToStringHelper object into String
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("duration", duration);
        helper.add("unit", unit);
        return helper.toString();
    }
    
    /**
     * Builder for Period
     */
    public static class Builder {
    
        /**
         * Boxed so that "not set" can be null and map to absent, which a primitive int could not
         * express.
         */
        public Integer duration;
        
        public String unit;
    }
    
    public static class Parser extends JacksonJsonParserBase<Period> {

        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Both are shared INSTANCE singletons, so creating many Parser objects adds no extra
            // parser state.
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /** 
         * @return an object representing the JSON response.
         **/
        @Override
        public Period parse(final JsonParser jp) 
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The span is ended in finally, so it closes even when parseInternal throws.
            final Object traceMe = proxy.beginTrace("Period:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMe);
            }
        }

        @Override
        public Period parse(final JsonNode node)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceMe = proxy.beginTrace("Period:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceMe);
            }
        }

        private Period parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            // A non-object node fails the whole parse before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Period");
            final Period.Builder builder = new Period.Builder();
            final Iterator<String> fieldNameItr = node.fieldNames();
            
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode jsonValue = node.get(fieldName);
                try {
                    // Only duration and unit are handled; any other key falls through the switch
                    // and is ignored.
                    switch (fieldName) {
                        case "duration":
                            // A JSON null gives a null slot without calling the integer parser; if
                            // that parser throws JsonContractException for a value, the catch
                            // below leaves duration absent.
                            builder.duration = jsonValue.isNull() ? (Integer)null : (Integer)mIntegerParser.parse(jsonValue);
                            break;
                        
                        case "unit":
                            builder.unit = jsonValue.isNull() ? (String)null : (String)mStringParser.parse(jsonValue);
                            break;
                        
                    }
                } catch (final JsonContractException e) {
                    // Reports which field failed and keeps going, so a bad duration still lets
                    // unit be returned.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing Period so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Period(builder);
        }

        private Period parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            final Period.Builder builder = new Period.Builder();

            // Precondition: the caller must have positioned jp on the period's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Advances one token per pass; values consumed in the switch leave jp on their last
            // token, so only field names start a new case.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the key onto its value before the null test and the sub-parser
                    // read it.
                    jp.nextToken();
                    final JsonToken jsonValue = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "duration":
                                builder.duration = jsonValue == JsonToken.VALUE_NULL ? (Integer)null : (Integer)mIntegerParser.parse(jp);
                                break;
                        
                            case "unit":
                                builder.unit = jsonValue == JsonToken.VALUE_NULL ? (String)null : (String)mStringParser.parse(jp);
                                break;
                        
                            default:
                                // Skips a nested object or array under an unknown key, so its
                                // inner tokens are not mistaken for period fields.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                                + " failed to parse when parsing Period so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Unassigned slots become absent; a duplicated key keeps the last value read.
            return new Period(builder);
        }
    }
}
