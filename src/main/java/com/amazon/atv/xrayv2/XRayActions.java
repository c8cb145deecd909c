/*
 * Holds a list of X-Ray actions together with a long sourceTime, and parses it from JSON through
 * either a streaming JsonParser or a JsonNode tree. Both routes fill a mutable Builder and report
 * contract failures for single fields to the ServiceTypesProxy singleton while they keep going.
 * They then hand the builder to the private constructor. Each public parse call wraps its work in
 * a telemetry trace that is closed in a finally block. List elements are parsed by an
 * XRayBaseAction parser held by the Parser.
 */
package com.amazon.atv.xrayv2;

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
 * <p>
 * The data type organizing the list of one or more XRayActions.
 * </p>
 *
 * This class is immutable and thread-safe.
 */
public class XRayActions {

    /**
     * Stays 0 when the JSON omits sourceTime, gives it as null, or it fails to parse, since the
     * builder's long is never assigned in those cases.
     */
    public final long sourceTime;

    
    public final ImmutableList<XRayBaseAction> actionList;

    /**
     * The constructor is private, so within this code only the nested Parser creates instances; a
     * null actionList fails with a NullPointerException from Guava's Preconditions.
     */
    private XRayActions(final Builder builder) {
        this.sourceTime = builder.sourceTime;
        this.actionList = Preconditions.checkNotNull(builder.actionList,
                "Unexpected null field: actionList");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof XRayActions)) {
            return false;
        }
        final XRayActions otherCast = (XRayActions) other;
        // sourceTime is boxed for Objects.equal; list equality follows ImmutableList, so both
        // element order and element equality count.
        return  Objects.equal(this.sourceTime, otherCast.sourceTime)
                && Objects.equal(this.actionList, otherCast.actionList) 
        ;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.sourceTime, this.actionList});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sourceTime", sourceTime);
        helper.add("actionList", actionList);
        return helper.toString();
    }

    
    public static class Builder {
        
        public long sourceTime;
        public ImmutableList<XRayBaseAction> actionList;
    }

    
    public static class Parser extends JacksonJsonParserBase<XRayActions> {
        

        /**
         * Created once in the constructor and reused across parses; ListParser applies the
         * XRayBaseAction parser to each element.
         */
        private final ListParser<XRayBaseAction> mXrayActionListParser;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mXrayActionListParser = ListParser.newParser(new XRayBaseAction.Parser(mapper));
        }

        
        @Override
        public XRayActions parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy telemetryProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object telemetryContext = telemetryProxy.beginTrace("XRayActions:Parse");
            try {
                return parseInternal(jp);
            } finally {
                telemetryProxy.endTrace(telemetryContext);
            }
        }
        private XRayActions parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new XRayActions.Builder();

            // Requires the parser to be positioned on START_OBJECT already; the loop then advances
            // token by token until the object closes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Advancing here puts the parser on the value's first token, which is what the
                // null checks and the nested parsers read from.
                final JsonToken firstTokenInValue = jp.nextToken();
                try {
                    switch(fieldName) {
                    case "sourceTime":
                        if (firstTokenInValue == JsonToken.VALUE_NULL) {
                            // Thrown into the catch below, so a null sourceTime is logged and left
                            // at 0 instead of failing the whole object; for example
                            // {"sourceTime":null,"actionList":[...]} still yields an XRayActions
                            // with sourceTime 0.
                            throw new JsonContractException("primitive field sourceTime can't be null");
                        }
                        builder.sourceTime = SimpleParsers.parsePrimitiveLong(jp);
                        break;
                    case "actionList":
                        builder.actionList =
                                firstTokenInValue != JsonToken.VALUE_NULL ? mXrayActionListParser.parse(jp) : null;
                        break;
                    default: {
                        // skipChildren consumes the nested object or array of an unrecognised
                        // field so that the loop resumes at the next field name.
                        jp.skipChildren(); }
                    }
                } catch (JsonContractException e) {
                // Only JsonContractException is caught; IOException and JsonParseException leave
                // the method and reach the caller.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayActions so we may drop this from the response (if field was required). Will try to continue parsing.");}
            }

            // These checks come after every field is read, so an actionList that was absent, null
            // or rejected is still null at this point.
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");
            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            return new XRayActions(builder);
        }
        
        @Override
        public XRayActions parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy telemetryProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object telemetryContext = telemetryProxy.beginTrace("XRayActions:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                telemetryProxy.endTrace(telemetryContext);
            }
        }
        
        private XRayActions parseInternal(final JsonNode node) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "XRayActions");
            final Builder builder = new XRayActions.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode child = node.get(fieldName);
                try {
                    // No default branch is needed here because the tree is already built; unknown
                    // field names simply match no case.
                    switch(fieldName) {
                    case "sourceTime":
                        if (child.isNull()) {
                            throw new JsonContractException("primitive field sourceTime can't be null");
                        }
                        builder.sourceTime = SimpleParsers.parsePrimitiveLong(child);
                        break;
                    case "actionList":
                        builder.actionList =
                                !child.isNull() ? mXrayActionListParser.parse(child) : null;
                        break;
                    }
                } catch (JsonContractException e) {
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayActions so we may drop this from the response (if field was required). Will try to continue parsing.");}
            }

            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");
            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            return new XRayActions(builder);
        }
    }
}
