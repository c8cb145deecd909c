/*
 * Reads a JSON object into an immutable Metadata value holding an optional title and an optional
 * session id, either from a Jackson tree or by streaming tokens from a JsonParser. Both Parser
 * paths fill the same mutable Builder one field at a time and then pass it to the constructor,
 * which wraps each string in Optional, so a missing, null or unparsable field ends up absent. A
 * field that fails with JsonContractException is reported through ServiceTypesProxy and skipped,
 * so one bad field does not discard the others.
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

public class Metadata {
    public final Optional<String> title;
    public final Optional<String> sessionId;

    /**
     * Builder fields left null, whether the key was absent, explicitly null or failed to parse,
     * become Optional.absent() here.
     */
    public Metadata(Builder builder) {
        this.title = Optional.fromNullable(builder.title);
        this.sessionId = Optional.fromNullable(builder.sessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Metadata)) {
            return false;
        }
        Metadata other = (Metadata) obj;
        // Optional compares by content, so {"title":"A"} and {"title":"A","sessionId":null} give
        // equal objects because both session ids are absent.
        if (Objects.equal(this.title, other.title) && Objects.equal(this.sessionId, other.sessionId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.title, this.sessionId});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("title", this.title);
        helper.add("sessionId", this.sessionId);
        return helper.toString();
    }

    /**
     * Mutable holder the parser writes into. Fields start null, and a later write for the same key
     * replaces the earlier value.
     */
    public static class Builder {
        public String sessionId;
        public String title;
    }

    public static class Parser extends JacksonJsonParserBase<Metadata> {
        private final SimpleParsers.StringParser mtitleParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Both field parsers refer to the same shared StringParser instance, so title and
         * sessionId are converted the same way.
         */
        private final SimpleParsers.StringParser msessionIDParser = mtitleParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private Metadata parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "Metadata");
            Builder builder = new Builder();
            // Walks every key of the object. Keys other than title and sessionId match no case,
            // and their values are ignored.
            Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode treeJson = tree.get(fieldName);
                int i = -1;
                try {
                    // The hashCode switch only narrows the candidates. The equals check confirms
                    // the name, because distinct strings can share a hash. An unmatched name
                    // leaves i at -1, so the second switch does nothing.
                    switch (fieldName.hashCode()) {
                        case 110371416:
                            if (fieldName.equals("title")) {
                                i = 0;
                            }
                            break;
                        case 607796817:
                            if (fieldName.equals("sessionId")) {
                                i = 1;
                            }
                            break;
                    }
                    String value;
                    switch (i) {
                        case 0:
                            // A JSON null is stored as null without calling the string parser, so
                            // {"title": null} gives an absent title rather than an error.
                            if (treeJson.isNull()) {
                                value = null;
                            } else {
                                value = this.mtitleParser.parse(treeJson);
                            }
                            builder.title = value;
                            break;
                        case 1:
                            if (treeJson.isNull()) {
                                value = null;
                            } else {
                                value = this.msessionIDParser.parse(treeJson);
                            }
                            builder.sessionId = value;
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    // The failure is reported with the field name and the loop goes on to the next
                    // key. The builder field keeps what it held before, usually null, so that
                    // field comes out absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Metadata(builder);
        }

        @Override
        public Metadata parse(JsonNode tree) throws IOException, JsonContractException {
            Metadata metadata;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Starts a trace for the tree path. The finally block ends it whether parseInternal
            // returns or throws, so every trace that is begun is also closed.
            Object beginTraceResult = proxy.beginTrace("Metadata:ParseTree");
            try {
                metadata = parseInternal(tree);
                return metadata;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        @Override
        public Metadata parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Metadata metadata;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTraceResult = proxy.beginTrace("Metadata:Parse");
            try {
                metadata = parseInternal(parser);
                return metadata;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        private Metadata parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token, as a
            // caller or an enclosing parser leaves it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // Stops at the first token JsonValidator.isInsideObject rejects and leaves the
                // parser there for the caller. Other tokens that are not field names are passed
                // over.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves from the field name to its value, so the null check and the value
                    // parsers see the value's first token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    int i = -1;
                    try {
                        switch (currentName.hashCode()) {
                            case 110371416:
                                if (currentName.equals("title")) {
                                    i = 0;
                                }
                                break;
                            case 607796817:
                                if (currentName.equals("sessionId")) {
                                    i = 1;
                                }
                                break;
                        }
                        String value;
                        switch (i) {
                            case 0:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    value = null;
                                } else {
                                    value = this.mtitleParser.parse(parser);
                                }
                                builder.title = value;
                                break;
                            case 1:
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    value = null;
                                } else {
                                    value = this.msessionIDParser.parse(parser);
                                }
                                builder.sessionId = value;
                                break;
                            default:
                                // Unknown values must be consumed. skipChildren jumps past a
                                // nested object or array, so the next nextToken lands on the
                                // following field name; for a scalar it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jsonContractException) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentName + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Metadata(builder);
        }
    }
}
