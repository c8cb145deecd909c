/*
 * Holds one immutable trigger condition identified by a triggerConditionType value, and reads it
 * from JSON through either a streaming Jackson parser or an already built tree node. Both read
 * paths fill a mutable Builder field by field. A field whose value breaks its contract is logged
 * and skipped, and id is then required before build() hands the builder to the private
 * constructor. Each public parse call runs inside a trace that is begun and ended on the shared
 * ServiceTypesProxy singleton, so the trace closes even when parsing throws.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class TriggerCondition
{
    @Nonnull
    public final triggerConditionType id;

    /**
     * Only the Builder and the nested Parser reach this constructor. Preconditions.checkNotNull
     * throws NullPointerException when the builder id is still null, so no instance ever holds a
     * null id.
     */
    private TriggerCondition(@Nonnull final Builder builder) {
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    @Override public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TriggerCondition)) {
            return false;
        }
        final TriggerCondition o = (TriggerCondition)other;
        return (Objects.equal(this.id, o.id));
    }

    /**
     * Hashes the same single field that equals compares, so equal conditions always share a hash
     * code.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{id});
    }

    @Override public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("id", id);
        return toStringHelper.toString();
    }

    /**
     * Mutable staging object whose public id field may be set directly or left null; nothing is
     * checked until build().
     */
    public static class Builder
    {
        @Nonnull
        public triggerConditionType id;

        @Nonnull
        public TriggerCondition build() {
            return new TriggerCondition(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TriggerCondition>
    {
        /**
         * Converts a JSON value into a triggerConditionType constant, and the one instance serves
         * both read paths.
         */
        private final EnumParser<triggerConditionType> mtriggerConditionTypeParser = new EnumParser<>(triggerConditionType.class);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Expects the parser to sit on the START_OBJECT token of the condition. Each field name is
         * followed by one nextToken, so the value token can be tested for JSON null before a value
         * parser consumes it.
         */
        @Nonnull private TriggerCondition parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final TriggerCondition.Builder builder = new TriggerCondition.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (JsonValidator.isInsideObject(p.nextToken())) {
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String jsonField = p.getCurrentName();
                p.nextToken();
                JsonToken jsonValueToken = p.getCurrentToken();
                try {
                    switch(jsonField) {
                        case "id": {
                            // An explicit JSON null leaves id null, which the constructor then
                            // rejects, the same outcome as an absent id.
                            builder.id = ((jsonValueToken == JsonToken.VALUE_NULL) ? null : this.mtriggerConditionTypeParser.parse(p));
                            break;
                        }
                        default: {
                            // Unknown fields are skipped. For an object or array value,
                            // skipChildren moves past its whole subtree, so the next token read is
                            // the following field name.
                            p.skipChildren();
                        }
                    }
                } catch (final JsonContractException jce) {
                    // A value that breaks its contract is logged and the loop goes on with the
                    // next field, so a bad id ends up as a missing id rather than stopping the
                    // parse at once.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, jsonField + " failed to parse when parsing TriggerCondition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return builder.build();
        }

        @Nonnull public TriggerCondition parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("TriggerCondition:Parse");
            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        /**
         * Tree form of the same read. The node must be an object, fields are visited in the node's
         * own order, and unknown names fall through the empty default case with nothing to skip.
         */
        @Nonnull private TriggerCondition parseInternal(@Nonnull final JsonNode n) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(n, "TriggerCondition");
            final TriggerCondition.Builder builder = new TriggerCondition.Builder();
            Iterator<String> fields = n.fieldNames();
            while (fields.hasNext()) {
                String jsonField = fields.next();
                JsonNode jsonValueToken = n.get(jsonField);
                try {
                    switch(jsonField) {
                        case "id": {
                            builder.id = (jsonValueToken.isNull() ? null : this.mtriggerConditionTypeParser.parse(jsonValueToken));
                            break;
                        }
                        default:
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, jsonField + " failed to parse when parsing TriggerCondition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return builder.build();
        }

        @Nonnull public TriggerCondition parse(@Nonnull final JsonNode n) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("TriggerCondition:ParseTree");
            try {
                return parseInternal(n);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }
    }
}
