/*
 * Holds an immutable pair of long timestamps, startTime and endTime, and reads it from a JSON
 * object through the nested Parser. Parser accepts either a streaming JsonParser or a JsonNode
 * tree. Both paths match each key against the two names, reject an explicit null for either one,
 * report and skip a field that fails to parse, and ignore every other key before building from a
 * Builder.
 */
package com.amazon.atv.xrayv2;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents a time range with long values for start and end time.
 */
public class TimeRange {
    /**
     * The Builder holds primitive longs that start at 0. As a result, a key that is absent or that
     * fails to parse leaves 0 in place; for example, {"startTime": 5} gives a startTime of 5 and
     * an endTime of 0.
     */
    public final long endTime;
    public final long startTime;

    /**
     * The constructor only copies the two values; it does not check their order or range.
     */
    private TimeRange(Builder builder) {
        this.endTime = builder.endTime;
        this.startTime = builder.startTime;
    }

    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that instanceof TimeRange) {
            TimeRange other = (TimeRange) that;

            // Values are compared through boxed Longs, and both ends must match. For example, a
            // range with start 10 and end 20 is not equal to one with start 20 and end 10.
            return (Objects.equal(Long.valueOf(this.endTime), Long.valueOf(other.endTime)) && Objects.equal(Long.valueOf(this.startTime), Long.valueOf(other.startTime)));
        }
        return false;
    }

    public int hashCode() {
        // The hash uses the same two fields as equals, so equal ranges always hash alike.
        return Arrays.hashCode(new Object[]{Long.valueOf(this.endTime), Long.valueOf(this.startTime)});
    }

    public String toString() {
        MoreObjects.ToStringHelper buck = MoreObjects.toStringHelper(this);
        buck.add("endTime", this.endTime);
        buck.add("startTime", this.startTime);
        return buck.toString();
    }

    public static class Builder {
        public long endTime;
        public long startTime;
    }

    public static class Parser extends JacksonJsonParserBase<TimeRange> {
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * This wraps parseInternal in a trace section; the finally block closes the section even
         * when parsing throws.
         */
        public TimeRange parse(JsonParser startNode) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = proxy.beginTrace("TimeRange:Parse");
            try {
                return parseInternal(startNode);
            } finally {
                proxy.endTrace(traceSection);
            }
        }

        private TimeRange parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The stream must already be on START_OBJECT when this method is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    JsonToken nextToken = jp.getCurrentToken();
                    try {
                        // c chooses the branch below. It starts at a value that is neither 0 nor
                        // 1, which means an unknown key, and becomes 0 for endTime or 1 for
                        // startTime.
                        char c = 65535;
                        // The hash comparison only narrows the choice. The equals call after it
                        // makes the decision, so a different key with the same hash is still
                        // treated as unknown.
                        int hashCode = fieldName.hashCode();
                        if (hashCode != -2129294769) {
                            if (hashCode == -1607243192 && fieldName.equals("endTime")) {
                                c = 0;
                            }
                        } else if (fieldName.equals("startTime")) {
                            c = 1;
                        }
                        // The branches are ordered this way: 0 reads endTime, any value other than
                        // 0 or 1 skips the key, and 1 reads startTime after rejecting null.
                        if (c == 0) {
                            if (nextToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field endTime can't be null");
                            }
                            builder.endTime = SimpleParsers.parsePrimitiveLong(jp);
                        } else if (c != 1) {
                            // skipChildren steps over an unknown value even when that value is a
                            // nested object or array.
                            jp.skipChildren();
                        } else if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field startTime can't be null");
                        } else {
                            builder.startTime = SimpleParsers.parsePrimitiveLong(jp);
                        }
                    } catch (JsonContractException e) {
                        // The failure is reported and parsing goes on; the affected field keeps
                        // its earlier value, which is 0 unless an earlier key set it.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TimeRange so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Both values are passed with this parser and the field name before the immutable
            // range is built.
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            return new TimeRange(builder);
        }

        public TimeRange parse(JsonNode startNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceSection = proxy.beginTrace("TimeRange:ParseTree");
            try {
                return parseInternal(startNode);
            } finally {
                proxy.endTrace(traceSection);
            }
        }

        /**
         * The same key matching as in the streaming path is used here, but over a JsonNode tree
         * that must be an object.
         */
        private TimeRange parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "TimeRange");
            Builder builder = new Builder();
            // The Iterator here is raw, so each name is cast to String when it is read.
            Iterator fields = tree.fieldNames();
            while (fields.hasNext()) {
                String fieldName = (String) fields.next();
                JsonNode rawField = tree.get(fieldName);
                try {
                    char c = 65535;
                    int hashCode = fieldName.hashCode();
                    if (hashCode != -2129294769) {
                        if (hashCode == -1607243192 && fieldName.equals("endTime")) {
                            c = 0;
                        }
                    } else if (fieldName.equals("startTime")) {
                        c = 1;
                    }
                    if (c == 0) {
                        if (rawField.isNull()) {
                            throw new JsonContractException("primitive field endTime can't be null");
                        }
                        builder.endTime = SimpleParsers.parsePrimitiveLong(rawField);
                    } else if (c != 1) {
                        // continue moves on to the next key. An unknown key needs no skipping
                        // because the tree is already fully read.
                        continue;
                    } else if (rawField.isNull()) {
                        throw new JsonContractException("primitive field startTime can't be null");
                    } else {
                        // If a key appears twice in the tree, this runs once per name that the
                        // tree reports, so the last value read wins.
                        builder.startTime = SimpleParsers.parsePrimitiveLong(rawField);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TimeRange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            return new TimeRange(builder);
        }
    }
}
