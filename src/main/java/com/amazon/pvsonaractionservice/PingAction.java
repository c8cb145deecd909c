/*
 * Holds one ping instruction (a ttl, a timeout in milliseconds, an action type, an optional host
 * and an id) and reads it from JSON. Parser has two entry points, one over a JsonNode tree and one
 * over a streaming JsonParser. Each wraps its work in a trace and fills a public-field Builder one
 * field at a time. A field that throws JsonContractException is reported through the proxy and
 * skipped, and parsing continues. After the loop the required fields are checked, and
 * Builder.build calls the private constructor, which rejects a null actionType or id and wraps
 * host in Optional.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

/**
 * Immutable once built: every field is final and is set only by the private constructor from a
 * Builder.
 */
public class PingAction
{

    /**
     * Both parse paths share the three value parsers, which are created once per Parser instance.
     */
    public static class Parser
        extends JacksonJsonParserBase<PingAction>
    {
        private final EnumParser<pingHosts> mpingHostsParser = new EnumParser(pingHosts.class); 

        private final EnumParser<actionType> mactionTypeParser = new EnumParser(actionType.class); 

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE; 

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Walks the object's fields in the order the node yields them. Names not in the switch
         * fall to default and are ignored. A field that never appears keeps the builder's default,
         * so a missing ttl ends up as 0 and a missing host as null.
         */
        private PingAction parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is an object before a builder is made or any field is read.
            JsonParsingUtils.throwIfNotObject(node,"PingAction");
            final PingAction.Builder builder = new PingAction.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            String fieldName; 
            JsonNode fieldNode; 
            while (fieldNameIterator.hasNext()) {
                fieldName = fieldNameIterator.next();
                fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "ttl":
                        {
                            // An int field cannot hold null, so a JSON null becomes a contract
                            // error. The catch below reports it and the loop moves on, leaving ttl
                            // at 0; for {"ttl":null,"timeoutMs":500,...} the builder ends with ttl
                            // 0 and timeoutMs 500.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException(String.format("primitive field %s can\'t be null","ttl"));
                            }
                            builder.ttl = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        }
                        case "timeoutMs":
                        {
                            if (fieldNode.isNull()) {
                                throw new JsonContractException(String.format("primitive field %s can\'t be null","timeoutMs"));
                            }
                            builder.timeoutMs = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        }
                        case "actionType":
                        {
                            // Reference fields map JSON null to Java null. For actionType and id
                            // that null is met later by the required-field checks and by the
                            // constructor.
                            builder.actionType = fieldNode.isNull() ? null : mactionTypeParser.parse(fieldNode);
                            break;
                        }
                        case "host":
                        {
                            // Host may be null or absent, and the constructor turns either case
                            // into Optional.absent().
                            builder.host = fieldNode.isNull() ? null : mpingHostsParser.parse(fieldNode);
                            break;
                        }
                        case "id":
                        {
                            builder.id = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Only JsonContractException is caught, so a bad field is reported by name and
                    // skipped while an IOException still ends the parse. The skipped field keeps
                    // whatever value the builder already had.
                    final String msg = new StringBuilder().append(fieldName).append(" failed to parse when parsing PingAction so we may drop ").append("this from the response (if field was required). Will try to continue parsing.").toString();
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,msg);
                }
            }
            // The required checks run only after every field has been seen, because fields may
            // arrive in any order. Host is not checked because it is optional.
            JsonParsingUtils.checkNotNull(builder.ttl,this,"ttl");
            JsonParsingUtils.checkNotNull(builder.timeoutMs,this,"timeoutMs");
            JsonParsingUtils.checkNotNull(builder.actionType,this,"actionType");
            JsonParsingUtils.checkNotNull(builder.id,this,"id");
            return builder.build();
        }

        /**
         * Wraps the tree parse in a trace, and the finally ends that trace whether parsing returns
         * or throws.
         */
        @Override()
        public PingAction parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = proxy.beginTrace("PingAction:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(traceId);
            }
        }

        /**
         * Works like the tree entry point but under its own trace name, so the two paths can be
         * told apart.
         */
        @Override()
        public PingAction parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = proxy.beginTrace("PingAction:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(traceId);
            }
        }

        /**
         * The parser must already sit on the object's START_OBJECT token, and tokens are consumed
         * up to the end of that object. A repeated field name overwrites the earlier value,
         * because each case simply reassigns the builder field.
         */
        private PingAction parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PingAction.Builder builder = new PingAction.Builder();
            JsonToken jt = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT,jt,parser);
            while (JsonValidator.isInsideObject(jt = parser.nextToken())) {
                // Only field-name tokens start work here; value tokens are consumed inside the
                // switch.
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Moves from the name to its value, so each case sees the value token in jt and
                // the sub-parsers start on it.
                parser.nextToken();
                jt = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "ttl":
                        {
                            if (jt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(String.format("primitive field %s can\'t be null","ttl"));
                            }
                            builder.ttl = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        case "timeoutMs":
                        {
                            if (jt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(String.format("primitive field %s can\'t be null","timeoutMs"));
                            }
                            builder.timeoutMs = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        case "actionType":
                        {
                            builder.actionType = jt == JsonToken.VALUE_NULL ? null : mactionTypeParser.parse(parser);
                            break;
                        }
                        case "host":
                        {
                            builder.host = jt == JsonToken.VALUE_NULL ? null : mpingHostsParser.parse(parser);
                            break;
                        }
                        case "id":
                        {
                            builder.id = jt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // Unknown values are skipped whole. For an object or array,
                            // skipChildren moves past the matching end token; for a scalar it does
                            // nothing. Either way the next nextToken lands on the following field
                            // name and not inside the unknown value.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    final String msg = new StringBuilder().append(fieldName).append(" failed to parse when parsing PingAction so we may drop ").append("this from the response (if field was required). Will try to continue parsing.").toString();
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,msg);
                }
            }
            JsonParsingUtils.checkNotNull(builder.ttl,this,"ttl");
            JsonParsingUtils.checkNotNull(builder.timeoutMs,this,"timeoutMs");
            JsonParsingUtils.checkNotNull(builder.actionType,this,"actionType");
            JsonParsingUtils.checkNotNull(builder.id,this,"id");
            return builder.build();
        }

    }
    /**
     * A public, mutable staging area. Build can be called more than once, and each call copies the
     * current values into a new PingAction.
     */
    public static class Builder
    {
        public int ttl; 

        public int timeoutMs; 

        public actionType actionType; 

        public pingHosts host; 

        public String id; 

        public PingAction build() {
            return new PingAction(this);
        }

    }
    public final int ttl;

    public final int timeoutMs;

    public final actionType actionType;

    /**
     * Absent when the JSON had no host or an explicit null.
     */
    public final Optional<pingHosts> host;

    public final String id;

    /**
     * Only Builder.build reaches this constructor. The ints are copied as they are, while the
     * Guava checks throw NullPointerException naming the field, so a PingAction never holds a null
     * actionType or id.
     */
    private PingAction(final PingAction.Builder builder) {
        super();
        this.ttl = builder.ttl;
        this.timeoutMs = builder.timeoutMs;
        this.actionType = Preconditions.checkNotNull(builder.actionType,"Unexpected null field: %s","actionType");
        this.host = Optional.fromNullable(builder.host);
        this.id = Preconditions.checkNotNull(builder.id,"Unexpected null field: %s","id");
    }

    @Override()
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof PingAction)) return false;
        PingAction other = (PingAction)obj;
        // Compares all five fields; the ints are boxed for Objects.equal, and host compares as
        // Optional, so two absent hosts are equal.
        return ((((com.google.common.base.Objects.equal(ttl,other.ttl)) && (com.google.common.base.Objects.equal(timeoutMs,other.timeoutMs))) && (com.google.common.base.Objects.equal(actionType,other.actionType))) && (com.google.common.base.Objects.equal(host,other.host))) && (com.google.common.base.Objects.equal(id,other.id));
    }

    @Override()
    public int hashCode() {
        // Hashes the same five fields that equals compares, in a fixed order, so equal instances
        // hash alike.
        return java.util.Arrays.hashCode(new Object[]{ttl, timeoutMs, actionType, host, id});
    }

    @Override()
    public String toString() {
        // Host prints through Optional's toString, so an absent host shows as Optional.absent().
        MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("ttl",ttl);
        helper.add("timeoutMs",timeoutMs);
        helper.add("actionType",actionType);
        helper.add("host",host);
        helper.add("id",id);
        return helper.toString();
    }

}
