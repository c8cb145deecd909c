/*
 * Holds a link item that adds a display text to the fields it takes from LinkItem, and turns JSON
 * into such items. Parser reads either a streaming JsonParser or a JsonNode tree, and both paths
 * fill the same Builder field by field. A field whose value breaks the JSON contract is reported
 * and skipped. Once every field is read, link, type, text and version are passed to the null
 * checks before the item is built. Each parse runs inside a matching begin/end trace pair.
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
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TextLink extends LinkItem  {
    
    /**
     * Never null, because the constructor rejects a builder without text.
     */
    public final String text;
    
    
    /**
     * Mutable holder that Parser fills before construction; the fields it inherits from
     * LinkItem.Builder carry the shared link values.
     */
    public static class Builder extends LinkItem.Builder {
        public String text;
    }
    
    /**
     * super(builder) runs first, so the base class reads its fields before text is checked; a null
     * text throws NullPointerException with the given message.
     */
    private TextLink(final Builder builder) {
        super(builder);
        final String localText = Preconditions.checkNotNull(builder.text, "Unexpected null field: text"); 
        this.text = localText;
    }
    
    /**
     * Equal only when the other object is also a TextLink, the base fields match through
     * super.equals and the texts match; Objects.equal treats two null texts as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextLink)) {
            return false;
        }
        final TextLink other = (TextLink)o;
        return super.equals(o) &&
               Objects.equal(this.text, other.text);
    }
    
    /**
     * Mixes the base hash with text, so objects that equals treats as equal get the same hash.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                this.text
        });
    }
    
    /**
     * Lists only the text field, not the inherited ones.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", text)
                .toString();
    }
    
    /**
     * Sub-parsers are built once per Parser and reused for every field and every call.
     */
    public static class Parser extends JacksonJsonParserBase<TextLink> {
        
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        
        public Parser(final ObjectMapper om) {
            super(om);
            mNavigationalActionParser = new NavigationalAction.Parser(om);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Parses a JSON object into an ImmutableMap whose keys and values both go through the
            // same string parser.
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(om);
        }
        
        /**
         * Tree path: rejects a non-object node up front, then walks its field names; unknown names
         * fall to default and are ignored, since a tree needs no skipping.
         */
        private TextLink parseInternal(final JsonNode topNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(topNode, "TextLink");
            final Builder bld = new Builder();
            
            
            final Iterator<String> fieldIter = topNode.fieldNames();
            while (fieldIter.hasNext()) {
                final String name = fieldIter.next();
                final JsonNode nameNode = topNode.get(name);
                // A JsonContractException from one field is reported and the loop moves on,
                // leaving that field unset in the builder; for a required field, the null checks
                // after the loop then see it.
                try {
                    switch (name) {
                case "link":
                    bld.link = nameNode.isNull() != true ? mNavigationalActionParser.parse(nameNode) : (NavigationalAction) null;
                    break;
                case "type":
                    bld.type = nameNode.isNull() != true ? mItemTypeParser.parse(nameNode) : (ItemType) null;
                    break;
                case "text":
                    bld.text = nameNode.isNull() != true ? mStringParser.parse(nameNode) : (String) null;
                    break;
                case "version":
                    // An explicit null for version is refused rather than stored, because the
                    // value is read as a primitive int; for example {"version": null} throws here,
                    // is caught below, and leaves version as the builder had it.
                    if (nameNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    bld.version = SimpleParsers.parsePrimitiveInt(nameNode);
                    break;
                case "selected":
                    if (nameNode.isNull()) {
                        throw new JsonContractException("primitive field selected can't be null");
                    }
                    bld.selected = SimpleParsers.parsePrimitiveBoolean(nameNode);
                    break;
                case "metadata":
                    bld.metadata = nameNode.isNull() != true ? mStringMapParser.parse(nameNode) : (ImmutableMap<String, String>) null;
                    break;
                case "analytics":
                    bld.analytics = nameNode.isNull() != true ? mAnalyticsParser.parse(nameNode) : (Analytics) null;
                    break;
                case "debugAttributes":
                    bld.debugAttributes = nameNode.isNull() != true ? mStringParser.parse(nameNode) : (String) null;
                    break;
                default:
                    break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // The required fields are checked only after every field is read, so their order in
            // the JSON doesn't matter; selected, metadata, analytics and debugAttributes may stay
            // unset.
            JsonParsingUtils.checkNotNull(bld.link, this, "link");
            
            JsonParsingUtils.checkNotNull(bld.type, this, "type");
            
            JsonParsingUtils.checkNotNull(bld.text, this, "text");
            
            JsonParsingUtils.checkNotNull(bld.version, this, "version");
            
            
            return new TextLink(bld);
        }
        
        @Override
        public TextLink parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TextLink:Parse");
            try {
                final Builder bld = new Builder();

                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                while (JsonValidator.isInsideObject(parser.nextToken())) {
                    // Tokens other than field names are passed over, such as a null value that the
                    // null branches leave as the current token.
                    if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    String name = parser.getCurrentName();
                    // Moves onto the value, so nextToken holds its first token and the sub-parsers
                    // start there.
                    parser.nextToken();
                    JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                    case "link":
                        bld.link = nextToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(parser) : (NavigationalAction) null;
                        break;
                    case "type":
                        bld.type = nextToken != JsonToken.VALUE_NULL ? mItemTypeParser.parse(parser) : (ItemType) null;
                        break;
                    case "text":
                        bld.text = nextToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : (String) null;
                        break;
                    case "version":
                        // Same rule as the tree path: a null primitive is reported through the
                        // catch below rather than stored.
                        if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        bld.version = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    case "selected":
                        if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field selected can't be null");
                        }
                        bld.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                        break;
                    case "metadata":
                        bld.metadata = nextToken != JsonToken.VALUE_NULL ? mStringMapParser.parse(parser) : (ImmutableMap<String, String>) null;
                        break;
                    case "analytics":
                        bld.analytics = nextToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(parser) : (Analytics) null;
                        break;
                    case "debugAttributes":
                        bld.debugAttributes = nextToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : (String) null;
                        break;
                    default:
                        // unknown field: skip its whole value
                        parser.skipChildren();
                        break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Same required-field checks as parseInternal, run after the closing token of the
                // object is reached.
                JsonParsingUtils.checkNotNull(bld.link, this, "link");
                JsonParsingUtils.checkNotNull(bld.type, this, "type");
                JsonParsingUtils.checkNotNull(bld.text, this, "text");
                JsonParsingUtils.checkNotNull(bld.version, this, "version");

                return new TextLink(bld);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            } 
        }
        
        @Override
        public TextLink parse(final JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TextLink:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
    }
}
