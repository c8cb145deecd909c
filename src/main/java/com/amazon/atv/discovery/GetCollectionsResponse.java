/*
 * Holds a collections response: a required Collections value and an optional DebugType-keyed map
 * of DebugAttribute lists, parsed from a Jackson token stream or from a JsonNode tree. Each path
 * fills a Builder one field at a time, logs any field whose content breaks the contract through
 * ServiceTypesProxy and keeps going, then checks collections before calling the constructor. The
 * constructor rejects a null collections with Preconditions, so a built instance always has
 * collections set, while debugAttributes is wrapped in an Optional. The two public parse methods
 * open a trace, delegate to the matching parseInternal and close the trace in finally.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetCollectionsResponse
{
    public final Collections collections;

    /**
     * Optional.fromNullable turns a missing, null or unparsed map into absent, so callers test
     * isPresent rather than null.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    public GetCollectionsResponse(Builder builder)
    {
        final Collections collectionsInt = builder.collections;
        // Throws NullPointerException with this message when the builder's collections is null,
        // whichever path filled the Builder.
        Preconditions.checkNotNull(collectionsInt, "Unexpected null field: collections");
        collections = collectionsInt;
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    public static class Builder
    {
        /**
         * Must be set before construction; debugAttributes may stay null.
         */
        public Collections collections;
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;

    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetCollectionsResponse)) {
            return false;
        }
        GetCollectionsResponse o = (GetCollectionsResponse) obj;
        // Both fields are compared null-safely through Objects.equal; because of instanceof, a
        // subclass instance can also compare equal.
        return
            Objects.equal(this.collections, o.collections)
            && Objects.equal(this.debugAttributes, o.debugAttributes)
        ;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals uses, keeping equals and hashCode consistent.
        return Arrays.hashCode(new Object[] {
            collections,
            debugAttributes
        });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("collections", collections);
        helper.add("debugAttributes", debugAttributes);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetCollectionsResponse>
    {
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final Collections.Parser mCollectionsParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // The debug map parser pairs an EnumParser for DebugType keys with a ListParser of
            // DebugAttribute values; it and the Collections parser are made once here and shared
            // by both parse paths.
            mDebugAttributesParser = MapParser.newParser(new EnumParser<>(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
            mCollectionsParser = new Collections.Parser(objectMapper);
        }

        @Override
        public GetCollectionsResponse parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps begin and end paired when parseInternal throws.
            final Object startTrace = stProxy.beginTrace("GetCollectionsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(startTrace);
            }
        }

        @Override
        public GetCollectionsResponse parse(final JsonNode jn)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object startTrace = stProxy.beginTrace("GetCollectionsResponse:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                stProxy.endTrace(startTrace);
            }
        }


        private GetCollectionsResponse parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: jp already sits on START_OBJECT; nothing here advances onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name to its value, so fieldNameToken holds the value's
                    // first token, which the null checks below test.
                    jp.nextToken();
                    final JsonToken fieldNameToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "collections":
                                // For a JSON null no parser runs and collections stays null, which
                                // the check after the loop then sees.
                                builder.collections = fieldNameToken == JsonToken.VALUE_NULL ? null : mCollectionsParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = fieldNameToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(jp);
                                break;
                            default:
                                // Any other field is skipped: skipChildren moves past an object or
                                // array value and does nothing for a scalar.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // A field that breaks the contract is logged and left unset and the loop
                        // continues; an IOException still ends the parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName +
                                " failed to parse when parsing GetCollectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
            }
            // Example: {"collections":null,"debugAttributes":{}} leaves collections null, so it
            // meets this check and, if that returns, the constructor's Preconditions check.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            GetCollectionsResponse o = new GetCollectionsResponse(builder);
            return o;
        }

        private GetCollectionsResponse parseInternal(final JsonNode jn)
            throws IOException, JsonContractException
        {
            // Non-object nodes are refused before the builder is made.
            JsonParsingUtils.throwIfNotObject(jn, "GetCollectionsResponse");
            final Builder builder = new Builder();
            // Iterates the node's field names; names outside the switch fall through and are
            // ignored.
            for (final Iterator<String> it = jn.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode fieldNameJn = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "collections":
                            builder.collections = fieldNameJn.isNull() ? null : mCollectionsParser.parse(fieldNameJn);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldNameJn.isNull() ? null : mDebugAttributesParser.parse(fieldNameJn);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex, fieldName +
                            " failed to parse when parsing GetCollectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // Same required-field check as the streaming path, run after all fields are read.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            GetCollectionsResponse o2 = new GetCollectionsResponse(builder);
            return o2;
        }

    }

}
