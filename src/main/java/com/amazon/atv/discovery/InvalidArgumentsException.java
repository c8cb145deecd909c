/*
 * Holds the details of a rejected operation input (an optional error code, optional debug
 * attributes grouped by DebugType, and an optional message) and reads them from JSON. The nested
 * Parser accepts either a Jackson tree or a streaming JsonParser. Both public parse methods open a
 * trace on the ServiceTypesProxy singleton, delegate to a matching parseInternal that fills a
 * Builder, and close the trace in a finally block. The constructor turns the Builder's null fields
 * into absent Optionals, so a field that is missing, is JSON null or fails to parse ends up as
 * Optional.absent().
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This is a type that represents the exception when some input to an operation
 * is invalid.
 */
public class InvalidArgumentsException {
    
    /**
     * Error code referring to what argument is invalid.
     */
    public final Optional<String> errorCode;
    
    /**
     * Extra debugging metadata about why the arguments are invalid.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    
    /**
     * Message containing additional details about the failure.
     */
    public final Optional<String> message;
    
    /**
     * Wraps each builder field with Optional.fromNullable, so null becomes absent rather than
     * failing. Only the builder's references are read here, so reassigning a builder field
     * afterwards does not change this instance.
     */
    public InvalidArgumentsException(Builder builder) {
        errorCode = Optional.fromNullable(builder.errorCode);
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
        message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when each pair of Optionals is either both absent or holds equal
        // values, e.g. both have errorCode absent and the same message text.
        if (obj==this) return true;
        if (!(obj instanceof InvalidArgumentsException)) return false;
        return true
            && Objects.equal(this.errorCode, ((InvalidArgumentsException)obj).errorCode)
            && Objects.equal(this.debugAttributes, ((InvalidArgumentsException)obj).debugAttributes)
            && Objects.equal(this.message, ((InvalidArgumentsException)obj).message);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{errorCode, debugAttributes, message});
    }
    
    @Override
    public String toString() {
        // Each Optional prints in Guava's own form, so an absent message shows as
        // Optional.absent() rather than null.
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("errorCode", this.errorCode);
        builder.add("debugAttributes", this.debugAttributes);
        builder.add("message", this.message);
        return builder.toString();
    }
    
    /**
     * Mutable, unvalidated holder that the parser fills field by field; any field may be left
     * null.
     */
    public static class Builder {
        public String errorCode;
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
        public String message;
    }
    
    /**
     * Parser implementation for InvalidArgumentsException.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidArgumentsException> {
        /**
         * Both parsers are built once per Parser and reused across parse calls; the string parser
         * is a shared singleton instance.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<DebugType,ImmutableList<DebugAttribute>> mDebugAttributesParser;
        
        /**
         * Constructs a new parser for InvalidArgumentsException.
         */
        public Parser (ObjectMapper mapper) {
            super(mapper);
            // Map keys are read as DebugType constants through EnumParser, and each value as a
            // list of DebugAttribute read by a parser that shares this mapper.
            this.mDebugAttributesParser = MapParser.newParser(
                    new EnumParser<>(DebugType.class),
                    ListParser.newParser(new DebugAttribute.Parser(mapper)));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Parse an instance of InvalidArgumentsException from the provided tree.
         */
        @Override
        public InvalidArgumentsException parse(final JsonNode tree) 
                throws IOException, JsonContractException {
            // The trace is closed in finally, so it ends even when parsing throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("InvalidArgumentsException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        private InvalidArgumentsException parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // Rejects a tree that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "InvalidArgumentsException");
            InvalidArgumentsException.Builder builder = new InvalidArgumentsException.Builder();
            // Each property is handled on its own; names not matched by the switch fall to the
            // default branch and are ignored.
            Iterator<String> nodeIter = tree.fieldNames();
            while (nodeIter.hasNext()) {
                final String propertyName = nodeIter.next();
                final JsonNode subTree = tree.get(propertyName);
                try {
            
            switch(propertyName) {
              case "errorCode":
                  // A JSON null leaves the field null, which the constructor turns into an absent
                  // Optional.
                  builder.errorCode = subTree.isNull() ? null : mStringParser.parse(subTree);
                  break;
              case "debugAttributes":
                  builder.debugAttributes = subTree.isNull() ? null : mDebugAttributesParser.parse(subTree);
                  break;
              case "message":
                  builder.message = subTree.isNull() ? null : mStringParser.parse(subTree);
                  break;
              default:
                  // Ignore unexpected properties.
              }
            } catch (JsonContractException e) {
                // A JsonContractException on one property is reported to the proxy and swallowed,
                // so that property stays null and the loop moves on to the next one; an
                // IOException is not caught and aborts the whole parse.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, propertyName + " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
            }
            return new InvalidArgumentsException(builder);
        }
        
        /**
         * Parse an instance of InvalidArgumentsException from JSON.
         * The parser must be positioned on a Json Object
         */
        @Override
        public InvalidArgumentsException parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("InvalidArgumentsException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        private InvalidArgumentsException parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
                InvalidArgumentsException.Builder builder = new InvalidArgumentsException.Builder();
                // The caller must leave jp on the object's START_OBJECT token; the loop then
                // advances token by token until the object closes.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        // Moves from the field name to its value, so token shows whether the value
                        // is JSON null before any sub-parser runs.
                        jp.nextToken();
                        final JsonToken token = jp.getCurrentToken();
                        try {
                            // If a field name repeats in the stream, the later value overwrites
                            // the earlier one in the builder.
                            switch(fieldName) {
                                case "errorCode":
                                    builder.errorCode = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                              break;
                          case "debugAttributes":
                              builder.debugAttributes = token == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(jp);
                              break;
                          case "message":
                              builder.message = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                              break;
                          default:
                              // For an unknown field holding an object or array, skipChildren
                              // jumps to its closing token, so the next nextToken reaches the
                              // following field name; a scalar value needs no skipping.
                              jp.skipChildren();
                              break;
                            }
                        } catch (JsonContractException e) {
                            // Same recovery as the tree path: the failed field is reported and
                            // left unset, and the loop continues with the remaining fields.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                return new InvalidArgumentsException(builder);
        }
    }
}
