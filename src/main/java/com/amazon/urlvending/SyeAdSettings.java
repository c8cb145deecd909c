/*
 * Builds an immutable ad-settings value from a JSON object, reading the keys adParams,
 * advertisingId and optOutAdTracking. Either a JsonNode tree or a streaming JsonParser is read
 * into a fresh Builder, and the constructor wraps each Builder field in a Guava Optional. Both
 * paths turn a missing key, an explicit JSON null or a value that fails with JsonContractException
 * into an absent Optional. A field failure is reported through ServiceTypesProxy and does not stop
 * the parse. Each public parse call is wrapped in a begin/end trace.
 */
package com.amazon.urlvending;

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

public class SyeAdSettings
{
    /**
     * Maps string keys to string values. Absent when the key was missing, was JSON null, or its
     * map failed to parse.
     */
    public final Optional<ImmutableMap<String,String>> adParams;
    public final Optional<String> advertisingId;
    public final Optional<String> optOutAdTracking;
    
    /**
     * Each null Builder field becomes Optional.absent(). Only the values held at this moment are
     * wrapped, so later assignments to the Builder's fields do not change an object already built.
     */
    public SyeAdSettings(final Builder builder) {
        this.adParams = Optional.fromNullable(builder.adParams);
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
        this.optOutAdTracking = Optional.fromNullable(builder.optOutAdTracking);
    }
    
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SyeAdSettings)) {
            return false;
        }
        final SyeAdSettings that = (SyeAdSettings)other;
        // Compares the Optional wrappers, so two absent fields count as equal and a present value
        // never equals an absent one. hashCode below hashes the same three fields, so equal
        // objects hash alike.
        return Objects.equal(this.adParams, that.adParams) && Objects.equal(this.advertisingId, that.advertisingId) && Objects.equal(this.optOutAdTracking, that.optOutAdTracking);
    }
    
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.adParams, this.advertisingId, this.optOutAdTracking });
    }
    
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("adParams", this.adParams);
        helper.add("advertisingId", this.advertisingId);
        helper.add("optOutAdTracking", this.optOutAdTracking);
        return helper.toString();
    }
    
    /**
     * Mutable holder with public fields and no checks. Each parseInternal call creates its own
     * instance, so parses do not share state through it.
     */
    public static class Builder
    {
        public ImmutableMap<String, String> adParams;
        public String advertisingId;
        public String optOutAdTracking;
    }
    
    public static class Parser extends JacksonJsonParserBase<SyeAdSettings>
    {
        /**
         * Built from the shared string parser for both keys and values, so every adParams entry
         * must be a string-to-string pair.
         */
        private final MapParser<String, String> mAdParamMapParser;
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mAdParamMapParser = MapParser.newParser(this.mStringParser, this.mStringParser);
        }
        
        /**
         * Tree entry point. The finally block ends the "SyeAdSettings:ParseTree" trace even when
         * parsing throws.
         */
        public SyeAdSettings parse(final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy tracingHandler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = tracingHandler.beginTrace("SyeAdSettings:ParseTree");
            try {
                return this.parseInternal(json);
            }
            finally {
                tracingHandler.endTrace(traceHandle);
            }
        }
        
        private SyeAdSettings parseInternal(final JsonNode json) throws IOException, JsonContractException {
            // Throws unless the node is a JSON object. The switch below has no default, so unknown
            // keys are ignored.
            JsonParsingUtils.throwIfNotObject(json, "SyeAdSettings");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = json.fieldNames();
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                final JsonNode child = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "adParams": {
                            // A JSON null skips the parser and stores null, which the constructor
                            // turns into absent. A failing parse leaves the field at its earlier
                            // value, null unless set before.
                            builder.adParams = (child.isNull() ? null : this.mAdParamMapParser.parse(child));
                            break;
                        }
                        case "advertisingId": {
                            builder.advertisingId = (child.isNull() ? null : this.mStringParser.parse(child));
                            break;
                        }
                        case "optOutAdTracking": {
                            builder.optOutAdTracking = (child.isNull() ? null : this.mStringParser.parse(child));
                            break;
                        }
                    }
                }
                catch (JsonContractException jce) {
                    // Report the bad field and keep parsing the remaining ones
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SyeAdSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"advertisingId":"abc","optOutAdTracking":null,"x":1} gives advertisingId
            // "abc", with optOutAdTracking and adParams absent and "x" ignored.
            return new SyeAdSettings(builder);
        }
        
        private SyeAdSettings parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must leave the parser on the object's START_OBJECT token,
            // or this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken;
            // Advances one token per pass for as long as isInsideObject accepts it. Any token
            // other than a field name is passed over.
            while (JsonValidator.isInsideObject(nextToken = parser.nextToken())) {
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so that the field parsers, and the null test below, see the
                // value's first token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "adParams": {
                            // VALUE_NULL is a single token, so nothing more has to be consumed
                            // before the next field name.
                            builder.adParams = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mAdParamMapParser.parse(parser));
                            break;
                        }
                        case "advertisingId": {
                            builder.advertisingId = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser));
                            break;
                        }
                        case "optOutAdTracking": {
                            builder.optOutAdTracking = ((fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser));
                            break;
                        }
                        default: {
                            // An unknown object or array value is skipped to its matching end
                            // token. Without this, its inner field names would be read as keys of
                            // this object.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException jce) {
                    // Report the bad field and keep parsing the remaining ones
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SyeAdSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeAdSettings(builder);
        }
        
        /**
         * Streaming entry point. It uses the trace label "SyeAdSettings:Parse", and the finally
         * block closes the trace on every exit.
         */
        public SyeAdSettings parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracingHandler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = tracingHandler.beginTrace("SyeAdSettings:Parse");
            try {
                return this.parseInternal(parser);
            }
            finally {
                tracingHandler.endTrace(traceHandle);
            }
        }
    }
}
