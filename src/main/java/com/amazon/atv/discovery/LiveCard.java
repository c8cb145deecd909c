/*
 * Models a live card as an immutable value and reads it from JSON through either a tree (JsonNode)
 * or a streaming parser. Both parse paths fill a mutable Builder field by field, report a field
 * that fails with a JsonContractException and keep going, then require text, type, channelId and
 * version before calling the private constructor. The constructor turns the nullable image and
 * subtext into Optionals and rejects a null text or channelId. Fields like type, version,
 * metadata, analytics and debugAttributes live on the Item superclass and its Builder.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * LiveCard
 * Captures the information of a single live card
 */
public class LiveCard extends Item {

    /**
     * Optional.absent() if field was not found in json, or if explicitly set to null
     */
    public final Optional<String> image;
    
    public final String text;
    
    public final String channelId;
    
    /**
     * Optional.absent() if field was not found in json, or if explicitly set to null
     */
    public final Optional<String> subtext;

    /**
     * Runs after a parser's required-field checks, so the Guava checkNotNull calls here are a
     * second guard that throws NullPointerException if the constructor is reached with a Builder
     * lacking text or channelId. For example, a Builder with image null yields image ==
     * Optional.absent().
     */
    private LiveCard(final Builder builder) {
        super(builder);
        image = Optional.fromNullable(builder.image);
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        channelId = Preconditions.checkNotNull(builder.channelId, "Unexpected null field: channelId");
        subtext = Optional.fromNullable(builder.subtext);
    }

    /**
     * Uses instanceof rather than an exact class check, and delegates the inherited fields to
     * Item.equals before comparing the four fields declared here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof LiveCard)) {
            return false;
        }

        final LiveCard rhs = (LiveCard)obj;
        return
                super.equals(obj)
                && Objects.equal(image, rhs.image)
                && Objects.equal(text, rhs.text)
                && Objects.equal(channelId, rhs.channelId)
                && Objects.equal(subtext, rhs.subtext) ;
    }

    /**
     * Hashes the superclass hash together with the same four fields that equals compares, so equal
     * cards get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                image,
                text,
                channelId,
                subtext
                });
    }

    /**
     * Prints only the fields declared in this class; the inherited Item fields do not appear.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("image", image);
        helper.add("text", text);
        helper.add("channelId", channelId);
        helper.add("subtext", subtext);
        return helper.toString();
    }

    /**
     * Mutable, unvalidated holder filled by the parsers; fields left null here are either wrapped
     * as Optional.absent() or rejected by the constructor.
     */
    public static class Builder extends Item.Builder {
        public String image;
        public String text;
        public String channelId;
        public String subtext;
    }

    /**
     * Parses a LiveCard from a JSON tree or a streaming JsonParser.
     */
    public static class Parser
            extends JacksonJsonParserBase<LiveCard>
    {
        /**
         * Reads the metadata object with both keys and values parsed as strings.
         */
        private final MapParser<String, String> mStringMapParser;

        private final Analytics.Parser mAnalyticsParser;

        /**
         * Maps the "type" value onto the ItemType enum.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper inCodec)
        {
            super(inCodec);
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(inCodec);
        }

        /**
         * Walks every field of the object node; names that match no case fall through the switch
         * and are ignored. When a name repeats, the later value overwrites the earlier one, unless
         * the later parse throws, in which case the earlier value is kept.
         */
        private LiveCard parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "LiveCard");

            Builder builder = new Builder();


            final Iterator<String> fieldNames = rootNode.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "image": builder.image = node.isNull() ? null : mStringParser.parse(node); break;
                        case "text": builder.text = node.isNull() ? null : mStringParser.parse(node); break;
                        case "channelId": builder.channelId = node.isNull() ? null : mStringParser.parse(node); break;
                        case "subtext": builder.subtext = node.isNull() ? null : mStringParser.parse(node); break;
                        case "type": builder.type = node.isNull() ? null : mItemTypeParser.parse(node); break;
                        // An explicit null version is treated as a parse failure: it is caught
                        // below and version stays at whatever it held before.
                        case "version": if (node.isNull()) throw new JsonContractException("primitive field version can't be null"); builder.version = SimpleParsers.parsePrimitiveInt(node); break;
                        case "metadata": builder.metadata = node.isNull() ? null : mStringMapParser.parse(node); break;
                        case "analytics": builder.analytics = node.isNull() ? null : mAnalyticsParser.parse(node); break;
                        case "debugAttributes": builder.debugAttributes = node.isNull() ? null : mStringParser.parse(node); break;
                    }
                } catch (JsonContractException e) {
                    // Swallowing the exception lets other fields still be read; a failed required
                    // field is then caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LiveCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs only after the whole object is read, so a required field that was absent,
            // explicitly null, or failed to parse is caught here. For example, {"text": null, ...}
            // leaves builder.text null and fails this check.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            
            return new LiveCard(builder);
        }

        @Override
        public LiveCard parse(final com.fasterxml.jackson.core.JsonParser inParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is opened before parsing and closed in the finally block, so it ends even
            // when parsing throws; the label tells the streaming path apart from the tree path.
            final Object __ndt = proxy.beginTrace("LiveCard:Parse");
            try {
                return parseInternal(inParser);
            } finally {
                proxy.endTrace(__ndt);
            }        }

        @Override
        public LiveCard parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __ndt = proxy.beginTrace("LiveCard:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(__ndt);
            }        }

        /**
         * Expects the caller to have the parser positioned on the object's START_OBJECT token, and
         * returns once the matching end of the object is reached.
         */
        private LiveCard parseInternal(final com.fasterxml.jackson.core.JsonParser inParser)
                throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, inParser.getCurrentToken(), inParser);
            // Each pass moves to the next token; after a value has been fully consumed, the next
            // token is either another FIELD_NAME or the end of the object.
            while(JsonValidator.isInsideObject(inParser.nextToken())) {
                if(inParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = inParser.getCurrentName();
                    // Advancing to the value here lets t be tested for null and lets each
                    // sub-parser start on the value's first token.
                    inParser.nextToken();
                    final JsonToken t = inParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "image": builder.image = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(inParser); break;
                            case "text": builder.text = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(inParser); break;
                            case "channelId": builder.channelId = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(inParser); break;
                            case "subtext": builder.subtext = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(inParser); break;
                            case "type": builder.type = t == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(inParser); break;
                            case "version": if (t == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null"); builder.version = SimpleParsers.parsePrimitiveInt(inParser); break;
                            case "metadata": builder.metadata = t == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(inParser); break;
                            case "analytics": builder.analytics = t == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(inParser); break;
                            case "debugAttributes": builder.debugAttributes = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(inParser); break;
                            // skipChildren steps over a nested object or array as a whole, keeping
                            // the loop aligned on the next field name; for a scalar value it does
                            // nothing.
                            default:
                                // an unknown field, ignore.
                                inParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LiveCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Repeats the tree path's required-field checks, so both entry points accept and
            // reject the same inputs.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            
            return new LiveCard(builder);
        }
    }
}
