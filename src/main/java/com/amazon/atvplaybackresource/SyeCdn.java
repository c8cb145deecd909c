/*
 * Holds one CDN entry of five required strings and builds it from JSON, either from a streaming
 * JsonParser or from a JsonNode tree. Both Parser paths fill a mutable Builder field by field. Any
 * value whose parser throws JsonContractException is reported and skipped. Both paths then run
 * JsonParsingUtils.checkNotNull on all five fields before calling Builder.build. The constructor
 * repeats the null checks with Preconditions, so a Builder filled by hand meets the same rule.
 * Each parse entry point opens a trace on the ServiceTypesProxy singleton and closes it in a
 * finally block.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Instances are immutable once built: all five fields are final and non-null, and equals, hashCode
 * and toString each cover every one of them in the same order.
 */
public class SyeCdn {
    public final String frontendUrl;
    public final String cdnName;
    public final String urlSetId;
    public final String token;
    public final String channelId;

    // The second parameter is an unused marker; callers pass null.
    public SyeCdn(Builder builder, Void ignored) {
        // Fields are checked in declaration order, so a Builder missing several values fails with
        // a NullPointerException naming the first one; with both cdnName and token null, the
        // message names cdnName.
        this.frontendUrl = Preconditions.checkNotNull((String)builder.frontendUrl, (Object)"Unexpected null field: frontendUrl");
        this.cdnName = Preconditions.checkNotNull((String)builder.cdnName, (Object)"Unexpected null field: cdnName");
        this.urlSetId = Preconditions.checkNotNull((String)builder.urlSetId, (Object)"Unexpected null field: urlSetId");
        this.token = Preconditions.checkNotNull((String)builder.token, (Object)"Unexpected null field: token");
        this.channelId = Preconditions.checkNotNull((String)builder.channelId, (Object)"Unexpected null field: channelId");
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SyeCdn)) {
            return false;
        }
        SyeCdn syeCdn = (SyeCdn)other;
        // True only when all five fields are equal; the double negation reads as a plain
        // conjunction of the Objects.equal results.
        return !(!Objects.equal((Object)this.frontendUrl, (Object)syeCdn.frontendUrl) || !Objects.equal((Object)this.cdnName, (Object)syeCdn.cdnName) || !Objects.equal((Object)this.urlSetId, (Object)syeCdn.urlSetId) || !Objects.equal((Object)this.token, (Object)syeCdn.token) || !Objects.equal((Object)this.channelId, (Object)syeCdn.channelId));
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[]{this.frontendUrl, this.cdnName, this.urlSetId, this.token, this.channelId});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper((Object)this);
        toStringHelper.add("frontendUrl", this.frontendUrl);
        toStringHelper.add("cdnName", this.cdnName);
        toStringHelper.add("urlSetId", this.urlSetId);
        toStringHelper.add("token", this.token);
        toStringHelper.add("channelId", this.channelId);
        return toStringHelper.toString();
    }

    /**
     * Mutable holder that the parsers fill one field at a time; any field may stay null until
     * build, where the non-null rule is enforced.
     */
    public static class Builder {
        public String frontendUrl;
        public String cdnName;
        public String urlSetId;
        public String token;
        public String channelId;

        /**
         * Passes null for the unused marker argument; the constructor throws NullPointerException
         * if any of the five fields is still null.
         */
        public SyeCdn build() {
            return new SyeCdn(this, null);
        }
    }

    public static class Parser
    extends JacksonJsonParserBase<SyeCdn> {
        /**
         * One instance serves all five fields, since each is a string; its parse calls are what
         * may throw the JsonContractException that the loops catch per field.
         */
        private final SimpleParsers.StringParser nonEmptyStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public SyeCdn parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name separates streaming parses from tree parses, which use
            // SyeCdn:ParseTree; the finally block closes the trace even when parsing throws.
            Object trace = serviceTypesProxy.beginTrace("SyeCdn:Parse");
            try {
                SyeCdn syeCdn = this.parseInternal(jsonParser);
                return syeCdn;
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        public SyeCdn parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("SyeCdn:ParseTree");
            try {
                SyeCdn syeCdn = this.parseInternal(jsonNode);
                return syeCdn;
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private SyeCdn parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any field is read, so arrays and
            // scalars never reach the builder.
            JsonParsingUtils.throwIfNotObject((JsonNode)jsonNode, (String)"SyeCdn");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    String value;
                    // Field names not listed here match no case and have no effect, so unknown
                    // keys are ignored rather than rejected.
                    switch (fieldName) {
                        case "frontendUrl": {
                            // An explicit JSON null is stored as null without calling the string
                            // parser, so it fails the required-field check below just as a missing
                            // key would.
                            value = fieldNode.isNull() ? null : (String)this.nonEmptyStringParser.parse(fieldNode);
                            builder.frontendUrl = value;
                            break;
                        }
                        case "cdnName": {
                            value = fieldNode.isNull() ? null : (String)this.nonEmptyStringParser.parse(fieldNode);
                            builder.cdnName = value;
                            break;
                        }
                        case "urlSetId": {
                            value = fieldNode.isNull() ? null : (String)this.nonEmptyStringParser.parse(fieldNode);
                            builder.urlSetId = value;
                            break;
                        }
                        case "token": {
                            value = fieldNode.isNull() ? null : (String)this.nonEmptyStringParser.parse(fieldNode);
                            builder.token = value;
                            break;
                        }
                        case "channelId": {
                            value = fieldNode.isNull() ? null : (String)this.nonEmptyStringParser.parse(fieldNode);
                            builder.channelId = value;
                            break;
                        }
                    }
                    // Reached only when the field parsed without a contract error; a failure jumps
                    // to the catch, which reports it and lets the loop go on.
                    continue;
                }
                catch (JsonContractException jsonContractException) {
                    // The failed field keeps whatever the builder already held, normally null, so
                    // one bad value for token is reported here and then shows up as a missing
                    // required field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception((Exception)jsonContractException, fieldName + " failed to parse when parsing SyeCdn so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks follow the loop so that every key gets read first, whatever order the
            // keys arrive in.
            JsonParsingUtils.checkNotNull(builder.frontendUrl, this, (String)"frontendUrl");
            JsonParsingUtils.checkNotNull(builder.cdnName, this, (String)"cdnName");
            JsonParsingUtils.checkNotNull(builder.urlSetId, this, (String)"urlSetId");
            JsonParsingUtils.checkNotNull(builder.token, this, (String)"token");
            JsonParsingUtils.checkNotNull(builder.channelId, this, (String)"channelId");
            return builder.build();
        }

        private SyeCdn parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must have placed the parser on the object's START_OBJECT token; the loop
            // then advances until JsonValidator.isInsideObject returns false.
            JsonValidator.checkEqual((JsonToken)JsonToken.START_OBJECT, (JsonToken)jsonParser.getCurrentToken(), (JsonParser)jsonParser);
            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject((JsonToken)jsonToken); jsonToken = jsonParser.nextToken()) {
                // Only field names start a step; each value is consumed in the same iteration, so
                // the next nextToken call lands on the following key or on the end of the object.
                if (jsonToken != JsonToken.FIELD_NAME) continue;
                String fieldName = jsonParser.getCurrentName();
                // Moves from the key to its value, so the VALUE_NULL test, the string parser and
                // skipChildren all start on the value token.
                jsonParser.nextToken();
                JsonToken valueToken = jsonParser.getCurrentToken();
                try {
                    String value;
                    switch (fieldName) {
                        case "frontendUrl": {
                            // Here null is detected by its VALUE_NULL token rather than by
                            // JsonNode.isNull, but the outcome matches the tree path: the builder
                            // field stays null.
                            value = valueToken == JsonToken.VALUE_NULL ? null : (String)this.nonEmptyStringParser.parse(jsonParser);
                            builder.frontendUrl = value;
                            break;
                        }
                        case "cdnName": {
                            value = valueToken == JsonToken.VALUE_NULL ? null : (String)this.nonEmptyStringParser.parse(jsonParser);
                            builder.cdnName = value;
                            break;
                        }
                        case "urlSetId": {
                            value = valueToken == JsonToken.VALUE_NULL ? null : (String)this.nonEmptyStringParser.parse(jsonParser);
                            builder.urlSetId = value;
                            break;
                        }
                        case "token": {
                            value = valueToken == JsonToken.VALUE_NULL ? null : (String)this.nonEmptyStringParser.parse(jsonParser);
                            builder.token = value;
                            break;
                        }
                        case "channelId": {
                            value = valueToken == JsonToken.VALUE_NULL ? null : (String)this.nonEmptyStringParser.parse(jsonParser);
                            builder.channelId = value;
                            break;
                        }
                        default: {
                            // Skips an unknown key's value; for an object or array this moves to
                            // its closing token so that nested keys are not read as this object's
                            // keys, and for a scalar it does nothing.
                            jsonParser.skipChildren();
                        }
                    }
                }
                catch (JsonContractException jsonContractException) {
                    // Reported the same way as on the tree path; parsing continues with the next
                    // key, and the checks below decide whether the object can still be built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception((Exception)jsonContractException, fieldName + " failed to parse when parsing SyeCdn so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.frontendUrl, this, (String)"frontendUrl");
            JsonParsingUtils.checkNotNull(builder.cdnName, this, (String)"cdnName");
            JsonParsingUtils.checkNotNull(builder.urlSetId, this, (String)"urlSetId");
            JsonParsingUtils.checkNotNull(builder.token, this, (String)"token");
            JsonParsingUtils.checkNotNull(builder.channelId, this, (String)"channelId");
            return builder.build();
        }
    }
}
