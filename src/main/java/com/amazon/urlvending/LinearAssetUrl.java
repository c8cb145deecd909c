/*
 * Holds one streaming URL and its bitrate as an immutable value of two Guava Optionals, along with
 * a mutable Builder and a Parser that fills it from JSON. The Parser accepts either a Jackson tree
 * or a streaming JsonParser. Each path copies the url and bitrate keys into the Builder, ignores
 * other keys, and hands the Builder to the private constructor, which maps null to absent. A value
 * that raises JsonContractException is reported to ServiceTypesProxy and left unset, and the
 * remaining keys are still read. LinearAsset.Parser uses this Parser for the elements of its urls
 * list.
 */
package com.amazon.urlvending;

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

/** A streaming URL of a linear asset. */
public class LinearAssetUrl {
    /** The media streaming URL. */
    public final Optional<String> url;
    /** The bitrate at the given URL. */
    public final Optional<Integer> bitrate;
    
    
    /**
     * A missing or JSON-null url or bitrate becomes Optional.absent(). Both fields are read once,
     * so later Builder changes don't affect this instance.
     */
    private LinearAssetUrl(final Builder builder) {
        this.url = Optional.fromNullable(builder.url);
        this.bitrate = Optional.fromNullable(builder.bitrate);
    }
    
    /**
     * {@inheritDoc}
     *
     * <p>Equality is determined by comparing all fields of the object.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinearAssetUrl)) {
            return false;
        }
        final LinearAssetUrl other = (LinearAssetUrl) obj;
        // Both Optionals compare by presence and value, so two instances that both lack a bitrate
        // are equal when their urls match.
        return Objects.equal(url, other.url) && Objects.equal(bitrate, other.bitrate);
        
    }
    
    /**
     * {@inheritDoc}
     *
     * <p>The hash code accounts for all fields of the object.
     */
    @Override
    public int hashCode() {
        // Hashes url and bitrate in that order, the same two fields that equals compares.
        final Object[] fields = {url, bitrate};
        return Arrays.hashCode(fields);
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Absent fields print as Optional.absent() rather than being left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(LinearAssetUrl.this);
        helper.add("url", url);
        helper.add("bitrate", bitrate);
        return helper.toString();
    }
    
    
    /** The {@link LinearAssetUrl.Builder} builds {@link LinearAssetUrl} instances. */
    public static class Builder {
        /**
         * Both fields stay null unless a matching key holds a non-null value that parses.
         */
        public String url;
        public Integer bitrate;
    }
    
    /** Parses {@link LinearAssetUrl} instances from JSON input. */
    public static class Parser extends JacksonJsonParserBase<LinearAssetUrl> {
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;
        
        /** Creates a new {@link Parser} instance with the provided {@link ObjectMapper}. */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // The scalar parsers are shared singletons.
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Parses {@link LinearAssetUrl} instances from a Jackson JSON tree.
         *
         * <p>Fields that fail to parse are reported and skipped.
         */
        @SuppressWarnings({
            "CyclomaticComplexity",
            "HiddenField",
            "NPathComplexity",
            "PMD.NcssMethodCount",
            "PMD.AvoidInstanceofChecksInCatchClause",
            "PMD.PreserveStackTrace",
            "PMD.CyclomaticComplexity",
            "ReturnCount"
        })
        private LinearAssetUrl parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // This check is outside the try, so a non-object node ends the parse rather than being
            // reported as a field failure.
            JsonParsingUtils.throwIfNotObject(node, "LinearAssetUrl");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            
            // Keys other than url and bitrate reach the empty default and are ignored. For
            // example, {"url":"u","bitrate":null,"x":1} gives url present, bitrate absent, and no
            // trace of x.
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final JsonNode value = node.get(name);
                try {
                    switch (name) {
                        case "url": {
                            builder.url = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        }
                        case "bitrate": {
                            builder.bitrate = value.isNull() ? null : mIntegerParser.parse(value);
                            break;
                        }
                        default: {
                        }
                    }
                } catch (final JsonContractException e) {
                    // Reports the failing key and continues, leaving that Builder field null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    e,
                                    name
                                            + " failed to parse when parsing LinearAssetUrl so we "
                                            + (("may drop this from the response (if field was "
                                                            + "required). Will try to continue "
                                                            + "parsing.")));
                }
            }
            return new LinearAssetUrl(builder);
        }
        
        /** Parses {@link LinearAssetUrl} instances from a Jackson {@link JsonParser}. */
        @Override
        public LinearAssetUrl parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The finally ends the trace whether parsing returns or throws. :Parse marks the
            // streaming path, and :ParseTree marks the tree path.
            final Object trace =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearAssetUrl:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        /** Parses {@link LinearAssetUrl} instances from a Jackson JSON tree. */
        @Override
        public LinearAssetUrl parse(final JsonNode node) throws IOException, JsonContractException {
            final Object trace =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearAssetUrl:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        @SuppressWarnings({
            "CyclomaticComplexity",
            "PMD.NPathComplexity",
            "PMD.AvoidInstanceofChecksInCatchClause"
        })
        private LinearAssetUrl parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on this object's START_OBJECT token; otherwise the check
            // fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                // Steps over tokens that aren't field names, such as ones left behind by a failed
                // value.
                if (currentToken != JsonToken.FIELD_NAME) {
                    currentToken = parser.nextToken();
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value token, which is where the scalar parsers read it.
                currentToken = parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "url": {
                            // A later url key in the same object overwrites an earlier one.
                            builder.url =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(parser);
                            // Moves past the value onto the next field name or the closing token.
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "bitrate": {
                            builder.bitrate =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mIntegerParser.parse(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        default: {
                            // Skips an unknown nested object or array in one step. For a scalar it
                            // does nothing, and the nextToken after it moves on.
                            parser.skipChildren();
                            currentToken = parser.nextToken();
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    e,
                                    fieldName
                                            + " failed to parse when parsing LinearAssetUrl so we "
                                            + (("may drop this from the response (if field was "
                                                            + "required). Will try to continue "
                                                            + "parsing.")));
                    // Advances one token so the loop can't stall; the check at the top of the loop
                    // then skips to the next field name.
                    currentToken = parser.nextToken();
                }
            }
            return new LinearAssetUrl(builder);
        }
    }
}
