/*
 * Holds the debug part of a resource response: an optional list of dependency-call records and an
 * optional string-to-string map of errors, both read from JSON. The nested Parser reads either a
 * Jackson tree (JsonNode) or a streaming JsonParser and fills a mutable Builder one field at a
 * time. The private constructor then wraps each Builder field in a Guava Optional. Each list
 * element is handed to DependencyCallDebugInfo.Parser, and both map keys and map values go through
 * the plain string parser. Each public parse runs inside a trace that is opened and closed on the
 * ServiceTypesProxy singleton.
 */
package com.amazon.atvplaybackresource.debug;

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
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Any errors encountered while retrieving this resource, as well as any dependency calls that were
 * made while building the resource. Dependency call information aggregated for all services and operations
 */
public class DebugInfo
{
    /**
     * Absent when the input had no dependencyCalls field, when the field was JSON null, or when
     * its value threw a JsonContractException during parsing.
     */
    public final Optional<ImmutableList<DependencyCallDebugInfo>> dependencyCalls;
    public final Optional<ImmutableMap<String, String>> errorsByResource;

    /**
     * Reads the builder once, and Optional.fromNullable turns each null builder field into an
     * absent Optional, so neither public field is ever null.
     */
    private DebugInfo(Builder builder)
    {
        dependencyCalls = Optional.fromNullable(builder.dependencyCalls);
        errorsByResource = Optional.fromNullable(builder.errorsByResource);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof DebugInfo))
        {
            return false;
        }

        DebugInfo other = (DebugInfo) obj;
        // Compares the Optional wrappers, so two instances with both fields absent are equal, and
        // present values are compared with their own equals.
        return Objects.equal(this.dependencyCalls, other.dependencyCalls)
            && Objects.equal(this.errorsByResource, other.errorsByResource);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{
            dependencyCalls,
            errorsByResource,
        });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("dependencyCalls", dependencyCalls);
        builder.add("errorsByResource", errorsByResource);
        return builder.toString();
    }

    /**
     * Scratch holder that the parser writes into; any field left null comes out absent. The
     * constructor only reads it and never resets it, so a reused Builder carries its old values
     * over.
     */
    public static class Builder
    {
        public ImmutableList<DependencyCallDebugInfo> dependencyCalls;
        public ImmutableMap<String, String> errorsByResource;
    }

    public static class Parser extends JacksonJsonParserBase<DebugInfo>
    {
        /**
         * Built once per Parser and reused for every parse; list elements go to a
         * DependencyCallDebugInfo.Parser bound to the same ObjectMapper.
         */
        private final ListParser<DependencyCallDebugInfo> mDependencyCallDebugInfosParser;
        private final MapParser<String, String> mResourceErrorsMapParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mDependencyCallDebugInfosParser = ListParser.newParser(new DependencyCallDebugInfo.Parser(
                    objectMapper));
            mResourceErrorsMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        }

        /**
         * Parse the instance of {@link DebugInfo} from {@link JsonNode}.
         *
         * @param node instance of {@link JsonNode} containing the JSON data.
         * @return An instance of {@link DebugInfo} contructed from the {@link JsonNode} instance.
         */
        @Override
        public DebugInfo parse(final JsonNode node)
                throws IOException, JsonContractException
        {
            // The trace is begun before the try block, so the finally block always has a token to
            // end, even when parsing throws.
            final Object traceInfo =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DebugInfo:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceInfo);
            }
        }

        private DebugInfo parseInternal(final JsonNode node)
                throws IOException, JsonContractException
        {
            // Rejects a node that is not an object before any Builder is created.
            JsonParsingUtils.throwIfNotObject(node, "DebugInfo");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    // This switch has no default, so field names it does not know are ignored.
                    switch (fieldName) {
                        case "dependencyCalls":
                            // A JSON null is stored as null without calling the list parser, which
                            // later gives an absent Optional.
                            builder.dependencyCalls = (fieldNode.isNull()) ? null : mDependencyCallDebugInfosParser.parse(fieldNode);
                            break;
                        case "errorsByResource":
                            builder.errorsByResource = (fieldNode.isNull()) ? null : mResourceErrorsMapParser.parse(fieldNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract violations are caught here; RuntimeExceptions still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse" +
                            " when parsing DebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DebugInfo(builder);
        }

        /**
         * Parse the instance of {@link DebugInfo} from {@link JsonParser}
         * @param jp the initialized {@link JsonParser} instance.
         * @return An instance of {@link DebugInfo} constructed from the {@link JsonParser} instance.
         */
        @Override
        public DebugInfo parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final Object traceInfo =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DebugInfo:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceInfo);
            }
        }

        private DebugInfo parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // Precondition: the caller must leave the parser on this value's START_OBJECT token,
            // otherwise the check fails before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass advances one token, and the loop stops once the validator reports that the
            // object has closed.
            while(JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();

                // Only FIELD_NAME tokens start work; any other token the loop lands on is passed
                // over.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto the first token of its value, which both the
                    // null check and the value parsers read.
                    jp.nextToken();
                    final JsonToken fieldToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "dependencyCalls":
                                // For a JSON null the list parser is not called, and the
                                // VALUE_NULL token is consumed by the loop's next nextToken. If a
                                // key repeats, the later value overwrites the earlier one.
                                builder.dependencyCalls = (fieldToken == JsonToken.VALUE_NULL) ? null : mDependencyCallDebugInfosParser.parse(jp);
                                break;
                            case "errorsByResource":
                                builder.errorsByResource = (fieldToken == JsonToken.VALUE_NULL) ? null : mResourceErrorsMapParser.parse(jp);
                                break;
                            default:
                                // For an object or array value, Jackson's skipChildren jumps to
                                // the matching end token. In
                                // {"x":{"a":1},"errorsByResource":null}, x is skipped to its
                                // END_OBJECT and the loop next lands on errorsByResource. For a
                                // scalar value it does nothing, and the next nextToken moves past
                                // it.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only contract violations are caught here; RuntimeExceptions still propagate.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse" +
                                " when parsing DebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new DebugInfo(builder);
        }
    }
}
