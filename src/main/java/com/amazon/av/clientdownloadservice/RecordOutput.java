/*
 * Turns a JSON object holding a results map into an immutable value whose only field is an
 * optional immutable map from string keys to DownloadRecordStatus. The nested Parser builds its
 * map parser once from a string key parser and a DownloadRecordStatus parser, then reads either a
 * Jackson tree node or a streaming JsonParser. Each entry point opens a trace, delegates to its
 * parseInternal, and ends the trace in finally. Both paths fill a Builder, and the private
 * constructor wraps the map in an Optional.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class RecordOutput {
    
    /**
     * Absent when results was missing, JSON null, or failed to parse. An empty JSON object still
     * goes through the map parser, so it is handled apart from absence.
     */
    public final Optional<ImmutableMap<String,DownloadRecordStatus>> results;

    private RecordOutput(Builder builder) {
        
        // Optional.fromNullable turns a null builder map into absent.
        this.results = Optional.fromNullable(builder.results);
        
    }

    @Override
    public boolean equals(final Object other) {
        
        if (other == this) {
            return true;
        }

        if (!(other instanceof RecordOutput)) {
            return false;
        }

        final RecordOutput that = (RecordOutput) other;

        // Equality and the hash below depend only on results, so two outputs with absent results
        // are equal.
        return    Objects.equal(results, that.results)
               ;

    }

    @Override
    public int hashCode() {
        

        // Hashes the single results Optional, matching what equals compares.
        return Arrays.hashCode(new Object[] {
            results
        });

    }

    @Override
    public String toString() {
        
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("results", results);
        return helper.toString();

    }




    public static class Parser extends JacksonJsonParserBase<RecordOutput>
    {
        /**
         * Combines the string key parser with a DownloadRecordStatus value parser; it is created
         * once per Parser and reused for every parse.
         */
        private final MapParser<String,DownloadRecordStatus> downloadRecordStatusMapTypeParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            this.downloadRecordStatusMapTypeParser = MapParser.<String,DownloadRecordStatus>newParser(SimpleParsers.StringParser.INSTANCE, new DownloadRecordStatus.Parser(mapper));
        }

        
        
        /**
         * Tree path: rejects a node that is not an object, then looks for the results key and
         * ignores every other key.
         */
        private RecordOutput parseInternal(final JsonNode objNode) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(objNode, "RecordOutput");

            final RecordOutput.Builder builder = new RecordOutput.Builder();

            final Iterator<String> iter = objNode.fieldNames();
            while (iter.hasNext())
            {
                String fieldName = iter.next();
                JsonNode fieldValue = objNode.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "results":
                            // Null goes straight to null. For example, {"results": null, "x": 1}
                            // gives absent results, and x is ignored.
                            builder.results = fieldValue.isNull() ? null : downloadRecordStatusMapTypeParser.parse(fieldValue);
                            break;

                        // Unknown fields are ignored
                        default:
                            continue;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // A contract error in results is logged and the loop goes on, which leaves
                    // results null and therefore absent. IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing RecordOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RecordOutput(builder);
        }

        @Override
        public RecordOutput parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally on both normal return and exception.
            final Object token = service.beginTrace("RecordOutput:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                service.endTrace(token);
            }
        }

        @Override
        public RecordOutput parse(final JsonNode objNode) throws IOException, JsonContractException
        {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = service.beginTrace("RecordOutput:ParseTree");
            try
            {
                return parseInternal(objNode);
            }
            finally
            {
                service.endTrace(token);
            }
        }
        
        
        /**
         * Streaming path: starts on the object's START_OBJECT, reads field names in order, and
         * lets a later duplicate results key overwrite the earlier one.
         */
        private RecordOutput parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final RecordOutput.Builder builder = new RecordOutput.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
                if (JsonToken.FIELD_NAME != jsonParser.getCurrentToken())
                {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Steps from the field name onto its value so the map parser starts on the value's
                // opening token.
                jsonParser.nextToken();

                final JsonToken token = jsonParser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "results":
                            builder.results = (token == JsonToken.VALUE_NULL) ? null : this.downloadRecordStatusMapTypeParser.parse(jsonParser);
                            break;

                        // Unknown fields are skipped, including any nested content
                        default:
                            // Skips the full nested content of an unknown key, so nested maps
                            // inside it are never read as results.
                            jsonParser.skipChildren();
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing RecordOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RecordOutput(builder);
        }
    }

    /**
     * Mutable holder that the parsers fill; a null results field becomes absent once the private
     * constructor runs.
     */
    public static class Builder
    {
        
        
        public ImmutableMap<String,DownloadRecordStatus> results;

        
    }
}
