/*
 * Defines a playback fragment subtype with no state beyond PlaybackFragment, and a Parser that
 * builds it from JSON using either a streaming JsonParser or a JsonNode tree. Each public parse
 * wraps a private parseInternal in a begin/end trace. Both internal paths read the "version" and
 * "validUntil" keys into a Builder and report and pass over per-field contract errors. They then
 * require a version before calling the private constructor.
 */
package com.amazon.atv.title.v1.fragment.playback.v5;

import com.amazon.atv.title.v1.PlaybackFragment;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PlaybackFragmentV5 extends PlaybackFragment {

    private PlaybackFragmentV5(Builder builder) {
        super(builder);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        // Besides other types, this rejects null and a PlaybackFragmentV6 even when its parent
        // fields match; matching objects are then compared by the parent's equals.
        if (!(obj instanceof PlaybackFragmentV5)) {
            return false;
        }
        
        PlaybackFragmentV5 that = (PlaybackFragmentV5) obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of one element is 31 plus that element's hash, with int overflow
        // wrapping; a parent hash of 5 gives 36, and objects equal by the parent still hash alike.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .toString();
    }
    public static class Builder extends PlaybackFragment.Builder {
    }
    
    // Parser class
    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV5> {

		/** Parsers */
		private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
		/**
		 * Both keys share the same string parser instance, so validUntil is held as a string just
		 * like version.
		 */
		private final SimpleParsers.StringParser mValidUntilTimestampParser = mFragmentVersionParser;

		public Parser(ObjectMapper parser) {
            super(parser);
        }

        @Override
        public PlaybackFragmentV5 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The handle from beginTrace is handed back to endTrace in the finally block, so every
            // trace begun here is closed even when parsing throws.
            final Object parse = proxy.beginTrace("PlaybackFragmentV5:Parse");
            try
            {
                return parseInternal(parser);
            } finally
            {
                proxy.endTrace(parse);
            }
        }

        @Override
        public PlaybackFragmentV5 parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parse = proxy.beginTrace("PlaybackFragmentV5:ParseTree");
            try
            {
                return parseInternal(node);
            } finally
            {
                proxy.endTrace(parse);
            }
        }
        
        private PlaybackFragmentV5 parseInternal(final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "PlaybackFragmentV5");

            final Builder builder = new Builder();

            // Keys are visited in tree order; any key other than the two below is ignored, with no
            // skipping needed because the tree is already read.
            for (final Iterator<String> fieldNameIter = root.fieldNames(); fieldNameIter.hasNext();) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "version":
                            builder.version = fieldNode.isNull() ? null : mFragmentVersionParser.parse(fieldNode);
                            break;
                        case "validUntil":
                            builder.validUntil = fieldNode.isNull() ? null : mValidUntilTimestampParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
                            "PlaybackFragmentV5" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

           
            // Checked only after every key, so a missing version, a JSON null or a failed version
            // parse is caught here rather than mid-loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new PlaybackFragmentV5(builder);
        }
        
        private PlaybackFragmentV5 parseInternal(final JsonParser parser) throws IOException, JsonParseException,
        JsonContractException {

            final Builder builder = new Builder();

            // Precondition: the caller must already have advanced the parser onto the object's
            // opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass reads one token until JsonValidator.isInsideObject reports the object has
            // ended; on return the parser is left on that token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // Moves from the key to its value, so the value parsers and skipChildren
                        // start on the value token.
                        parser.nextToken();
                        final JsonToken fieldValueToken = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            case "version" : 
                                // For a repeated key the last occurrence wins:
                                // {"version":"a","version":null} ends with version null.
                                builder.version = fieldValueToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                                break;
                            case "validUntil" :
                                builder.validUntil = fieldValueToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                                break;
                            default :
                                // skipChildren jumps past a nested object or array so the next
                                // nextToken lands on the following key, and does nothing on a
                                // scalar.
                                parser.skipChildren();
                                break;
                            }
                        } catch (final JsonContractException ex) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
                                    "PlaybackFragmentV5" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new PlaybackFragmentV5(builder);
        }
    }
}
