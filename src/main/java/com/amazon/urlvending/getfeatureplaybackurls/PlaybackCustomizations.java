/*
 * Holds optional playback overrides (an audio-track request, a fulfillment id and a video quality
 * cap) and builds them from JSON given either as a token stream or as a tree. Each public parse
 * method wraps a private parseInternal in a trace. That method fills a mutable Builder key by key
 * and passes it to the private constructor, which wraps every value in an Optional. Unknown keys
 * are ignored and a JSON null leaves a field absent. A value that fails its contract check is
 * reported, and parsing goes on with the remaining keys.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.VideoQuality;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

public class PlaybackCustomizations {
    /**
     * Mutable staging area filled by the parser; any field left null becomes Optional.absent() in
     * the built object.
     */
    public static class Builder {
        public DesiredAudioTrackParameters desiredAudioTracks;
        public String fulfillmentId;
        public VideoQuality capVideoDefinition;
    }
    
    /**
     * Private, so within this class only the nested Parser creates instances; fromNullable never
     * returns null, so the public fields are never null themselves.
     */
    private PlaybackCustomizations(Builder builder) {
        desiredAudioTracks = Optional.fromNullable(builder.desiredAudioTracks);
        fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        capVideoDefinition = Optional.fromNullable(builder.capVideoDefinition);
    }
    
    
    public final  Optional<DesiredAudioTrackParameters> desiredAudioTracks;
    public final  Optional<String> fulfillmentId;
    public final  Optional<VideoQuality> capVideoDefinition;
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackCustomizations)) {
            return false;
        }
        PlaybackCustomizations other = (PlaybackCustomizations)obj;
        return com.google.common.base.Objects.equal(desiredAudioTracks, other.desiredAudioTracks) &&
                com.google.common.base.Objects.equal(fulfillmentId, other.fulfillmentId) &&
                com.google.common.base.Objects.equal(capVideoDefinition, other.capVideoDefinition);
    }

    @Override
    public int hashCode() {
        // Hashes the same three Optionals that equals compares, so equal objects get equal hash
        // codes.
        return java.util.Arrays.hashCode(new Object[]{
            desiredAudioTracks,
            fulfillmentId,
            capVideoDefinition
        });
    }

    @Override
    public String toString() {
        // Absent fields are still listed, printed as Optional.absent(), rather than being left
        // out.
        com.google.common.base.MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects
                .toStringHelper(this);
        helper.add("desiredAudioTracks", desiredAudioTracks);
        helper.add("fulfillmentId", fulfillmentId);
        helper.add("capVideoDefinition", capVideoDefinition);
        return helper.toString();
    }

    /**
     * Sends the nested audio-track object to DesiredAudioTrackParameters.Parser, the id to the
     * shared string parser and the quality cap to an enum parser over VideoQuality.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackCustomizations> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final DesiredAudioTrackParameters.Parser mDesiredAudioTrackParametersParser;
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mDesiredAudioTrackParametersParser = new DesiredAudioTrackParameters.Parser(objectMapper);
        }

        @Override
        public PlaybackCustomizations parse(final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace is in finally so the trace closes even when parsing throws; the Parse label
            // sets this streaming path apart from the ParseTree label of the tree path.
            Object trace = proxy.beginTrace("PlaybackCustomizations:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public PlaybackCustomizations parse(final JsonNode p)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("PlaybackCustomizations:ParseTree");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private PlaybackCustomizations parseInternal(final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            PlaybackCustomizations.Builder builder = new PlaybackCustomizations.Builder();
            
            // The caller must already have moved the parser onto the object's opening token;
            // otherwise this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            // loop until token equal to "}"
            while (JsonValidator.isInsideObject(p.nextToken())) {

                // Only a field name starts a field; any other token reached here is passed over.
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                String currentName = p.getCurrentName();
                // Steps from the name onto its value, so the null test and the field parser both
                // see the value token.
                p.nextToken();
                JsonToken tokenAfterName = p.getCurrentToken();

                try {
                    // A repeated key is parsed again each time, so the last occurrence wins and a
                    // later null clears an earlier value.
                    switch (currentName) {
                        case "desiredAudioTracks":
                            builder.desiredAudioTracks = tokenAfterName == JsonToken.VALUE_NULL ? null : mDesiredAudioTrackParametersParser.parse(p);
                            break;
                        case "fulfillmentId":
                            builder.fulfillmentId = tokenAfterName == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "capVideoDefinition":
                            builder.capVideoDefinition = tokenAfterName == JsonToken.VALUE_NULL ? null : mVideoQualitySupportedParser.parse(p);
                            break;
                        default:
                            // skipChildren jumps over a whole nested object or array, so its inner
                            // names are not mistaken for this object's fields; on a scalar it does
                            // nothing. For example,
                            // {"fulfillmentId":null,"extra":{"fulfillmentId":"x"}} leaves
                            // fulfillmentId absent.
                            p.skipChildren();// skip objects/arrays if it is not useful
                            break;
                    }
                } catch (JsonContractException e) {
                    // A contract failure drops only this field: the builder keeps its prior value
                    // (null unless an earlier duplicate set it), and the loop moves on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing " + "PlaybackCustomizations" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // An empty object {} still yields an instance, with all three fields absent.
            return new PlaybackCustomizations(builder);
        } 

        private PlaybackCustomizations parseInternal(final JsonNode p)
                throws IOException, JsonContractException {
            // Rejects a non-object node before the Builder is created.
            JsonParsingUtils.throwIfNotObject(p, "PlaybackCustomizations");
            PlaybackCustomizations.Builder builder = new PlaybackCustomizations.Builder();

            Iterator<String> fields = p.fieldNames();

            while (fields.hasNext()) {
                String currentName = fields.next();
                // The tree is already built, so unknown keys need no skipping here, unlike in the
                // streaming path.
                final JsonNode node = p.get(currentName);
                try {
                    switch (currentName) {
                        case "desiredAudioTracks":
                            builder.desiredAudioTracks = node.isNull() ? null : mDesiredAudioTrackParametersParser.parse(node);
                            break;
                        case "fulfillmentId":
                            builder.fulfillmentId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "capVideoDefinition":
                            builder.capVideoDefinition = node.isNull() ? null : mVideoQualitySupportedParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same recovery as the streaming path: the failing key stays absent and the
                    // remaining keys are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing " + "PlaybackCustomizations" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlaybackCustomizations(builder);
        } 
    }

}
