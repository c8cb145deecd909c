/*
 * Defines a collection type that adds no fields of its own to CollectionV2, plus a parser that
 * fills a builder from JSON. Parser.parse accepts either a streaming JsonParser or an already-read
 * JsonNode tree. Both forms wrap the work in a trace span and delegate to a matching
 * parseInternal. That method walks the object's fields, hands each known key to a sub-parser
 * created once in the constructor, and stores the result on a Builder. A field whose parsing
 * raises JsonContractException is reported through ServiceTypesProxy and skipped, so the rest of
 * the object is still read. After the walk, version and type go to JsonParsingUtils.checkNotNull,
 * and Builder.build creates the instance through the private constructor.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Carries no state beyond CollectionV2, so equality, hashing and construction all defer to the
 * base class and its builder.
 */
public class VerticalListV2 extends CollectionV2 {

  /**
   * Private, so instances come only from Builder.build; the builder's inherited fields are read by
   * the CollectionV2 constructor.
   */
  private VerticalListV2(final VerticalListV2.Builder builder) {
    super(builder);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof VerticalListV2)) {
      return false;
    }
    VerticalListV2 that = (VerticalListV2) obj;
    // The negated chain yields true only when super.equals holds, so two vertical lists are equal
    // exactly when their CollectionV2 state is equal.
    return false
        || !super.equals(obj)
        ? false : true;
  }
  
  @Override
  public int hashCode() {
    // Arrays.hashCode over one boxed int gives 31 + super.hashCode(); for a base hash of 10 the
    // result is 41. Equal objects still hash alike because equals also defers to super.
    return Arrays.hashCode(new Object[] { super.hashCode() });
  }
  
  @Override
  public String toString() {
    // No fields are added to the helper, so the output is the simple class name followed by empty
    // braces.
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    return helper.toString();
  }
  
  /**
   * Holds no fields of its own; callers set the inherited CollectionV2.Builder fields and then
   * call build.
   */
  public static class Builder extends CollectionV2.Builder {
    
    public Builder() {
    }
    
    public VerticalListV2 build() {
      return new VerticalListV2(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<VerticalListV2> {
    
    /**
     * Each sub-parser is built once per Parser from the same ObjectMapper and reused for every
     * object parsed.
     */
    private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
    private final com.amazon.atv.xrayv2.Blueprint.Parser mBlueprintParser;
    private final SimpleParsers.StringParser mStringParser;
    private final com.amazon.atv.xrayv2.ItemsBase.Parser mItemsBaseParser;
    /**
     * Reads an object whose string keys map to arrays of Action values.
     */
    private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
    /**
     * Reads an object whose keys EnumParser turns into CollectionActionType constants and whose
     * values are single Action objects.
     */
    private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;
    
    public Parser(final ObjectMapper mapper) {
      super(mapper);
      mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
      mBlueprintParser = new com.amazon.atv.xrayv2.Blueprint.Parser(mapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
      mItemsBaseParser = new com.amazon.atv.xrayv2.ItemsBase.Parser(mapper);
      mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new com.amazon.atv.xrayv2.Action.Parser(mapper)));
      mCollectionActionMapParser = MapParser.newParser(new EnumParser<>(CollectionActionType.class), new com.amazon.atv.xrayv2.Action.Parser(mapper));
    }
    
    @Override
    public VerticalListV2 parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The finally block ends the trace span even when parseInternal throws, so every trace begun
      // here is closed.
      final Object trace = proxy.beginTrace("VerticalListV2:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    @Override
    public VerticalListV2 parse(final JsonNode tree) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // Uses a separate trace name so tree-based parses can be told apart from streaming ones.
      final Object trace = proxy.beginTrace("VerticalListV2:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    private VerticalListV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new VerticalListV2.Builder();
      // Precondition: the parser must already sit on the object's START_OBJECT token when parse is
      // called.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      // Each nextToken call moves past the previous value, which its sub-parser consumed. The loop
      // goes on while JsonValidator.isInsideObject accepts the token, and tokens that are not
      // field names are passed over.
      while(JsonValidator.isInsideObject(parser.nextToken())) {
        final JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        final String key = parser.getCurrentName();
        // Advances from the field name to its value, so both the null check and the sub-parser see
        // the value token.
        parser.nextToken();
        final JsonToken valueToken = parser.getCurrentToken();
        try {
          switch(key) {
            // Each case follows one pattern: a JSON null stores null on the builder, and anything
            // else goes to that field's sub-parser. If a key appears twice, its later occurrence
            // overwrites the earlier one.
            case "subtext":
              final String subtextParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                subtextParsed = null;
              } else {
                subtextParsed = mStringParser.parse(parser);
              }
              builder.subtext = subtextParsed;
              break;
            case "analytics":
              final com.amazon.atv.discovery.Analytics analyticsParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                analyticsParsed = null;
              } else {
                analyticsParsed = mAnalyticsParser.parse(parser);
              }
              builder.analytics = analyticsParsed;
              break;
            case "collectionActions":
              final ImmutableMap<com.amazon.atv.xrayv2.CollectionActionType, com.amazon.atv.xrayv2.Action> collectionActionsParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                collectionActionsParsed = null;
              } else {
                collectionActionsParsed = mCollectionActionMapParser.parse(parser);
              }
              builder.collectionActions = collectionActionsParsed;
              break;
            case "id":
              final String idParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                idParsed = null;
              } else {
                idParsed = mStringParser.parse(parser);
              }
              builder.id = idParsed;
              break;
            case "text":
              final String textParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                textParsed = null;
              } else {
                textParsed = mStringParser.parse(parser);
              }
              builder.text = textParsed;
              break;
            case "type":
              final String typeParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                typeParsed = null;
              } else {
                typeParsed = mStringParser.parse(parser);
              }
              builder.type = typeParsed;
              break;
            case "items":
              final com.amazon.atv.xrayv2.ItemsBase itemsParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                itemsParsed = null;
              } else {
                itemsParsed = mItemsBaseParser.parse(parser);
              }
              builder.items = itemsParsed;
              break;
            case "version":
              final int versionParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                // version is a primitive, so null cannot be stored. The exception is caught below
                // and logged, and the builder keeps whatever version it already held.
                throw new JsonContractException("primitive field version can't be null");
              } else {
                versionParsed = SimpleParsers.parsePrimitiveInt(parser);
              }
              builder.version = versionParsed;
              break;
            case "itemTypeToActionMap":
              final ImmutableMap<String, ImmutableList<com.amazon.atv.xrayv2.Action>> itemTypeToActionMapParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                itemTypeToActionMapParsed = null;
              } else {
                itemTypeToActionMapParsed = mItemTypeToActionMapParser.parse(parser);
              }
              builder.itemTypeToActionMap = itemTypeToActionMapParsed;
              break;
            case "blueprint":
              final com.amazon.atv.xrayv2.Blueprint blueprintParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                blueprintParsed = null;
              } else {
                blueprintParsed = mBlueprintParser.parse(parser);
              }
              builder.blueprint = blueprintParsed;
              break;
            case "debugAttributes":
              final String debugAttributesParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                debugAttributesParsed = null;
              } else {
                debugAttributesParsed = mStringParser.parse(parser);
              }
              builder.debugAttributes = debugAttributesParsed;
              break;
            // Unknown keys are skipped. skipChildren jumps over an object or array value and
            // leaves a scalar for the next nextToken. For {"type":"a","version":2,"extra":[1,2]},
            // the array is skipped and the result has type a and version 2.
            default:
              parser.skipChildren();
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing VerticalListV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Runs only after all keys are read, so the order of fields in the JSON does not matter for
      // these required-field checks.
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }
    
    /**
     * Mirrors the streaming parse over a parsed tree: keys come from root.fieldNames, values are
     * looked up by name, and no token positioning is needed.
     */
    private VerticalListV2 parseInternal(final JsonNode root) throws IOException, JsonContractException {
      // Rejects a root that is not a JSON object before any field is read, naming VerticalListV2
      // in the error.
      JsonParsingUtils.throwIfNotObject(root, "VerticalListV2");
      final Builder builder = new VerticalListV2.Builder();
      final Iterator<String> fieldNames = root.fieldNames();
      while (fieldNames.hasNext()) {
        final String key = fieldNames.next();
        final JsonNode value = root.get(key);
        try {
          switch(key) {
            case "subtext":
              final String subtextParsed;
              if (value.isNull()) {
                subtextParsed = null;
              } else {
                subtextParsed = mStringParser.parse(value);
              }
              builder.subtext = subtextParsed;
              break;
            case "analytics":
              final com.amazon.atv.discovery.Analytics analyticsParsed;
              if (value.isNull()) {
                analyticsParsed = null;
              } else {
                analyticsParsed = mAnalyticsParser.parse(value);
              }
              builder.analytics = analyticsParsed;
              break;
            case "collectionActions":
              final ImmutableMap<com.amazon.atv.xrayv2.CollectionActionType, com.amazon.atv.xrayv2.Action> collectionActionsParsed;
              if (value.isNull()) {
                collectionActionsParsed = null;
              } else {
                collectionActionsParsed = mCollectionActionMapParser.parse(value);
              }
              builder.collectionActions = collectionActionsParsed;
              break;
            case "id":
              final String idParsed;
              if (value.isNull()) {
                idParsed = null;
              } else {
                idParsed = mStringParser.parse(value);
              }
              builder.id = idParsed;
              break;
            case "text":
              final String textParsed;
              if (value.isNull()) {
                textParsed = null;
              } else {
                textParsed = mStringParser.parse(value);
              }
              builder.text = textParsed;
              break;
            case "type":
              final String typeParsed;
              if (value.isNull()) {
                typeParsed = null;
              } else {
                typeParsed = mStringParser.parse(value);
              }
              builder.type = typeParsed;
              break;
            case "items":
              final com.amazon.atv.xrayv2.ItemsBase itemsParsed;
              if (value.isNull()) {
                itemsParsed = null;
              } else {
                itemsParsed = mItemsBaseParser.parse(value);
              }
              builder.items = itemsParsed;
              break;
            case "version":
              final int versionParsed;
              if (value.isNull()) {
                throw new JsonContractException("primitive field version can't be null");
              } else {
                versionParsed = SimpleParsers.parsePrimitiveInt(value);
              }
              builder.version = versionParsed;
              break;
            case "itemTypeToActionMap":
              final ImmutableMap<String, ImmutableList<com.amazon.atv.xrayv2.Action>> itemTypeToActionMapParsed;
              if (value.isNull()) {
                itemTypeToActionMapParsed = null;
              } else {
                itemTypeToActionMapParsed = mItemTypeToActionMapParser.parse(value);
              }
              builder.itemTypeToActionMap = itemTypeToActionMapParsed;
              break;
            case "blueprint":
              final com.amazon.atv.xrayv2.Blueprint blueprintParsed;
              if (value.isNull()) {
                blueprintParsed = null;
              } else {
                blueprintParsed = mBlueprintParser.parse(value);
              }
              builder.blueprint = blueprintParsed;
              break;
            case "debugAttributes":
              final String debugAttributesParsed;
              if (value.isNull()) {
                debugAttributesParsed = null;
              } else {
                debugAttributesParsed = mStringParser.parse(value);
              }
              builder.debugAttributes = debugAttributesParsed;
              break;
            // Unknown keys fall through with nothing to skip, because tree values are already
            // separate nodes.
            default:
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing VerticalListV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }
  }
}
