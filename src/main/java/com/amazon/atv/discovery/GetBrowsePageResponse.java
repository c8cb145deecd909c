/*
 * Holds a browse page response: a required BrowsePage plus an optional map from DebugType to lists
 * of DebugAttribute, read from JSON either as a token stream or as a tree. Both parse paths
 * collect fields into a Builder, report any field that breaks the contract through
 * ServiceTypesProxy and go on, then check browsePage before building. The constructor enforces the
 * same rule with Preconditions, so no instance exists without a browsePage. The public parse
 * overloads wrap parseInternal in a named trace that is closed in finally.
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

public class GetBrowsePageResponse
{
    public final BrowsePage browsePage;

    /**
     * Absent when the JSON left out debugAttributes, sent null, or failed to parse it.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    public GetBrowsePageResponse(Builder builder)
    {
        final BrowsePage browsePageInt = builder.browsePage;
        // Guava throws NullPointerException with this message, so no response is ever built with a
        // null browsePage, whoever fills the Builder.
        Preconditions.checkNotNull(browsePageInt, "Unexpected null field: browsePage");
        browsePage = browsePageInt;
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    public static class Builder
    {
        /**
         * Required; it must be non-null before the Builder reaches the constructor.
         */
        public BrowsePage browsePage;
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;

    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetBrowsePageResponse)) {
            return false;
        }
        GetBrowsePageResponse o = (GetBrowsePageResponse) obj;
        return
            Objects.equal(this.browsePage, o.browsePage)
            && Objects.equal(this.debugAttributes, o.debugAttributes)
        ;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal responses hash alike.
        return Arrays.hashCode(new Object[] {
            browsePage,
            debugAttributes
        });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("browsePage", browsePage);
        helper.add("debugAttributes", debugAttributes);
        return helper.toString();
    }

     public static class Parser
        extends JacksonJsonParserBase<GetBrowsePageResponse>
    {
        private final BrowsePage.Parser browsePageParser;
        private final MapParser<DebugType,ImmutableList<DebugAttribute>> mDebugAttributesParser;
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // Map keys go through an EnumParser for DebugType and values through a list parser of
            // DebugAttribute, so one parser handles the whole nested map; both parsers are built
            // once and reused by the streaming and tree paths.
            this.mDebugAttributesParser = MapParser.newParser(new EnumParser<>(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
            this.browsePageParser = new BrowsePage.Parser(objectMapper);
        }

        @Override
        public GetBrowsePageResponse parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closing the trace in finally pairs each begin with an end even when parsing throws.
            final Object startTrace = stProxy.beginTrace("GetBrowsePageResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(startTrace);
            }
        }

        @Override
        public GetBrowsePageResponse parse(final JsonNode jn)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object startTrace = stProxy.beginTrace("GetBrowsePageResponse:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                stProxy.endTrace(startTrace);
            }
        }

        private GetBrowsePageResponse parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must already have jp on START_OBJECT; the loop then runs until
            // isInsideObject(t) returns false.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken fieldNameToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "browsePage":
                                // A null browsePage is stored as null and only checked after the
                                // loop, so the rest of the object is still read.
                                builder.browsePage = fieldNameToken == JsonToken.VALUE_NULL ? null : browsePageParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = fieldNameToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(jp);
                                break;
                            default:
                                // Unrecognised fields are skipped: skipChildren jumps past a
                                // nested object or array and leaves a scalar as it is, so the next
                                // nextToken reaches the following field.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // Catching the contract error lets parsing go on; if the failed field was
                        // browsePage, it stays null and the check after the loop sees it.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName +
                                " failed to parse when parsing GetBrowsePageResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
            }
            // Runs after every field is read, so a browsePage that was missing, null or failed to
            // parse is checked here; if this returns, the constructor still throws
            // NullPointerException on a null value. Example: {"debugAttributes":null} leaves
            // browsePage null and reaches this check.
            JsonParsingUtils.checkNotNull(builder.browsePage, this, "browsePage");            GetBrowsePageResponse o = new GetBrowsePageResponse(builder);
            return o;
        }

        private GetBrowsePageResponse parseInternal(final JsonNode jn)
            throws IOException, JsonContractException
        {
            // A non-object node is rejected before any field is looked at.
            JsonParsingUtils.throwIfNotObject(jn, "GetBrowsePageResponse");
            final Builder builder = new Builder();
            // No default case is needed: the tree already holds every value, so unknown fields are
            // just not read.
            for (final Iterator<String> it = jn.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode fieldNameJn = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "browsePage":
                            // Same null handling as the streaming path: a JSON null leaves the
                            // field null for the check below.
                            builder.browsePage = fieldNameJn.isNull() ? null : browsePageParser.parse(fieldNameJn);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldNameJn.isNull() ? null : mDebugAttributesParser.parse(fieldNameJn);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex, fieldName +
                            " failed to parse when parsing GetBrowsePageResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            JsonParsingUtils.checkNotNull(builder.browsePage, this, "browsePage");            GetBrowsePageResponse o2 = new GetBrowsePageResponse(builder);
            return o2;
        }

    }

}
