/*
 * Holds six optional string properties as an immutable value and builds that value from JSON,
 * either from a streaming Jackson JsonParser or from a JsonNode tree. Both Parser entry points
 * open a trace, delegate to a matching parseInternal, and close the trace in finally. Each
 * parseInternal fills a fresh Builder field by field and passes it to the private constructor,
 * which wraps every value in Guava's Optional. Every value is read with one shared string parser.
 * A value that fails its contract is reported and left absent, and the rest of the object keeps
 * parsing.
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

public class CompressedAssetProperties {
    /**
     * Never null itself: absent whenever the JSON lacked the key, gave it null, or its value
     * failed to parse.
     */
    public final Optional<String> trickPlayProperties;
    public final Optional<String> audioVideoProperties;
    public final Optional<String> playbackUrlsProperties;
    public final Optional<String> forcedNarrativeProperties;
    public final Optional<String> subtitleProperties;
    public final Optional<String> csaiAdUrlsProperties;
    
    /**
     * Only the Parser fills this; the public mutable fields let each switch branch assign
     * directly, and any field left null becomes absent.
     */
    public static class Builder {
        public String trickPlayProperties;
        public String audioVideoProperties;
        public String playbackUrlsProperties;
        public String forcedNarrativeProperties;
        public String subtitleProperties;
        public String csaiAdUrlsProperties;
    }
    
    /**
     * Wraps each of the six builder fields with fromNullable, so a null becomes Optional.absent()
     * and a string becomes a present Optional holding it.
     */
    private CompressedAssetProperties(Builder builder) {
        this.trickPlayProperties = Optional.fromNullable(builder.trickPlayProperties);
        this.audioVideoProperties = Optional.fromNullable(builder.audioVideoProperties);
        this.playbackUrlsProperties = Optional.fromNullable(builder.playbackUrlsProperties);
        this.forcedNarrativeProperties = Optional.fromNullable(builder.forcedNarrativeProperties);
        this.subtitleProperties = Optional.fromNullable(builder.subtitleProperties);
        this.csaiAdUrlsProperties = Optional.fromNullable(builder.csaiAdUrlsProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CompressedAssetProperties)) {
            return false;
        }
        
        CompressedAssetProperties that = (CompressedAssetProperties)obj;
        // Compares contents property by property; the && chain stops at the first property that
        // differs, and two absent values count as equal.
        return Objects.equal(this.trickPlayProperties, that.trickPlayProperties) &&
            Objects.equal(this.audioVideoProperties, that.audioVideoProperties) && 
            Objects.equal(this.playbackUrlsProperties, that.playbackUrlsProperties) &&
            Objects.equal(this.forcedNarrativeProperties, that.forcedNarrativeProperties) && 
            Objects.equal(this.subtitleProperties, that.subtitleProperties) &&
            Objects.equal(this.csaiAdUrlsProperties, that.csaiAdUrlsProperties);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so objects that compare equal hash alike; keep both
        // lists in step when adding a property.
        return Arrays.hashCode(new Object[] {trickPlayProperties, audioVideoProperties,
                playbackUrlsProperties, forcedNarrativeProperties, subtitleProperties,
                csaiAdUrlsProperties});
    }

    @Override
    public String toString() {
        // Absent properties appear as Optional.absent() in the output rather than being left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("trickPlayProperties", trickPlayProperties);
        helper.add("audioVideoProperties", audioVideoProperties);
        helper.add("playbackUrlsProperties", playbackUrlsProperties);
        helper.add("forcedNarrativeProperties", forcedNarrativeProperties);
        helper.add("subtitleProperties", subtitleProperties);
        helper.add("csaiAdUrlsProperties", csaiAdUrlsProperties);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<CompressedAssetProperties> {
        public Parser(final ObjectMapper mapper) {
             super(mapper);
             // The shared StringParser.INSTANCE serves all six properties, so no per-field parser
             // is needed.
             this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public CompressedAssetProperties parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "Parse" label, against "ParseTree" below, tells streaming runs from tree runs
            // apart in the trace output.
            final Object trace = serviceProxy.beginTrace("CompressedAssetProperties:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceProxy.endTrace(trace);
            }
        }

        private CompressedAssetProperties parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails fast unless the parser sits on START_OBJECT, so callers must advance onto the
            // object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass lands on either a field name or the object's closing token, which ends the
            // loop.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (JsonToken.FIELD_NAME == parser.getCurrentToken()) {
                    final String fieldName = parser.getCurrentName();
                    // Moves to the value token, whose type decides below whether the string parser
                    // runs at all.
                    final JsonToken token = parser.nextToken();
    
                    try {
                        switch (fieldName) {
                            case "trickPlayProperties":
                                // Example: {"trickPlayProperties": null, "subtitleProperties":
                                // "s"} yields trickPlayProperties absent and subtitleProperties
                                // "s", with the other four absent because their keys never appear.
                                builder.trickPlayProperties = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            case "audioVideoProperties":
                                builder.audioVideoProperties = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            case "playbackUrlsProperties":
                                builder.playbackUrlsProperties = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            case "forcedNarrativeProperties":
                                builder.forcedNarrativeProperties = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            case "subtitleProperties":
                                builder.subtitleProperties = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            case "csaiAdUrlsProperties":
                                builder.csaiAdUrlsProperties = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            default:
                                // Skips a nested object or array under an unknown key so the loop
                                // resumes at the next field of this object rather than inside the
                                // child.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing CompressedAssetProperties so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            
            return new CompressedAssetProperties(builder);
        }
        
        @Override
        public CompressedAssetProperties parse(final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceProxy.beginTrace("CompressedAssetProperties:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceProxy.endTrace(trace);
            }
        }

        private CompressedAssetProperties parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read, which plays the role of the
            // START_OBJECT check on the streaming path.
            JsonParsingUtils.throwIfNotObject(tree, "CompressedAssetProperties");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            
            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                // Looks each value up by the name the iterator just returned, so the node is never
                // missing here.
                final JsonNode node = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "trickPlayProperties":
                            // isNull() is true only for an explicit JSON null; every other node
                            // type reaches the string parser, which decides whether the value is
                            // acceptable.
                            builder.trickPlayProperties = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        case "audioVideoProperties":
                            builder.audioVideoProperties = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        case "playbackUrlsProperties":
                            builder.playbackUrlsProperties = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        case "forcedNarrativeProperties":
                            builder.forcedNarrativeProperties = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        case "subtitleProperties":
                            builder.subtitleProperties = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        case "csaiAdUrlsProperties":
                            builder.csaiAdUrlsProperties = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        // Unknown keys need no skipping in a built tree, so they are ignored and
                        // the loop moves on.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path, so both entry points give the same
                    // result for the same JSON object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing CompressedAssetProperties so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            
            return new CompressedAssetProperties(builder);
        }

        /**
         * Assigned once in the constructor and read by both parseInternal methods; no per-call
         * state is kept in the Parser.
         */
        private final SimpleParsers.StringParser mStringParser;
    }
}
