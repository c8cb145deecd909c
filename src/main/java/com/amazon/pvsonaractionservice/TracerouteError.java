/*
 * Holds one required error message and converts it to and from JSON. Parser builds an instance in
 * one of two ways: by streaming tokens from a JsonParser, or by walking an already-read JsonNode
 * tree. Both ways fill a mutable Builder, check the message, and hand the Builder to the private
 * constructor. Generator does the reverse and writes an object with a single message field.
 * equals, hashCode and toString all work over that one field, so two errors with the same text are
 * equal and hash alike.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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

public class TracerouteError {
    public final String message;

    /**
     * Rejects a null message with a NullPointerException that names the field, so every
     * constructed instance has a non-null message. Only the message reference is copied; the
     * Builder itself is not kept.
     */
    private TracerouteError(final Builder builder) {
        this.message = (String)Preconditions.checkNotNull(builder.message, "Unexpected null field: message");
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof TracerouteError)) {
            return false;
        } else {
            TracerouteError other = (TracerouteError)o;
            return Objects.equal(this.message, other.message);
        }
    }

    /**
     * Hashes the same single field that equals compares. This keeps equal instances on equal hash
     * codes when they are used as map keys or set members.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.message});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", this.message);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TracerouteError> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TracerouteError parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Each parse runs inside a named trace scope. endTrace sits in finally so the scope is
            // closed even when parsing throws.
            Object scopeObj = serviceTypesProxy.beginTrace("TracerouteError:Parse");

            try {
                return this.parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(scopeObj);
            }

        }

        @Override
        public TracerouteError parse(JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the same tracing as the streaming path, but under a separate name so that tree
            // parses can be told apart.
            Object scopeObj = serviceTypesProxy.beginTrace("TracerouteError:ParseTree");

            try {
                return this.parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(scopeObj);
            }

        }

        private TracerouteError parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            TracerouteError.Builder builder = new TracerouteError.Builder();
            // Precondition: the parser must already be on the object's START_OBJECT token. The
            // loop below advances from there one token at a time.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(true) {
                JsonToken token = parser.nextToken();
                // Leaving the object ends the loop. A message that was absent, JSON null, or
                // failed to parse leaves builder.message null. If this check lets a null through,
                // the constructor's own Preconditions check still throws.
                if(!JsonValidator.isInsideObject(token)) {
                    JsonParsingUtils.checkNotNull(builder.message, this, "message");
                    return new TracerouteError(builder);
                }

                if(token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the value so its token can be tested for null before any parser
                    // consumes it. After mStringParser reads a string, the next nextToken call
                    // lands on the following field or on the end of the object.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // The case label and the equals check together match only the exact name
                        // message. Any other name, including one whose hash happens to collide,
                        // falls through to default. If message appears twice, the later value
                        // overwrites the earlier one in the builder.
                        switch(fieldName.hashCode()) {
                            case 954925063:
                                if(fieldName.equals("message")) {
                                    String messageValue = null;
                                    if(valueToken != JsonToken.VALUE_NULL) {
                                        messageValue = this.mStringParser.parse(parser);
                                    }

                                    builder.message = messageValue;
                                    break;
                                }
                            default:
                                // For an unknown field holding an object or array, skipChildren
                                // jumps past it so its inner field names are not read as this
                                // object's fields. A scalar value is left as it is and passed over
                                // by the next nextToken.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A bad value is reported and the loop goes on with the next field, so one
                        // malformed field does not abort the whole object. The failed field simply
                        // stays unset.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteError so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private TracerouteError parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "TracerouteError");
            // Unlike the streaming path, nothing has to be skipped here, because the tree already
            // holds each whole value. Unknown names are just ignored by the empty default.
            Iterator i = rootNode.fieldNames();

                TracerouteError.Builder builder = new TracerouteError.Builder();
            while (i.hasNext()) {
                String fieldName = (String) i.next();
                JsonNode value = rootNode.get(fieldName);

                try {
                    switch (fieldName.hashCode()) {
                        case 954925063:
                            if (fieldName.equals("message")) {
                                String messageValue = null;
                                if (!value.isNull()) {
                                    messageValue = this.mStringParser.parse(value);
                                }

                                builder.message = messageValue;
                                break;
                            }
                        default:
                            // ignore unknown field
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing TracerouteError so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            return new TracerouteError(builder);
        }
    }

    public static class Generator implements JacksonJsonGenerator {
        public final SimpleGenerators.StringGenerator mStringGenerator;

        public Generator() {
            this.mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        /**
         * The Object argument is cast without a check, so anything other than a TracerouteError
         * fails with ClassCastException before any output is written.
         */
        public void generate(Object t, JsonGenerator generator) throws IOException {
            TracerouteError tracerouteError = (TracerouteError)t;
            generator.writeStartObject();
            generator.writeFieldName("message");
            this.mStringGenerator.generate(tracerouteError.message, generator);
            generator.writeEndObject();
        }
    }

    /**
     * Mutable holder that the parsers fill field by field. It does no validation of its own and
     * leaves the null check to the constructor.
     */
    public static class Builder {
        public String message;
    }
}
