/*
 * Represents a denied URL-vending response as an exception type whose state lives entirely in
 * UrlVendingBaseException, and reads that state from JSON. The nested Parser fills a Builder from
 * either a streaming JsonParser or a JsonNode tree. The Builder gets its message and debInfo
 * fields from the base builder. The parser then hands the builder to the constructor, which passes
 * it to the base class. Each parse runs between a beginTrace and endTrace pair on the shared
 * ServiceTypesProxy singleton, and a field that breaks its contract is logged and skipped instead
 * of aborting the whole object.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class UrlVendingDeniedException extends UrlVendingBaseException {
    /**
     * The second parameter is never read, and the parsers pass null; every field is taken from the
     * builder by the base constructor.
     */
    public UrlVendingDeniedException(Builder builder, Void unused) {
        super(builder);
    }

    /**
     * Equality is handed to the base class only once the other object is known to be this type, so
     * from this side a plain base-class instance with the same fields is never equal.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof UrlVendingDeniedException)) {
            return false;
        }
        UrlVendingDeniedException other = (UrlVendingDeniedException) o;
        return super.equals(o);
    }

    public int hashCode() {
        // Wraps the base hash in a one-element array, so the result is 31 + super.hashCode():
        // Arrays.hashCode starts at 1, multiplies by 31 and adds the Integer's hash, which is the
        // value itself.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode())});
    }

    public String toString() {
        // No fields are added to the helper, so the output is only the simple class name followed
        // by empty braces.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Declares no fields of its own; the message and debInfo fields that the parsers write come
     * from UrlVendingBaseException.Builder.
     */
    public static class Builder extends UrlVendingBaseException.Builder {
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingDeniedException> {
        /**
         * debInfo is read as an object with string keys whose values are arrays of DebStep, each
         * element parsed by a DebStep.Parser sharing this parser's ObjectMapper.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mDebInfoMapParser = MapParser.newParser(this.mStringParser, ListParser.newParser(new DebStep.Parser(objectMapper)));
        }

        /**
         * Precondition: jp must already sit on this object's START_OBJECT token, or checkEqual
         * rejects it. Example: {"message":"m","extra":{"a":1},"debInfo":null} sets message to "m",
         * skips extra whole and leaves debInfo null.
         */
        public UrlVendingDeniedException parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy;
            StringBuilder sb;
            // The trace is opened before the try and closed in finally, so it ends on every exit,
            // including exceptions from checkEqual or the underlying parser.
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingDeniedException:Parse");
            try {
                Builder mutable = new Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        // Captured while the parser is still on the key, so this is the enclosing
                        // object's context; the recovery loop below advances until it is back in
                        // it.
                        JsonStreamContext fieldContext = jp.getParsingContext();
                        jp.nextToken();
                        JsonToken jtoken = jp.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "message":
                                    // An explicit JSON null leaves the field null, the same as a
                                    // missing key; a repeated key overwrites the earlier value.
                                    mutable.message = jtoken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                    break;
                                case "debInfo":
                                    mutable.debInfo = jtoken == JsonToken.VALUE_NULL ? null : this.mDebInfoMapParser.parse(jp);
                                    break;
                                default:
                                    // Unknown keys are dropped: skipChildren moves past a nested
                                    // object or array and leaves a scalar in place, so the next
                                    // nextToken reads the following key.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            sb = new StringBuilder();
                            sb.append(fieldName);
                            sb.append(" failed to parse when parsing UrlVendingDeniedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                            // Only JsonContractException is caught; IOException and
                            // JsonParseException still end the whole parse. The failed field keeps
                            // whatever it held before, which is null unless an earlier duplicate
                            // key set it.
                            proxy.exception(e, sb.toString());
                            // Moves past whatever remains of the failed value so the loop resumes
                            // in this object.
                            while (jp.getParsingContext() != fieldContext && jp.nextToken() != null) {
                            }
                        }
                    }
                }
                UrlVendingDeniedException immutable = new UrlVendingDeniedException(mutable, null);
                return immutable;
            } finally {
                proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                proxy.endTrace(traceToken);
            }
        }

        public UrlVendingDeniedException parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy;
            StringBuilder sb;
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingDeniedException:ParseTree");
            try {
                // Rejects a node that is not a JSON object before any field is read.
                JsonParsingUtils.throwIfNotObject(node, "UrlVendingDeniedException");
                Builder mutable = new Builder();
                Iterator<String> it = node.fieldNames();
                while (it.hasNext()) {
                    String fieldName = it.next();
                    // A JSON null arrives as a null node rather than a Java null, which is what
                    // isNull below detects.
                    JsonNode fieldNode = node.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "message":
                                mutable.message = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                                break;
                            case "debInfo":
                                mutable.debInfo = fieldNode.isNull() ? null : this.mDebInfoMapParser.parse(fieldNode);
                                break;
                            default:
                                break;
                        }
                    } catch (JsonContractException je) {
                        proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        sb = new StringBuilder();
                        sb.append(fieldName);
                        sb.append(" failed to parse when parsing UrlVendingDeniedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // The failed field is logged and left unset; with a tree there is no token
                        // position to restore, so the loop simply moves to the next key.
                        proxy.exception(je, sb.toString());
                    }
                }
                UrlVendingDeniedException immutable = new UrlVendingDeniedException(mutable, null);
                return immutable;
            } finally {
                proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                proxy.endTrace(traceToken);
            }
        }
    }
}
