/*
 * Holds an action group as an immutable value whose id, execution type and action list may each be
 * absent, and turns JSON into it. Parser accepts either a parsed JsonNode tree or a streaming
 * JsonParser positioned on an object. Both routes fill a mutable Builder field by field. They
 * catch and report per-field contract failures so the rest of the object still parses, then finish
 * with Builder.build, which wraps each still-null field as Optional.absent. Each public parse call
 * is bracketed by a trace opened and closed on the shared ServiceTypesProxy singleton.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains executable actions.
 */
public class ActionGroup {

    /**
     * Absent when the JSON omitted the field, set it to null, or its value failed to parse.
     */
    public final Optional<String> id;
    public final Optional<executionType> executionType;
    public final Optional<ImmutableList<Action>> actions;

    /**
     * Only Builder.build calls this; Optional.fromNullable turns each null builder field into
     * absent, so the fields themselves are never null.
     */
    private ActionGroup(@Nonnull Builder builder) {
        this.id = Optional.fromNullable(builder.id);
        this.executionType = Optional.fromNullable(builder.executionType);
        this.actions = Optional.fromNullable(builder.actions);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ActionGroup)) {
            return false;
        }

        ActionGroup that = (ActionGroup) other;
        // Optional values compare by content, so an absent field equals only another absent field,
        // and two groups parsed from equivalent JSON compare equal.
        return Objects.equal(this.id, that.id)
            && Objects.equal(this.executionType, that.executionType)
            && Objects.equal(this.actions, that.actions);
    }
    
    @Override
    public int hashCode()
    {
         // Hashes the same three fields that equals compares, keeping equal objects at equal hash
         // codes.
         return Arrays.hashCode(new Object[] {
             id, 
             executionType, 
             actions, 
        });
    }

    @Override
    @Nonnull public String toString()
    {
         final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
         stringHelper.add("id", this.id);
         stringHelper.add("executionType", this.executionType);
         stringHelper.add("actions", this.actions);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<ActionGroup> {
        private final EnumParser<executionType> mexecutionTypeParser;
        private final ListParser<Action> mactionListParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Sub-parsers are built once per Parser and reused for every object; the list parser wraps
         * an Action.Parser that shares this ObjectMapper.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mexecutionTypeParser = new EnumParser<>(executionType.class);
            mactionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private ActionGroup parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ActionGroup");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while(fieldNames.hasNext()) {
               String fieldName = fieldNames.next();
               JsonNode childJsonNode = jsonNode.get(fieldName);
                try {
                    // Unknown field names fall to the default branch and are ignored, and a JSON
                    // null leaves the builder field null, which later becomes absent. Example:
                    // {"id":"g1","executionType":null} yields id Optional.of("g1") with
                    // executionType and actions absent.
                    switch (fieldName) {
                    case "id":
                        builder.id = childJsonNode.isNull() ? null : mStringParser.parse(childJsonNode);
                        break;
                    case "executionType":
                        builder.executionType = childJsonNode.isNull() ? null : mexecutionTypeParser.parse(childJsonNode);
                        break;
                    case "actions":
                        builder.actions = childJsonNode.isNull() ? null : mactionListParser.parse(childJsonNode);
                        break;
                        default: 
                            break;
                    }
                } catch (JsonContractException e) {
                    // Swallowing the exception keeps one bad field from failing the whole group;
                    // the builder field keeps whatever it held before, which is null unless an
                    // earlier occurrence of the same name set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public ActionGroup parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, so each beginTrace is
            // paired with one endTrace.
            Object traceInternal = proxy.beginTrace("ActionGroup:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceInternal);
            }
        }

        @Nonnull
        @Override
        public ActionGroup parse(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing pattern as the tree parse, under its own trace name.
            Object traceInternal = proxy.beginTrace("ActionGroup:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(traceInternal);
            }
        }

        @Nonnull
        private ActionGroup parseInternal(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; this step
            // checks that, and the next one advances past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
        
            p.nextToken();
            // Walks tokens while JsonValidator.isInsideObject accepts them; any token other than
            // FIELD_NAME is passed over.
            for (JsonToken t = p.getCurrentToken(); JsonValidator.isInsideObject(t); t = p.nextToken()) {
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
        
                String fieldName = p.getCurrentName();
        
                // Moves onto the field's value so that the VALUE_NULL test and each sub-parser see
                // the value token rather than the name.
                p.nextToken();
                t = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "id":
                        builder.id = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "executionType":
                        builder.executionType = t == JsonToken.VALUE_NULL ? null : mexecutionTypeParser.parse(p);
                        break;
                    case "actions":
                        // A repeated field name overwrites the earlier value, so the last
                        // occurrence wins.
                        builder.actions = t == JsonToken.VALUE_NULL ? null : mactionListParser.parse(p);
                        break;
                        default: 
                            // Unknown fields must still be consumed: skipChildren jumps over a
                            // nested object or array so the loop's next token is the following
                            // field name, and on a scalar value it does nothing.
                            p.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ActionGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }

    /**
     * Mutable, unchecked holder filled by the parsers; any field may be left null, and null
     * becomes absent in the built group.
     */
    public static class Builder {
        @Nullable public String id;
        @Nullable public com.amazon.pvsonaractionservice.executionType executionType;
        @Nullable public ImmutableList<Action> actions;

        @Nonnull
        public ActionGroup build() {
            return new ActionGroup(this);
        }
    }
}
