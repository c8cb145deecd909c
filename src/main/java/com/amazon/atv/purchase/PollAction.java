/*
 * Reads a JSON object into a PollAction holding one primitive sleepDurationMilliseconds value,
 * from either a Jackson tree or a streaming JsonParser. Unlike the Optional fields of similar
 * types, this field is a long. The Builder starts it at 0, and a JSON null is turned into a
 * JsonContractException that is reported through ServiceTypesProxy instead of stored. After the
 * field loop, both paths call JsonParsingUtils.checkNotNull on the builder's value before
 * constructing the result.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PollAction {
    /**
     * Always holds a number: 0 when the builder was never written.
     */
    public final long sleepDurationMilliseconds;

    public PollAction(Builder builder) {
        this.sleepDurationMilliseconds = builder.sleepDurationMilliseconds;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PollAction)) {
            return false;
        }
        // Boxes both longs so Objects.equal can compare them; this gives the same result as
        // comparing the two primitives with ==.
        if (Objects.equal(Long.valueOf(this.sleepDurationMilliseconds), Long.valueOf(((PollAction) obj).sleepDurationMilliseconds))) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Long.valueOf(this.sleepDurationMilliseconds)});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sleepDurationMilliseconds", this.sleepDurationMilliseconds);
        return helper.toString();
    }

    public static class Builder {
        /**
         * Defaults to 0; the parser writes it only when a non-null value converts with no error.
         */
        public long sleepDurationMilliseconds;
    }

    public static class Parser extends JacksonJsonParserBase<PollAction> {
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private PollAction parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PollAction");
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode treeJson = tree.get(fieldName);
                int i = -1;
                try {
                    // The hash test filters and equals confirms the exact name; every other key
                    // leaves i at -1 and falls to default.
                    if (fieldName.hashCode() == -1204326595 && fieldName.equals("sleepDurationMilliseconds")) {
                        i = 0;
                    }
                    switch (i) {
                        case 0:
                            if (!treeJson.isNull()) {
                                // The break sits inside the success branch; the else branch
                                // throws, so there is no fallthrough into default.
                                builder.sleepDurationMilliseconds = SimpleParsers.parsePrimitiveLong(treeJson);
                                break;
                            } else {
                                // A primitive cannot hold null, so a null value is raised as a
                                // contract failure. The catch below takes it, so
                                // {"sleepDurationMilliseconds": null} is reported and the builder
                                // keeps 0.
                                throw new JsonContractException("primitive field sleepDurationMilliseconds can't be null");
                            }
                        default:
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    // Reports the field and goes on. The builder keeps its earlier value, 0 unless
                    // an earlier duplicate key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing PollAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every key is processed, on the value the builder holds: 0 when the field
            // was absent, null or failed.
            JsonParsingUtils.checkNotNull(builder.sleepDurationMilliseconds, this, "sleepDurationMilliseconds");
            return new PollAction(builder);
        }

        @Override
        public PollAction parse(JsonNode tree) throws IOException, JsonContractException {
            PollAction pollAction;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parseInternal returns or throws.
            Object beginTraceResult = proxy.beginTrace("PollAction:ParseTree");
            try {
                pollAction = parseInternal(tree);
                return pollAction;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        @Override
        public PollAction parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            PollAction pollAction;
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTraceResult = proxy.beginTrace("PollAction:Parse");
            try {
                pollAction = parseInternal(parser);
                return pollAction;
            } finally {
                proxy.endTrace(beginTraceResult);
            }
        }

        private PollAction parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must sit on the object's START_OBJECT token before any
            // field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // Ends at the first token that JsonValidator.isInsideObject rejects, and tokens
                // other than field names are passed over.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves onto the value so the null test and parsePrimitiveLong read the value
                    // token, not the name.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    int i = -1;
                    try {
                        if (currentName.hashCode() == -1204326595 && currentName.equals("sleepDurationMilliseconds")) {
                            i = 0;
                        }
                        switch (i) {
                            case 0:
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    builder.sleepDurationMilliseconds = SimpleParsers.parsePrimitiveLong(parser);
                                    break;
                                } else {
                                    // A VALUE_NULL token is a scalar, so nothing is left to skip
                                    // after this throw; the next loop pass reads the following
                                    // field name.
                                    throw new JsonContractException("primitive field sleepDurationMilliseconds can't be null");
                                }
                            default:
                                // Consumes values of unknown keys, skipping a nested object or
                                // array whole, so the next token read is a field name or the
                                // object's end.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jsonContractException) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentName + " failed to parse when parsing PollAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The same final check as the tree path, applied to the builder value after streaming
            // ends.
            JsonParsingUtils.checkNotNull(builder.sleepDurationMilliseconds, this, "sleepDurationMilliseconds");
            return new PollAction(builder);
        }
    }
}
