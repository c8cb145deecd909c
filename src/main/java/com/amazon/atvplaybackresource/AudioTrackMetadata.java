/*
 * Holds up to six string attributes of one audio track as Guava Optionals and reads them from
 * JSON, either by streaming tokens or from an already parsed tree. Both parse paths fill a fresh
 * mutable Builder field by field and hand it to the private constructor, which turns each null
 * into an absent Optional. A missing key and an explicit JSON null therefore give the same result.
 * A contract failure on one field is reported through the ServiceTypesProxy singleton and parsing
 * moves on, and the public parse methods wrap the private ones in a trace span.
 */
package com.amazon.atvplaybackresource;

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

/*
 * Metadata associated with a specific audio track. All fields are optional.
 */

public class AudioTrackMetadata {
    /**
     * Each of these six fields is absent when its key was missing, was JSON null, or failed to
     * parse; none is ever a null reference, because the constructor wraps every builder value.
     */
    public final Optional<String> languageCode;

    public final Optional<String> trackGroupId;

    public final Optional<String> index;

    public final Optional<String> audioTrackId;

    public final Optional<String> displayName;

    public final Optional<String> audioSubtype;

    /**
     * Only the nested Parser calls this private constructor, so every instance in the shown code
     * comes from a Builder that a parse call filled.
     */
    private AudioTrackMetadata(Builder builder) {
        this.languageCode = Optional.fromNullable(builder.languageCode);

        this.trackGroupId = Optional.fromNullable(builder.trackGroupId);

        this.index = Optional.fromNullable(builder.index);

        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);

        this.displayName = Optional.fromNullable(builder.displayName);

        this.audioSubtype = Optional.fromNullable(builder.audioSubtype);

    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AudioTrackMetadata)) {
            return false;
        }
        
        AudioTrackMetadata other = (AudioTrackMetadata) o;
        // Compares the six Optionals pairwise, and an absent field equals only another absent
        // field, so {"index": null} and {} produce equal objects; the double negation is just the
        // conjunction of all six equalities.
        return !(!Objects.equal(languageCode, other.languageCode)
                || !Objects.equal(trackGroupId, other.trackGroupId)
                || !Objects.equal(index, other.index)
                || !Objects.equal(audioTrackId, other.audioTrackId)
                || !Objects.equal(displayName, other.displayName)
                || !Objects.equal(audioSubtype, other.audioSubtype));
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields, in the same set, that equals compares, so equal objects get
        // equal hashes; a field added to one method must also be added to the other.
        return Arrays.hashCode(new Object[]{languageCode, trackGroupId, index, audioTrackId, displayName, audioSubtype});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        
        helper.add("languageCode", languageCode);

        helper.add("trackGroupId", trackGroupId);

        helper.add("index", index);

        helper.add("audioTrackId", audioTrackId);

        helper.add("displayName", displayName);

        helper.add("audioSubtype", audioSubtype);

        return helper.toString();
    }

    /**
     * Mutable holder that the parser writes into; any field still null when the constructor runs
     * becomes absent, and each parse call creates its own builder so values never carry over
     * between objects.
     */
    public static class Builder {
        public String languageCode;

        public String trackGroupId;

        public String index;

        public String audioTrackId;

        public String displayName;

        public String audioSubtype;

    }

    public static class Parser extends JacksonJsonParserBase<AudioTrackMetadata> {
        private final SimpleParsers.StringParser stringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private AudioTrackMetadata parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the caller has already moved the parser onto this object's
            // START_OBJECT token, which this check compares against the current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            
            // Each pass advances one token, and the loop runs only while JsonValidator reports the
            // token is still inside this object; tokens other than FIELD_NAME are passed over, so
            // only a key starts a field.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                
                // Moves from the key to its value, so the string parser below starts on the value
                // token.
                jp.nextToken();
                JsonToken fieldToken = jp.getCurrentToken();
                
                try {
                    switch(fieldName) {
                        case "languageCode": {
                            // A JSON null is stored as null without calling the string parser; a
                            // repeated key overwrites the earlier value, so the last occurrence
                            // wins.
                            builder.languageCode = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        case "trackGroupId": {
                            builder.trackGroupId = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        case "index": {
                            builder.index = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        case "audioTrackId": {
                            builder.audioTrackId = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        case "displayName": {
                            builder.displayName = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        case "audioSubtype": {
                            builder.audioSubtype = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        }

                        default: {
                            // Unknown keys are skipped whole, because skipChildren jumps past a
                            // nested object or array and leaves a scalar alone. For
                            // {"extra":{"languageCode":"x"},"index":"2"} the inner languageCode is
                            // never read and only index is set.
                            jp.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // The failed field is never assigned, so it keeps its earlier value (null on
                    // first sight, hence absent), and the loop carries on with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AudioTrackMetadata(builder);
        }

        /**
         * Tree variant: reads keys from a parsed JsonNode, which throwIfNotObject first requires
         * to be an object.
         */
        private AudioTrackMetadata parseInternal(JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "AudioTrackMetadata");
            Builder builder = new Builder();
            Iterator<String> fieldIterator = jn.fieldNames();
            
            while(fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode fieldNode = jn.get(fieldName);
                
                try {
                    // No default case is needed, since walking a tree consumes no tokens and
                    // unknown keys are simply passed over; an object node holds each name once, so
                    // each case runs at most once.
                    switch(fieldName) {
                        case "languageCode": {
                            // isNull is true only for a JSON null node; a missing key never
                            // reaches here, because only names that are present are iterated.
                            builder.languageCode = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                        case "trackGroupId": {
                            builder.trackGroupId = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                        case "index": {
                            builder.index = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                        case "audioTrackId": {
                            builder.audioTrackId = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                        case "displayName": {
                            builder.displayName = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                        case "audioSubtype": {
                            builder.audioSubtype = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;
                        }

                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AudioTrackMetadata(builder);
        }

        @Override
        public AudioTrackMetadata parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so the span closes even when parseInternal throws,
            // and the exception still propagates to the caller.
            Object token = proxy.beginTrace("AudioTrackMetadata:Parse");
            
            AudioTrackMetadata result;
            try {
                result = this.parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
            
            return result;
        }

        @Override
        public AudioTrackMetadata parse(JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name keeps tree parses distinguishable from streaming parses.
            Object token = proxy.beginTrace("AudioTrackMetadata:ParseTree");
            
            AudioTrackMetadata result;
            try {
                result = this.parseInternal(jn);
            } finally {
                proxy.endTrace(token);
            }
            
            return result;
        }
    }
}
