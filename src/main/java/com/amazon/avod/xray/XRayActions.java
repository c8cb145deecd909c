/*
 * Holds the root of an action response, made of an immutable list of XRayBaseAction entries and a
 * long sourceTime. The nested Parser builds it either from a streaming Jackson parser or from a
 * JsonNode tree. In both paths a mutable Builder is filled one field at a time, and a per-field
 * JsonContractException is reported and skipped. Required fields are then checked before the
 * private constructor copies the builder. List elements go through a ListParser that wraps
 * XRayBaseAction.Parser and is built once per Parser with the same ObjectMapper.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <pre>
 * {@code
 * Represents the root object of an action response</p>
 * 
 * Contained attributes:
 * <ul>
 * <li>actionList REQUIRED - set of actions to be triggered at sourceTime</li>
 * <li>sourceTime REQUIRED - time of database that response is based on</li>
 * </ul>
 * </p>}
 * </pre>
 */
@SuppressWarnings({"unused", "PMD.ImmutableField", "PMD.AccessorClassGeneration", "PMD.ClassNamingConventions"})
public class XRayActions {
    /** set of actions to be triggered at sourceTime
     */
    public final ImmutableList<XRayBaseAction> actionList;
    /** time of database that response is based on
     */
    public final long sourceTime;
    
    // Guava's checkNotNull throws NullPointerException if actionList is still null; sourceTime is
    // a primitive and is copied as is, which is 0 if it was never set.
    private XRayActions(final XRayActions.Builder builder) {
        actionList = Preconditions.checkNotNull(builder.actionList, "Unexpected null field: actionList");
        sourceTime = builder.sourceTime;
    }

    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof XRayActions)) {
            return false;
        }
        final XRayActions other = (XRayActions) obj;
        // Compares both fields; sourceTime is boxed to Long for Objects.equal, and ImmutableList
        // equality compares elements in order.
        return Objects.equal(actionList, other.actionList) && Objects.equal(sourceTime, other.sourceTime);
    }
    
    // Hashes the same two fields that equals compares, with sourceTime boxed into the array, so
    // equal objects hash alike.
    public int hashCode() {
        return Arrays.hashCode(
             new Object[] { actionList, sourceTime }
        );
    }
    
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("actionList", actionList );
        toStringHelper.add("sourceTime", sourceTime );
        return toStringHelper.toString();
    }

    // Staging fields start as null and 0; only the nested Parser turns a Builder into an
    // XRayActions.
    public static class Builder { 
        public ImmutableList<XRayBaseAction> actionList;
        public long sourceTime;
    
        /**
         * Creates a new builder for {@link com.amazon.avod.xray.XRayActions XRayActions}.
         */
        public Builder () {
        }
    }
    
/**
 * <p>Parser for {@link com.amazon.avod.xray.XRayActions XRayActions}.
 * <p/>
 * Defines a parser for {@link com.amazon.avod.xray.XRayActions XRayActions}.
 */
    
    public static class Parser extends JacksonJsonParserBase<XRayActions> {
        private final ListParser<XRayBaseAction> mActionListParser;

        
        public Parser(final ObjectMapper objectMapper) { 
            super(objectMapper); 
            // The list parser is built once here and reused by every parse call on this Parser,
            // sharing the same ObjectMapper.
            mActionListParser = ListParser.newParser(new XRayBaseAction.Parser(objectMapper));
        }
        
        private XRayActions parseInternal(final JsonNode rootNode) 
                throws IOException, JsonContractException {
            // The tree path accepts only an object node, so a non-object root is rejected before
            // any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "XRayActions");
            final Builder builder = new Builder();
            final Iterator<String> iterator = rootNode.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode field = rootNode.get(fieldName);
                try {
                    switch (fieldName) { 
                        case "actionList":
                            // A JSON null skips the list parser and leaves actionList null, which
                            // the required check after the loop rejects.
                            builder.actionList = field.isNull() ? null
                                : mActionListParser.parse(field);
                            break;
                        case "sourceTime":
                            // A long field cannot hold null, so a JSON null becomes a contract
                            // error here; the catch below reports it and builder.sourceTime stays
                            // 0, as with {"actionList":[],"sourceTime":null}.
                            if (field.isNull()) {
                                throw new JsonContractException("primitive field sourceTime can't be null");
                            }
                            builder.sourceTime = SimpleParsers.parsePrimitiveLong(field);
                            break;
                        default: 
                            break;
                    } 
                } catch (JsonContractException e) { 
                    // Reports the failing field by name and goes on with the remaining keys, so
                    // one bad field does not stop the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing XRayActions"
                        + " so we may drop this from the response (if field was required). Will try to" 
                        + " continue parsing.");
                } 
            }
            
            // Required checks run after the loop because each field may appear in any order or be
            // missing.
            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");
            
            return new XRayActions(builder);
        }
        
        @Override
        public XRayActions parse(final JsonParser parser) throws IOException, 
                JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("XRayActions:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // The finally block ends the trace even when parseInternal throws, so each begun
                // trace is closed.
                proxy.endTrace(traceContext);
            }
        }


        private XRayActions parseInternal(final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have the parser on this object's START_OBJECT token; reading
            // starts with the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name to its value token, which the value parsers below
                // start from.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try { 
                    switch (fieldName) { 
                        case "actionList":
                            builder.actionList = (valueToken == JsonToken.VALUE_NULL ? null
                                : mActionListParser.parse(parser));
                            break;
                        case "sourceTime":
                            // The streaming path checks for the null token before parsing,
                            // matching the tree path, so a null sourceTime is reported and the
                            // field stays 0.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field sourceTime can't be null");
                            }
                            builder.sourceTime = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default: 
                            // Skips a whole nested object or array under an unknown key, so keys
                            // inside it are not read as this object's own actionList or
                            // sourceTime.
                            parser.skipChildren(); 
                            break;
                    } 
                } catch (JsonContractException e) { 
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing XRayActions"
                        + " so we may drop this from the response (if field was required). Will try to" 
                        + " continue parsing.");
                } 
            }
            
            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");
            
            return new XRayActions(builder);
        }
        
        
        @Override
        public XRayActions parse(final JsonNode rootNode) throws IOException, 
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "ParseTree" label separates tree-path traces from the streaming "Parse" label.
            final Object traceContext = proxy.beginTrace("XRayActions:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceContext);
            }
        }
    }
}
