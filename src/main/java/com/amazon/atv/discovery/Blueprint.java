/*
 * Turns a JSON object into an immutable Blueprint value holding a required string id and an
 * optional string-to-string properties map. The nested Parser reads either a streaming JsonParser
 * or an already built JsonNode tree, and both paths fill a mutable Builder that the Blueprint
 * constructor then checks and freezes. A field whose value breaks its contract is reported through
 * the ServiceTypesProxy singleton and skipped, so parsing continues. A missing or null id still
 * fails the whole object at the end.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value object whose equality and hash cover both fields, so two blueprints parsed from JSON with
 * the same id and the same properties (or both without properties) compare equal.
 */
public class Blueprint {
    /**
     * Absent when the JSON had no "properties" key or had it set to null, because the constructor
     * wraps the builder's possibly null map with Optional.fromNullable.
     */
    public final Optional<ImmutableMap<String, String>> properties;
    public final String id;

    /**
     * Rejects a builder whose id is still null with a NullPointerException carrying the field
     * name, so every constructed Blueprint has a non-null id.
     */
    public Blueprint(Builder builder) {
        properties = Optional.fromNullable(builder.properties);
        String str = builder.id;
        Preconditions.checkNotNull(str, "Unexpected null field: id");
        this.id = str;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Blueprint)) {
            return false;
        }
        Blueprint blueprint = (Blueprint) obj;
        // An absent Optional equals only another absent Optional, so a blueprint without
        // properties never equals one with an empty map.
        return Objects.equal(this.properties, blueprint.properties) && Objects.equal(this.id, blueprint.id);
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal objects at equal hash
        // codes.
        return Arrays.hashCode(new Object[]{this.properties, this.id});
    }

    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("properties", this.properties);
        stringHelper.add("id", this.id);
        return stringHelper.toString();
    }

    /**
     * Parser for one Blueprint object. It holds no per-call state, so the builder is created fresh
     * inside each parseInternal call.
     */
    public static class Parser extends JacksonJsonParserBase<Blueprint> {
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mStringMapParser = MapParser.newParser(stringParser, stringParser);
            this.mStringParser = stringParser;
        }

        /**
         * The parser must be positioned on the object's START_OBJECT token. The loop reads tokens
         * until it leaves the object, then checks id and builds the result.
         */
        private Blueprint parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // When the token is no longer inside the object (for example END_OBJECT), every
                // field has been consumed, so the required-field check and construction follow.
                if (JsonValidator.isInsideObject(nextToken)) {
                    if (nextToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Moves from the field name to its value so the sub-parsers, or
                        // skipChildren, start on the value token.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        // Sentinel meaning the name matched neither known field, so the value is
                        // skipped below.
                        char c = 65535;
                        try {
                            int hashCode = currentName.hashCode();
                            // Compares hash codes first and then confirms with equals, so a
                            // different name with a colliding hash still falls through to the skip
                            // branch.
                            if (hashCode != -926053069) {
                                if (hashCode == 3355 && currentName.equals("id")) {
                                    c = 1;
                                }
                            } else if (currentName.equals("properties")) {
                                c = 0;
                            }
                            if (c == 0) {
                                ImmutableMap<String, String> immutableMap = null;
                                // A JSON null leaves the map null, which the constructor turns
                                // into an absent Optional.
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    immutableMap = this.mStringMapParser.parse(jsonParser);
                                }
                                builder.properties = immutableMap;
                            } else if (c != 1) {
                                // Skips the whole value of an unknown field, including a nested
                                // object or array. For example, with "extra":{"a":[1]} the parser
                                // ends on that object's END_OBJECT, and the next nextToken call
                                // reads the following field.
                                jsonParser.skipChildren();
                            } else {
                                String str = null;
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    str = this.mStringParser.parse(jsonParser);
                                }
                                builder.id = str;
                            }
                        } catch (JsonContractException e) {
                            // Only this field is dropped. The error is reported with the field
                            // name and the loop goes on. If id was the field that failed, the null
                            // check after the loop still rejects the object.
                            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(currentName);
                            stringBuilder.append(" failed to parse when parsing Blueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                            proxy.exception(e, stringBuilder.toString());
                        }
                    }
                } else {
                    // Runs after all fields are read, so a null id, or one left unset because its
                    // value failed, is reported here before the constructor's own check.
                    JsonParsingUtils.checkNotNull(builder.id, this, "id");
                    return new Blueprint(builder);
                }
            }
        }

        public Blueprint parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends even when parsing throws.
            Object traceEvent = proxy.beginTrace("Blueprint:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceEvent);
            }
        }

        public Blueprint parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceEvent = proxy.beginTrace("Blueprint:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceEvent);
            }
        }

        private Blueprint parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree path: rejects a node that is not a JSON object before iterating its field
            // names.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Blueprint");
            Builder builder = new Builder();
            Iterator fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String str = (String) fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(str);
                // Same field selection as the streaming path. Here an unknown name simply
                // continues the loop, because tree nodes need no skipping.
                char c = 65535;
                try {
                    int hashCode = str.hashCode();
                    if (hashCode != -926053069) {
                        if (hashCode == 3355 && str.equals("id")) {
                            c = 1;
                        }
                    } else if (str.equals("properties")) {
                        c = 0;
                    }
                    if (c == 0) {
                        ImmutableMap<String, String> immutableMap = null;
                        // Checks isNull instead of the VALUE_NULL token, because the value is
                        // already a node.
                        if (!jsonNode2.isNull()) {
                            immutableMap = this.mStringMapParser.parse(jsonNode2);
                        }
                        builder.properties = immutableMap;
                    } else if (c != 1) {
                        continue;
                    } else {
                        String str2 = null;
                        if (!jsonNode2.isNull()) {
                            str2 = this.mStringParser.parse(jsonNode2);
                        }
                        builder.id = str2;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(str);
                    stringBuilder.append(" failed to parse when parsing Blueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                    proxy.exception(e, stringBuilder.toString());
                }
            }
            // The same final requirement as the streaming path: a blueprint without a usable id is
            // not built.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new Blueprint(builder);
        }
    }

    /**
     * Mutable holder filled field by field during parsing. Either field may stay null until the
     * constructor validates it.
     */
    public static class Builder {
        public ImmutableMap<String, String> properties;
        public String id;
    }
}
