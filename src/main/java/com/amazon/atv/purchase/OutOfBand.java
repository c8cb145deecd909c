/*
 * Reads a JSON object into an immutable OutOfBand value holding an optional message and an
 * optional title, each a nested LocalizedMessage. The two Parser paths, over a Jackson tree or a
 * streaming JsonParser, hand each non-null field value to one LocalizedMessage.Parser and store
 * the result in a Builder, which the constructor wraps in Optionals. A JsonContractException from
 * either nested parse is reported through ServiceTypesProxy and leaves only that field absent, so
 * the other can still be read. equals, hashCode and toString cover both fields together.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class OutOfBand {
    public final Optional<LocalizedMessage> message;
    public final Optional<LocalizedMessage> title;

    /**
     * Each builder field that stayed null becomes Optional.absent(); the nested LocalizedMessage
     * objects are stored as they are.
     */
    public OutOfBand(Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OutOfBand)) {
            return false;
        }
        OutOfBand other = (OutOfBand) obj;
        // Both Optionals must match by content; equality of the nested values is left to
        // LocalizedMessage.equals.
        if (Objects.equal(this.message, other.message) && Objects.equal(this.title, other.title)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[]{this.message, this.title});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", this.message);
        helper.add("title", this.title);
        return helper.toString();
    }

    public static class Builder {
        public LocalizedMessage message;
        public LocalizedMessage title;
    }

    public static class Parser extends JacksonJsonParserBase<OutOfBand> {
        private final LocalizedMessage.Parser mLocalizedMessageParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // One nested parser, built with the same ObjectMapper, serves both message and title,
            // because both fields have the LocalizedMessage type.
            this.mLocalizedMessageParser = new LocalizedMessage.Parser(objectMapper);
        }

        private OutOfBand parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "OutOfBand");
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // Each key's value is fetched from the tree, and only message and title are acted
                // on; all other keys are ignored.
                JsonNode treeJson = tree.get(fieldName);
                int i = -1;
                try {
                    // The hash case narrows the name and equals confirms it. The index numbers
                    // follow the field order of the class, message as 0 and title as 1, not the
                    // order of the cases.
                    switch (fieldName.hashCode()) {
                        case 110371416:
                            if (fieldName.equals("title")) {
                                i = 1;
                            }
                            break;
                        case 954925063:
                            if (fieldName.equals("message")) {
                                i = 0;
                            }
                            break;
                    }
                    LocalizedMessage localizedMessage;
                    switch (i) {
                        case 0:
                            // JSON null stores null without calling the nested parser, so
                            // {"message": null, "title": {...}} gives an absent message and a
                            // parsed title.
                            if (treeJson.isNull()) {
                                localizedMessage = null;
                            } else {
                                localizedMessage = this.mLocalizedMessageParser.parse(treeJson);
                            }
                            builder.message = localizedMessage;
                            break;
                        case 1:
                            if (treeJson.isNull()) {
                                localizedMessage = null;
                            } else {
                                localizedMessage = this.mLocalizedMessageParser.parse(treeJson);
                            }
                            builder.title = localizedMessage;
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    // A nested failure loses only this field. For example, a bad message value is
                    // reported here while title, read under another key, can still be set.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing OutOfBand so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new OutOfBand(builder);
        }

        @Override
        public OutOfBand parse(JsonNode tree) throws IOException, JsonContractException {
            OutOfBand outOfBand;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace ends in the finally block, so it is closed on both normal return and
            // exception.
            Object beginTraceResult = proxy.beginTrace("OutOfBand:ParseTree");
            try {
                outOfBand = parseInternal(tree);
                return outOfBand;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        @Override
        public OutOfBand parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            OutOfBand outOfBand;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTraceResult = proxy.beginTrace("OutOfBand:Parse");
            try {
                outOfBand = parseInternal(parser);
                return outOfBand;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        private OutOfBand parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already be on START_OBJECT. The nested parser is called in the same
            // way, with the parser on the value's first token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // The loop ends at the first token JsonValidator.isInsideObject rejects, and the
                // parser is left on that token.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves onto the value token, which is then tested for VALUE_NULL or handed to
                    // the nested parser.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    int i = -1;
                    try {
                        switch (currentName.hashCode()) {
                            case 110371416:
                                if (currentName.equals("title")) {
                                    i = 1;
                                }
                                break;
                            case 954925063:
                                if (currentName.equals("message")) {
                                    i = 0;
                                }
                                break;
                        }
                        LocalizedMessage localizedMessage;
                        switch (i) {
                            case 0:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    localizedMessage = null;
                                } else {
                                    // The nested parser reads the whole LocalizedMessage value
                                    // from the stream, so when it returns, the next nextToken
                                    // continues with this object's remaining fields.
                                    localizedMessage = this.mLocalizedMessageParser.parse(parser);
                                }
                                builder.message = localizedMessage;
                                break;
                            case 1:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    localizedMessage = null;
                                } else {
                                    localizedMessage = this.mLocalizedMessageParser.parse(parser);
                                }
                                builder.title = localizedMessage;
                                break;
                            default:
                                // Unknown keys have their values consumed, whole subtrees
                                // included, so the token stream stays aligned with the field
                                // names.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jsonContractException) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentName + " failed to parse when parsing OutOfBand so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new OutOfBand(builder);
        }
    }
}
