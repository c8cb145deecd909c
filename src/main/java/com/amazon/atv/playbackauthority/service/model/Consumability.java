/*
 * Holds whether an item can be consumed together with a list of NotConsumableReason entries, and
 * builds it from JSON. Parser reads either a Jackson tree node or a streaming JsonParser into a
 * mutable Builder, delegating each list element to a NotConsumableReason.Parser through a
 * ListParser. Field-level contract errors are reported through ServiceTypesProxy and parsing
 * continues, but the Builder is then handed to a constructor that refuses a null list, so a
 * missing list still yields no object. Both entry points run inside a trace opened and closed on
 * ServiceTypesProxy.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Consumability {
    public final boolean isConsumable;
    /**
     * Never null once an instance exists, because the constructor rejects a null list before
     * assigning it.
     */
    public final ImmutableList<NotConsumableReason> notConsumableReasons;

    private Consumability(Builder builder) {
        this.isConsumable = builder.isConsumable;
        ImmutableList<NotConsumableReason> immutableList = builder.notConsumableReasons;
        // Guava throws NullPointerException with this message when the list is null, which is what
        // the Builder holds if the JSON omitted notConsumableReasons or sent null for it.
        Preconditions.checkNotNull(immutableList, "Unexpected null field: notConsumableReasons");
        this.notConsumableReasons = immutableList;
    }

    /**
     * Equal when both the flag and the reason lists match; ImmutableList compares element by
     * element in order, so the same reasons in a different order are not equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Consumability)) {
            return false;
        }
        Consumability rhs = (Consumability) other;
        return Objects.equal(Boolean.valueOf(this.isConsumable), Boolean.valueOf(rhs.isConsumable))
                && Objects.equal(this.notConsumableReasons, rhs.notConsumableReasons);
    }

    /**
     * Uses the same two values as equals, so equal objects always hash alike.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.valueOf(this.isConsumable), this.notConsumableReasons});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("isConsumable", this.isConsumable);
        helper.add("notConsumableReasons", this.notConsumableReasons);
        return helper.toString();
    }

    /**
     * The route through which Parser creates instances; it forwards the Builder to the private
     * constructor, where the null check on the list runs.
     */
    public Consumability(Builder x0, Void x1) {
        this(x0);
    }

    public static class Parser extends JacksonJsonParserBase<Consumability> {
        /**
         * Created once in the constructor and reused; every array element is parsed by a
         * NotConsumableReason.Parser built on the same ObjectMapper.
         */
        private final ListParser<NotConsumableReason> mNotConsumableReasonsParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mNotConsumableReasonsParser = ListParser.newParser(new NotConsumableReason.Parser(objectMapper));
        }

        /**
         * Tree path: the object is fully in memory, so unknown fields just fall through the
         * switch, and for a repeated key the Jackson tree keeps only the last value.
         */
        private Consumability parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "Consumability");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "isConsumable":
                            // Turns a JSON null into a contract error so the catch below reports
                            // it; isConsumable then keeps its Builder default of false.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field isConsumable can't be null");
                            }
                            builder.isConsumable = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "notConsumableReasons":
                            // A JSON null leaves the list null here, which the constructor later
                            // rejects rather than treating it as an empty list.
                            builder.notConsumableReasons = fieldNode.isNull() ? null : this.mNotConsumableReasonsParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A bad field is reported and skipped so the rest of the object can still be parsed
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            GeneratedOutlineSupport.outline26(fieldName,
                            " failed to parse when parsing Consumability so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // A primitive cannot be null, so an absent isConsumable just stays false; for example
            // {"notConsumableReasons":[]} yields isConsumable=false.
            JsonParsingUtils.checkNotNull(builder.isConsumable, this, "isConsumable");
            // Whatever this helper does with a null list, the constructor's Preconditions check
            // still stops a null from reaching the final field.
            JsonParsingUtils.checkNotNull(builder.notConsumableReasons, this, "notConsumableReasons");
            return new Consumability(builder, null);
        }

        /**
         * The trace label separates the streaming path from the tree path; endTrace runs in
         * finally so the trace is closed even if parsing throws.
         */
        public Consumability parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("Consumability:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        public Consumability parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("Consumability:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        private Consumability parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: jp must be positioned on the object's START_OBJECT token; checkEqual
            // verifies this before the first field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Advances from the field name to its value, so the null test and the parsers
                    // below look at the value token.
                    jp.nextToken();
                    JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "isConsumable":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isConsumable can't be null");
                                }
                                builder.isConsumable = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "notConsumableReasons":
                                builder.notConsumableReasons = valueToken == JsonToken.VALUE_NULL ? null : this.mNotConsumableReasonsParser.parse(jp);
                                break;
                            default:
                                // Skips an unknown field's nested object or array as a whole;
                                // otherwise its inner field names would be read as fields of
                                // Consumability.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // A bad field is reported and skipped so the rest of the object can still be parsed
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                GeneratedOutlineSupport.outline26(fieldName,
                                " failed to parse when parsing Consumability so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
                // Moves to the token after the handled value; a key that appears twice is parsed
                // again and overwrites the Builder, so the last occurrence wins.
                token = jp.nextToken();
            }
            JsonParsingUtils.checkNotNull(builder.isConsumable, this, "isConsumable");
            JsonParsingUtils.checkNotNull(builder.notConsumableReasons, this, "notConsumableReasons");
            return new Consumability(builder, null);
        }
    }

    /**
     * Mutable holder filled by Parser and read once by the private constructor; unset fields stay
     * false and null, and a null list makes construction fail.
     */
    public static class Builder {
        public boolean isConsumable;
        public ImmutableList<NotConsumableReason> notConsumableReasons;
    }
}
