/*
 * Holds one recorded dependency call: the resource it served, the service and operation names, the
 * request and response text, and a timestamp, each of them optional. The nested Parser reads
 * either a Jackson tree or a streaming JsonParser and fills a mutable Builder. The private
 * constructor then wraps every Builder field in a Guava Optional, which is absent when the field
 * was missing, was JSON null, or failed to parse. Five fields share one string parser instance,
 * and the timestamp goes through a date parser. DebugInfo.Parser uses this Parser for each element
 * of its dependencyCalls list.
 */
package com.amazon.atvplaybackresource.debug;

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
import java.util.Date;
import java.util.Iterator;

/**
 * Provides information about a dependency service call that was made out during the service call of
 * this resource.
 *
 * Contains information about the requests and responses of that call.
 */
public class DependencyCallDebugInfo
{
    public final Optional<String> forResource;
    /**
     * Read with the plain string parser, so the value is kept as string text; nested JSON is not
     * parsed into a structure. The same applies to request.
     */
    public final Optional<String> response;
    /**
     * Only field read with a non-string parser, so it is the only one whose failure depends on how
     * dates are formatted.
     */
    public final Optional<Date> timestamp;
    public final Optional<String> serviceName;
    public final Optional<String> request;
    public final Optional<String> operation;

    /**
     * Every builder field that is null becomes Optional.absent(), so none of the six public fields
     * is ever null.
     */
    private DependencyCallDebugInfo(Builder builder)
    {
        forResource = Optional.fromNullable(builder.forResource);
        response = Optional.fromNullable(builder.response);
        timestamp = Optional.fromNullable(builder.timestamp);
        serviceName = Optional.fromNullable(builder.serviceName);
        request = Optional.fromNullable(builder.request);
        operation = Optional.fromNullable(builder.operation);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof DependencyCallDebugInfo))
        {
            return false;
        }

        DependencyCallDebugInfo other = (DependencyCallDebugInfo) obj;
        // All six Optionals must match; two instances whose fields are all absent compare equal.
        return Objects.equal(this.forResource, other.forResource)
            && Objects.equal(this.response, other.response)
            && Objects.equal(this.timestamp, other.timestamp)
            && Objects.equal(this.serviceName, other.serviceName)
            && Objects.equal(this.request, other.request)
            && Objects.equal(this.operation, other.operation);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields that equals compares, in the same order, so the two methods
        // stay consistent.
        return Arrays.hashCode(new Object[]{
            forResource,
            response,
            timestamp,
            serviceName,
            request,
            operation,
        });
    }

    @Override
    public String toString()
    {
        // Each Optional is printed as it is, so a missing value shows as an absent Optional rather
        // than as null.
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("forResource", forResource);
        builder.add("response", response);
        builder.add("timestamp", timestamp);
        builder.add("serviceName", serviceName);
        builder.add("request", request);
        builder.add("operation", operation);
        return builder.toString();
    }

    /**
     * Parser scratch state; the constructor reads it without clearing it, so a reused Builder
     * carries its old values into the next instance.
     */
    public static class Builder
    {
        public String forResource;
        public String response;
        public Date timestamp;
        public String serviceName;
        public String request;
        public String operation;
    }

    public static class Parser extends JacksonJsonParserBase<DependencyCallDebugInfo>
    {
        private final SimpleParsers.DateParser mtimestampParser = SimpleParsers.DateParser.INSTANCE;
        /**
         * These four fields all hold the same StringParser.INSTANCE. Field initializers run in
         * declaration order, so each alias reads a field that has already been assigned above it.
         */
        private final SimpleParsers.StringParser mresourceParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mjsonStringParser = mresourceParser;
        private final SimpleParsers.StringParser mserviceNameParser = mjsonStringParser;
        private final SimpleParsers.StringParser moperationParser = mserviceNameParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Parse the instance of {@link DependencyCallDebugInfo} from {@link JsonNode}.
         *
         * @param node instance of {@link JsonNode} containing the JSON data.
         * @return An instance of {@link DependencyCallDebugInfo} contructed from the {@link JsonNode} instance.
         */
        @Override
        public DependencyCallDebugInfo parse(final JsonNode node)
                throws IOException, JsonContractException
        {
            // Opened before the try block and closed in finally, so the trace is ended whether
            // parseInternal returns or throws.
            final Object traceInfo =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DependencyCallDebugInfo:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceInfo);
            }
        }

        private DependencyCallDebugInfo parseInternal(final JsonNode node)
                throws IOException, JsonContractException
        {
            // A non-object node is rejected before any Builder is created or any field is read.
            JsonParsingUtils.throwIfNotObject(node, "DependencyCallDebugInfo");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    // This switch has no default, so unknown keys are ignored on the tree path.
                    switch (fieldName) {
                        case "forResource":
                            // A JSON null skips the parser and leaves null, which becomes an
                            // absent Optional.
                            builder.forResource = (fieldNode.isNull()) ? null : mresourceParser.parse(fieldNode);
                            break;
                        case "response":
                            builder.response = (fieldNode.isNull()) ? null : mjsonStringParser.parse(fieldNode);
                            break;
                        case "timestamp":
                            // If the date parser throws JsonContractException, the catch below
                            // logs it and timestamp stays null. The result then has an absent
                            // timestamp while the other fields still parse.
                            builder.timestamp = (fieldNode.isNull()) ? null : mtimestampParser.parse(fieldNode);
                            break;
                        case "serviceName":
                            builder.serviceName = (fieldNode.isNull()) ? null : mserviceNameParser.parse(fieldNode);
                            break;
                        case "request":
                            builder.request = (fieldNode.isNull()) ? null : mjsonStringParser.parse(fieldNode);
                            break;
                        case "operation":
                            builder.operation = (fieldNode.isNull()) ? null : moperationParser.parse(fieldNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract violations are caught here; RuntimeExceptions still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse" +
                            " when parsing DependencyCallDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DependencyCallDebugInfo(builder);
        }

        /**
         * Parse the instance of {@link DependencyCallDebugInfo} from {@link JsonParser}
         * @param jp the initialized {@link JsonParser} instance.
         * @return An instance of {@link DependencyCallDebugInfo} constructed from the {@link JsonParser} instance.
         */
        @Override
        public DependencyCallDebugInfo parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final Object traceInfo =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DependencyCallDebugInfo:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceInfo);
            }
        }

        private DependencyCallDebugInfo parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // Precondition: the caller must leave the parser on this object's START_OBJECT token;
            // DebugInfo.Parser relies on this when it hands over list elements.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Advances one token per pass until the validator reports that the object has ended.
            while(JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto the value's first token, which both the
                    // VALUE_NULL check and the chosen parser read.
                    jp.nextToken();
                    final JsonToken fieldToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "forResource":
                                // For VALUE_NULL the parser is not called, and the loop's next
                                // nextToken moves past the null. If a key repeats, the last value
                                // wins.
                                builder.forResource = (fieldToken == JsonToken.VALUE_NULL) ? null : mresourceParser.parse(jp);
                                break;
                            case "response":
                                builder.response = (fieldToken == JsonToken.VALUE_NULL) ? null : mjsonStringParser.parse(jp);
                                break;
                            case "timestamp":
                                builder.timestamp = (fieldToken == JsonToken.VALUE_NULL) ? null : mtimestampParser.parse(jp);
                                break;
                            case "serviceName":
                                builder.serviceName = (fieldToken == JsonToken.VALUE_NULL) ? null : mserviceNameParser.parse(jp);
                                break;
                            case "request":
                                builder.request = (fieldToken == JsonToken.VALUE_NULL) ? null : mjsonStringParser.parse(jp);
                                break;
                            case "operation":
                                builder.operation = (fieldToken == JsonToken.VALUE_NULL) ? null : moperationParser.parse(jp);
                                break;
                            default:
                                // An unknown object or array value is skipped to its matching end
                                // token, so its nested keys are never mistaken for fields of this
                                // object. For example, in {"extra":{"operation":"x"}} the inner
                                // operation is not assigned. Scalars need no skipping.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only contract violations are caught here; RuntimeExceptions still propagate.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse" +
                                " when parsing DependencyCallDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Fields never seen, fields that were null, and fields that failed to parse all reach
            // here as null and come out absent.
            return new DependencyCallDebugInfo(builder);
        }
    }
}
