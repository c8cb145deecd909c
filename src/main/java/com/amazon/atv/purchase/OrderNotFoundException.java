/*
 * Reads a JSON object into a value with one optional message string, from either a Jackson tree or
 * a streaming JsonParser. Each path fills a Builder and passes it to the constructor, which wraps
 * the message in Optional, so a missing, null or unparsable message becomes absent. A
 * JsonContractException while reading the message is reported through ServiceTypesProxy, and
 * parsing then carries on. The class extends no other type, so it is a data holder and cannot be
 * thrown.
 */
package com.amazon.atv.purchase;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class OrderNotFoundException {
    public final Optional<String> message;

    public OrderNotFoundException(Builder builder) {
        // A null builder message, from an absent key, a JSON null or a failed parse, becomes
        // Optional.absent().
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OrderNotFoundException)) {
            return false;
        }
        // Equality depends only on the Optional message, so two instances that both lack a message
        // are equal.
        if (Objects.equal(this.message, ((OrderNotFoundException) obj).message)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", this.message);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<OrderNotFoundException> {
        /**
         * Shared string parser used by both paths to convert the message value.
         */
        private final SimpleParsers.StringParser mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private OrderNotFoundException parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "OrderNotFoundException");
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode treeJson = tree.get(fieldName);
                int i = -1;
                try {
                    // The hash test is a quick filter. equals confirms the name, because another
                    // string could share the hash. Any other key leaves i at -1 and is ignored.
                    if (fieldName.hashCode() == 954925063 && fieldName.equals("message")) {
                        i = 0;
                    }
                    switch (i) {
                        case 0:
                            // JSON null skips the parser and stores null, so {"message": null}
                            // yields an absent message without a reported failure.
                            builder.message = treeJson.isNull() ? null : this.mexceptionMessageParser.parse(treeJson);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    // Reports the failed field and goes on; builder.message keeps its earlier
                    // value, null unless the key appeared before.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing OrderNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new OrderNotFoundException(builder);
        }

        @Override
        public OrderNotFoundException parse(JsonNode tree) throws IOException, JsonContractException {
            OrderNotFoundException orderNotFoundException;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws, so begin and end
            // calls stay paired.
            Object beginTraceResult = proxy.beginTrace("OrderNotFoundException:ParseTree");
            try {
                orderNotFoundException = parseInternal(tree);
                return orderNotFoundException;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        @Override
        public OrderNotFoundException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            OrderNotFoundException orderNotFoundException;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTraceResult = proxy.beginTrace("OrderNotFoundException:Parse");
            try {
                orderNotFoundException = parseInternal(parser);
                return orderNotFoundException;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        private OrderNotFoundException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must be positioned on START_OBJECT when this is called; checkEqual checks
            // this before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // The loop ends at the first token that JsonValidator.isInsideObject rejects,
                // leaving the parser on it.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Steps from the field name onto its value, which the null test and the string
                    // parser then read.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    int i = -1;
                    try {
                        if (currentName.hashCode() == 954925063 && currentName.equals("message")) {
                            i = 0;
                        }
                        String value;
                        switch (i) {
                            case 0:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    value = null;
                                } else {
                                    value = this.mexceptionMessageParser.parse(parser);
                                }
                                builder.message = value;
                                break;
                            default:
                                // Consumes an unknown field's value; a nested object or array is
                                // skipped whole, so the stream stays aligned on the next field
                                // name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jsonContractException) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentName + " failed to parse when parsing OrderNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new OrderNotFoundException(builder);
        }
    }

    /**
     * Mutable carrier filled by the parser; a repeated key overwrites the earlier value.
     */
    public static class Builder {
        public String message;
    }
}
