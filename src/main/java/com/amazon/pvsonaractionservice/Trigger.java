/*
 * Reads a trigger's id and its two string lists, actionGroupIds and on, from JSON into an
 * immutable value. The Parser accepts either a JsonNode tree or a streaming JsonParser and fills a
 * Builder field by field. It logs and skips any field that breaks its contract, then calls build,
 * whose constructor rejects any field still null. equals, hashCode and toString cover the same
 * three fields.
 */
package com.amazon.pvsonaractionservice;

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

import javax.annotation.Nonnull;

/**
 * A Sonar trigger.
 */
public class Trigger {

    /**
     * Keeps one list parser per list field, though both wrap the same string element parser; all
     * parsers are created in the constructor and reused across calls.
     */
    public static class Parser extends JacksonJsonParserBase<Trigger> {
        private final ListParser<String> mTriggerActionGroupIdsListParser;
        private final ListParser<String> mTriggerOnListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mTriggerActionGroupIdsListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.mTriggerOnListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Trigger parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in the finally block, so it ends even when parsing
            // throws.
            Object trace = typesProxy.beginTrace("Trigger:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Trigger parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = typesProxy.beginTrace("Trigger:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private Trigger parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Input that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "Trigger");
            final Trigger.Builder builder = new Trigger.Builder();
            Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldValue = tree.get(fieldName);
                try {
                    // There is no default case, so keys other than actionGroupIds, on and id are
                    // ignored.
                    switch(fieldName) {
                        case "actionGroupIds":
                            // A JSON null leaves the list null, so the field is caught by the
                            // checks after the loop.
                            builder.actionGroupIds = fieldValue.isNull() ? null : mTriggerActionGroupIdsListParser.parse(fieldValue);
                            break;
                        case "on":
                            builder.on = fieldValue.isNull() ? null : mTriggerOnListParser.parse(fieldValue);
                            break;
                        case "id":
                            builder.id = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    // A contract failure in one field is reported and swallowed, leaving that
                    // builder field as it was, so the remaining fields are still read and a
                    // missing value shows up in the checks below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Trigger so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // All three fields are required, and the constructor reached through build also throws
            // NullPointerException for any that is still null.
            JsonParsingUtils.checkNotNull(builder.actionGroupIds, this, "actionGroupIds");
            JsonParsingUtils.checkNotNull(builder.on, this, "on");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            return builder.build();
        }

        @Nonnull
        private Trigger parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Trigger.Builder builder = new Trigger.Builder();
            // The parser must already be on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Advances from the name to its value so the VALUE_NULL test and the nested
                    // parsers see the value token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "actionGroupIds":
                                // Each case reassigns its builder field, so if a key repeats, the
                                // last occurrence wins.
                                builder.actionGroupIds = currentToken == JsonToken.VALUE_NULL ? null : mTriggerActionGroupIdsListParser.parse(parser);
                                break;
                            case "on":
                                builder.on = currentToken == JsonToken.VALUE_NULL ? null : mTriggerOnListParser.parse(parser);
                                break;
                            case "id":
                                builder.id = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                            // skipChildren passes over an unknown nested object or array; for a
                            // scalar it does nothing, and the next nextToken moves past it.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Trigger so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.actionGroupIds, this, "actionGroupIds");
            JsonParsingUtils.checkNotNull(builder.on, this, "on");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            return builder.build();
        }
    }

    /**  The action group IDs that this trigger is acting on */
    public final ImmutableList<String> actionGroupIds;
    /**  The events this trigger is looking for */
    public final ImmutableList<String> on;
    /**  The trigger id */
    public final String id;

    /**
     * Every field is required: a null list or id throws NullPointerException with a message naming
     * the field.
     */
    private Trigger(@Nonnull final Builder builder) {
        this.actionGroupIds = Preconditions.checkNotNull(builder.actionGroupIds, "Unexpected null field: actionGroupIds");
        this.on = Preconditions.checkNotNull(builder.on, "Unexpected null field: on");
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
          return true;
        }
        if (!(obj instanceof Trigger)) {
          return false;
        }
        Trigger other = (Trigger) obj;
        // List equality depends on order, so two triggers with the same IDs in a different order
        // are unequal.
        return Objects.equal(this.actionGroupIds, other.actionGroupIds) &&
          Objects.equal(this.on, other.on) &&
          Objects.equal(this.id, other.id);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal triggers always share a hash.
        return Arrays.hashCode(new Object[] {
            this.actionGroupIds,
            this.on,
            this.id
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
        .add("actionGroupIds", actionGroupIds)
        .add("on", on)
        .add("id", id);
        return helper.toString();
    }

    /**
     * Public mutable fields let the Parser set values one at a time; build throws
     * NullPointerException unless all three are set.
     */
    public static class Builder {
        public ImmutableList<String> actionGroupIds;
        public ImmutableList<String> on;
        public String id;

        public Trigger build() {
            return new Trigger(this);
        }
    }
}
