/*
 * Holds an optional debug level and parses it from JSON, either as a token stream or as a tree.
 * Both paths look only for the debugLevel field and read it with an enum parser for DebugLevel.
 * Each treats an explicit null as absent, logs a value that breaks the contract and keeps going,
 * and ignores every other field. No field is required, so an empty object yields an instance whose
 * debugLevel is absent.
 */
package com.amazon.atv.discovery;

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

public class DebugAttribute {
    /**
     * Absent when the JSON omitted debugLevel, gave null, or the enum parser rejected the value.
     */
    public final Optional<DebugLevel> debugLevel;

    private DebugAttribute(Builder builder) {
        this.debugLevel = Optional.fromNullable(builder.debugLevel);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DebugAttribute)) {
            return false;
        }
        // Optional equality makes two instances with absent levels equal.
        return Objects.equal(this.debugLevel, ((DebugAttribute) obj).debugLevel);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.debugLevel});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("debugLevel", this.debugLevel);
        return stringHelper.toString();
    }

    /**
     * Filled by Parser; debugLevel stays null unless a non-null value parsed successfully.
     */
    public static class Builder {
        public DebugLevel debugLevel;
    }

    public static class Parser extends JacksonJsonParserBase<DebugAttribute> {
        /**
         * Built inline because the enum parser needs only the DebugLevel class, not the mapper.
         */
        private final EnumParser<DebugLevel> mDebugLevelParser = new EnumParser<>(DebugLevel.class);

        public Parser(ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public DebugAttribute parse(JsonParser in) throws IOException, JsonParseException, JsonContractException {
            Object obj;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = proxy.beginTrace("DebugAttribute:Parse");
            try {
                Builder builder = new Builder();
                // The caller must position in on the object's START_OBJECT.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, in.getCurrentToken(), in);
                while (true) {
                    JsonToken token = in.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        // With no required fields, the instance is built as soon as a token falls
                        // outside the object, e.g. {} gives an absent debugLevel.
                        return new DebugAttribute(builder);
                    } else if (token == JsonToken.FIELD_NAME) {
                        String currentName = in.getCurrentName();
                        in.nextToken();
                        JsonToken currentToken = in.getCurrentToken();
                        try {
                            // A match needs both the integer hash comparison and equals to hold.
                            // Any other field goes to skipChildren, which skips a nested value and
                            // leaves a scalar in place.
                            if (currentName.hashCode() == -1858203407 && currentName.equals("debugLevel")) {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    obj = null;
                                } else {
                                    obj = this.mDebugLevelParser.parse(in);
                                }
                                builder.debugLevel = (DebugLevel) obj;
                            } else {
                                in.skipChildren();
                            }
                        } catch (JsonContractException ex) {
                            // A rejected debugLevel is logged and stays null, so the loop moves on
                            // and the result has it absent.
                            String message = currentName + " failed to parse when parsing DebugAttribute so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, message);
                        }
                    }
                }
            } finally {
                // Closes the trace even when parsing throws.
                proxy.endTrace(beginTrace);
            }
        }

        @Override
        public DebugAttribute parse(JsonNode root) throws IOException, JsonContractException {
            Object obj;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = proxy.beginTrace("DebugAttribute:ParseTree");
            try {
                JsonParsingUtils.throwIfNotObject(root, "DebugAttribute");
                Builder builder = new Builder();
                Iterator<String> fieldNames = root.fieldNames();
                while (fieldNames.hasNext()) {
                    String nextName = fieldNames.next();
                    JsonNode node = root.get(nextName);
                    try {
                        // Fields other than debugLevel are dropped by continue, with no value
                        // read.
                        if (nextName.hashCode() != -1858203407 || !nextName.equals("debugLevel")) {
                            continue;
                        }
                        if (node.isNull()) {
                            obj = null;
                        } else {
                            obj = this.mDebugLevelParser.parse(node);
                        }
                        builder.debugLevel = (DebugLevel) obj;
                    } catch (JsonContractException e) {
                        // Same log-and-continue handling as the streaming path, so a bad
                        // debugLevel leaves the field absent.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextName + " failed to parse when parsing DebugAttribute so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                return new DebugAttribute(builder);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }
    }
}
