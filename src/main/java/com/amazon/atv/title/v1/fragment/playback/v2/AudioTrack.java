/*
 * Describes one audio track read from JSON: language, id, type and display-name strings plus a
 * flag for whether the track is in the original language. A nested Parser reads it from either a
 * streaming JsonParser or a JsonNode tree, filling a fresh Builder field by field before the
 * private constructor freezes it into final fields with nulls as absent Optionals. A field that
 * breaks its contract is reported through the ServiceTypesProxy singleton and left at its builder
 * default while parsing continues. Both public parse methods are wrapped in a trace that is always
 * ended.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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

public class AudioTrack {
    /**
     * Absent when the key is missing, JSON null, or failed the string parser; the same holds for
     * id, type and displayName.
     */
    public final Optional<String> language;
    public final Optional<String> id;
    /**
     * Primitive, so there is no absent state: a missing, null or failed value all leave it false.
     */
    public final boolean isOriginalLanguage;
    public final Optional<String> type;
    public final Optional<String> displayName;

    /**
     * Copies every builder field once; the builder is not kept, so later changes to it do not
     * reach this instance.
     */
    private AudioTrack(Builder builder) {
        this.language = Optional.fromNullable(builder.language);
        this.id = Optional.fromNullable(builder.id);
        this.isOriginalLanguage = builder.isOriginalLanguage;
        this.type = Optional.fromNullable(builder.type);
        this.displayName = Optional.fromNullable(builder.displayName);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof AudioTrack)) { return false; }
        final AudioTrack other = (AudioTrack) obj;
        // The boolean is boxed by Objects.equal and compared by value; the string Optionals
        // compare their contents.
        return Objects.equal(this.language, other.language) && Objects.equal(this.id, other.id) && Objects.equal(this.isOriginalLanguage, other.isOriginalLanguage) && Objects.equal(this.type, other.type) && Objects.equal(this.displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        // Uses all five fields that equals compares, so equal tracks always hash alike.
        return Arrays.hashCode(new Object[] {this.language, this.id, this.isOriginalLanguage, this.type, this.displayName});
    }

    @Override
    public String toString() {
        // Optionals print as Optional.of(...) or Optional.absent(), which keeps a missing string
        // distinguishable from an empty one.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("language", this.language);
        toStringHelper.add("id", this.id);
        toStringHelper.add("isOriginalLanguage", this.isOriginalLanguage);
        toStringHelper.add("type", this.type);
        toStringHelper.add("displayName", this.displayName);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AudioTrack> {
        /**
         * One shared singleton string parser serves all four string fields, since they are parsed
         * the same way.
         */
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private AudioTrack parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the object's START_OBJECT token; JsonValidator
            // rejects any other position before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Skips every token that is not a field name; value tokens are consumed by the
                // branches of the switch.
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Advances from the name to the value token, which both the null check and the
                // value parser read.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "language":
                            { builder.language = (currentToken == JsonToken.VALUE_NULL ? null : (String)mbasicStringParser.parse((JsonParser)parser)); break;}
                        case "id":
                            { builder.id = (currentToken == JsonToken.VALUE_NULL ? null : (String)mbasicStringParser.parse((JsonParser)parser)); break;}
                        // The throw is caught below, so the bad field is only reported. For
                        // example, {"id": "a1", "isOriginalLanguage": null} yields id
                        // Optional.of("a1") with isOriginalLanguage false.
                        case "isOriginalLanguage":
                            { if (currentToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field isOriginalLanguage can't be null"); builder.isOriginalLanguage = SimpleParsers.parsePrimitiveBoolean((JsonParser) parser); break;}
                        case "type":
                            { builder.type = (currentToken == JsonToken.VALUE_NULL ? null : (String)mbasicStringParser.parse((JsonParser)parser)); break;}
                        case "displayName":
                            { builder.displayName = (currentToken == JsonToken.VALUE_NULL ? null : (String)mbasicStringParser.parse((JsonParser)parser)); break;}
                        // skipChildren steps over a nested object or array under an unknown key,
                        // keeping the loop aligned on field names; a scalar value needs nothing
                        // more.
                        default:
                            { parser.skipChildren(); break;}
                    }
                } catch(JsonContractException jce) {
                    // Only contract errors are absorbed, leaving the field at its earlier builder
                    // value; IOException and JsonParseException still propagate out of the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing AudioTrack so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AudioTrack(builder);
        }

        private AudioTrack parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node fails here before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "AudioTrack");
            final Builder builder = new Builder();

            // Iterates the node's own keys; unknown keys match no case and are ignored, since
            // there is no stream position to keep in step.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()){
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch(fieldName){
                        case "language":
                            { builder.language = (fieldValue.isNull() ? null : (String)mbasicStringParser.parse(fieldValue)); break;}
                        case "id":
                            { builder.id = (fieldValue.isNull() ? null : (String)mbasicStringParser.parse(fieldValue)); break;}
                        // Same rule as the streaming path: a null is reported as a contract error
                        // and the flag stays false.
                        case "isOriginalLanguage":
                            { if (fieldValue.isNull()) throw new JsonContractException("primitive field isOriginalLanguage can't be null"); builder.isOriginalLanguage = SimpleParsers.parsePrimitiveBoolean(fieldValue); break;}
                        case "type":
                            { builder.type = (fieldValue.isNull() ? null : (String)mbasicStringParser.parse(fieldValue)); break;}
                        case "displayName":
                            { builder.displayName = (fieldValue.isNull() ? null : (String)mbasicStringParser.parse(fieldValue)); break;}
                    }
                } catch(JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing AudioTrack so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AudioTrack(builder);
        }

        @Override
        public AudioTrack parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name marks this as a streaming parse, as opposed to "ParseTree" for the
            // JsonNode overload.
            final Object trace = proxy.beginTrace("AudioTrack:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs in finally, so the trace is ended on both a normal return and a thrown
                // exception.
                proxy.endTrace(trace);
            }
        }

        @Override
        public AudioTrack parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AudioTrack:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Mutable holder, one per parseInternal call; null string fields become absent Optionals when
     * the constructor copies them.
     */
    public static class Builder {
        public String language;
        public String id;
        public boolean isOriginalLanguage;
        public String type;
        public String displayName;
    }
}
