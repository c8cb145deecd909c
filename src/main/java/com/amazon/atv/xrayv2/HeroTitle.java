/*
 * Holds one HeroTitle item and builds it from JSON. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree and fills a fresh mutable Builder one field at a time. It then
 * hands that Builder to the HeroTitle constructor, which copies the values into final fields and
 * wraps the nullable ones in Optional. Fields that Builder inherits (analytics, metadata, type,
 * version, debugAttributes) are filled on the same Builder and passed up through super(builder). A
 * field that breaks its contract is reported and skipped rather than aborting the object, and
 * required fields are checked only after the whole object has been read.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.title.Title;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Once built, the object cannot be changed: every field is final, titleId and heroImage are never
 * null, and the Optional fields are absent rather than null.
 */
public class HeroTitle extends Item {
  public final Optional<String> alternateText;
  public final String titleId;
  public final String heroImage;
  /**
   * A primitive, so a Builder that never had gradientRequired set produces false.
   */
  public final boolean gradientRequired;
  public final Optional<String> text;
  public final Optional<String> titleIdType;
  public final Optional<Title> decoratedTitle;
  public final Optional<ImageSize> imageSize;

  /**
   * super(builder) runs first, then titleId and heroImage must be non-null or
   * Preconditions.checkNotNull throws NullPointerException with the given message, so a Builder
   * filled by hand has to set both; every other nullable value becomes Optional.absent() when
   * null.
   */
  public HeroTitle(Builder builder) {
    super(builder);
    this.alternateText = Optional.fromNullable(builder.alternateText);
    this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
    this.heroImage = Preconditions.checkNotNull(builder.heroImage, "Unexpected null field: heroImage");
    this.gradientRequired = builder.gradientRequired;
    this.text = Optional.fromNullable(builder.text);
    this.titleIdType = Optional.fromNullable(builder.titleIdType);
    this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
    this.imageSize = Optional.fromNullable(builder.imageSize);
  }

  public boolean equals(final Object other) {
    boolean result;
    if(this == other) {
      result = true;
    } else if(!(other instanceof HeroTitle)) {
      result = false;
    } else {
      HeroTitle that = (HeroTitle)other;
      // Includes super.equals, so two HeroTitles with identical own fields but different inherited
      // Item fields are unequal; Optional fields compare by contents, and absent equals absent.
      result = super.equals(other) && Objects.equal(this.alternateText, that.alternateText) && Objects.equal(this.titleId, that.titleId) && Objects.equal(this.heroImage, that.heroImage) && Objects.equal(Boolean.valueOf(this.gradientRequired), Boolean.valueOf(that.gradientRequired)) && Objects.equal(this.text, that.text) && Objects.equal(this.titleIdType, that.titleIdType) && Objects.equal(this.decoratedTitle, that.decoratedTitle) && Objects.equal(this.imageSize, that.imageSize);
    }

    return result;
  }

  public int hashCode() {
    // Seeds the array with super.hashCode() so the hash covers the inherited fields just as equals
    // does, keeping the hashes of equal objects equal.
    Object[] fields = new Object[]{Integer.valueOf(super.hashCode()), this.alternateText, this.titleId, this.heroImage, Boolean.valueOf(this.gradientRequired), this.text, this.titleIdType, this.decoratedTitle, this.imageSize};
    return Arrays.hashCode(fields);
  }

  /**
   * Prints only the fields declared in HeroTitle; inherited values such as type and version do not
   * appear in the output.
   */
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("alternateText", this.alternateText);
    helper.add("titleId", this.titleId);
    helper.add("heroImage", this.heroImage);
    helper.add("gradientRequired", this.gradientRequired);
    helper.add("text", this.text);
    helper.add("titleIdType", this.titleIdType);
    helper.add("decoratedTitle", this.decoratedTitle);
    helper.add("imageSize", this.imageSize);
    return helper.toString();
  }

  /**
   * Turns JSON into HeroTitle; the sub-parsers for nested types are built once per Parser and
   * reused for every field of every call.
   */
  public static class Parser extends JacksonJsonParserBase<HeroTitle> {
    private final Title.Parser mTitleParser;
    private final MapParser<String, String> mStringMapParser;
    private final ImageSize.Parser mImageSizeParser;
    private final SimpleParsers.StringParser mStringParser;
    private final EnumParser<ItemType> mItemTypeParser;
    private final Analytics.Parser mAnalyticsParser;

    /**
     * Each nested parser that needs an ObjectMapper gets the one passed here; all string fields
     * share the StringParser singleton, and the metadata map parser reads string keys and string
     * values.
     */
    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      this.mItemTypeParser = new EnumParser<>(ItemType.class);
      this.mAnalyticsParser = new Analytics.Parser(objectMapper);
      this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
      this.mTitleParser = new Title.Parser(objectMapper);
      this.mStringParser = SimpleParsers.StringParser.INSTANCE;
      this.mImageSizeParser = new ImageSize.Parser(objectMapper);
    }

    /**
     * Streaming entry point: runs parseInternal inside a trace named HeroTitle:Parse, with
     * endTrace in finally so the trace closes even when parsing throws; the parser must already be
     * on the object's START_OBJECT token.
     */
    public HeroTitle parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object object = proxy.beginTrace("HeroTitle:Parse");
      HeroTitle result;
      try {
        result = this.parseInternal(parser);
      } finally {
        proxy.endTrace(object);
      }
      return result;
    }

    /**
     * Tree entry point with the same tracing pattern under the name HeroTitle:ParseTree; topNode
     * must be a JSON object.
     */
    public HeroTitle parse(JsonNode topNode) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object object = proxy.beginTrace("HeroTitle:ParseTree");
      HeroTitle result;
      try {
        result = this.parseInternal(topNode);
      } finally {
        proxy.endTrace(object);
      }
      return result;
    }

    /**
     * Reads one object token by token, consuming tokens until JsonValidator.isInsideObject says
     * the object is done, and builds the result from a Builder local to this call.
     */
    private HeroTitle parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      Builder builder = new Builder();
      // Fails at once if the caller did not position the parser on START_OBJECT, because the loop
      // below assumes it is already inside the object.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

      // Each pass advances one token and acts only on FIELD_NAME; every value is fully consumed
      // within its pass, so the next nextToken lands on the following name or on the end of the
      // object.
      while(JsonValidator.isInsideObject(parser.nextToken())) {
        if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
          String currentName = parser.getCurrentName();
          // Steps from the name to its value so currentToken holds the value's token type, which
          // the branches below use to tell a JSON null from a real value.
          parser.nextToken();
          JsonToken currentToken = parser.getCurrentToken();

          try {
            // Two-step dispatch: the name switch maps a known key to an index, and any other key
            // leaves -1. For example, "titleId" gives 1, which reads a string into
            // builder.titleId, while "foo" stays -1 and falls to the default branch.
            byte fieldIndex = -1;
            switch(currentName) {
              case "decoratedTitle":
                fieldIndex = 6;
                break;
              case "heroImage":
                fieldIndex = 2;
                break;
              case "imageSize":
                fieldIndex = 8;
                break;
              case "titleIdType":
                fieldIndex = 12;
                break;
              case "text":
                fieldIndex = 4;
                break;
              case "type":
                fieldIndex = 7;
                break;
              case "gradientRequired":
                fieldIndex = 10;
                break;
              case "debugAttributes":
                fieldIndex = 11;
                break;
              case "version":
                fieldIndex = 9;
                break;
              case "titleId":
                fieldIndex = 1;
                break;
              case "alternateText":
                fieldIndex = 0;
                break;
              case "metadata":
                fieldIndex = 5;
                break;
              case "analytics":
                fieldIndex = 3;
                break;
            }

            switch(fieldIndex) {
              case 0:
                // A JSON null stores null without calling the sub-parser; because the builder
                // field is simply overwritten, a key repeated in the object keeps its last value,
                // and a later null clears an earlier one.
                builder.alternateText = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              case 1:
                builder.titleId = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              case 2:
                builder.heroImage = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              case 3:
                // analytics, metadata, type, version and debugAttributes are not declared in
                // HeroTitle.Builder but inherited, and they reach Item through super(builder).
                builder.analytics = currentToken == JsonToken.VALUE_NULL?null:this.mAnalyticsParser.parse(parser);
                break;
              case 4:
                builder.text = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              case 5:
                builder.metadata = currentToken == JsonToken.VALUE_NULL?null:this.mStringMapParser.parse(parser);
                break;
              case 6:
                builder.decoratedTitle = currentToken == JsonToken.VALUE_NULL?null:this.mTitleParser.parse(parser);
                break;
              case 7:
                builder.type = currentToken == JsonToken.VALUE_NULL?null:this.mItemTypeParser.parse(parser);
                break;
              case 8:
                builder.imageSize = currentToken == JsonToken.VALUE_NULL?null:this.mImageSizeParser.parse(parser);
                break;
              case 9:
                // version and gradientRequired are primitives that cannot hold null, so a JSON
                // null throws; the catch below reports it, and the field keeps its earlier value
                // (false for a gradientRequired that was never set).
                if(currentToken == JsonToken.VALUE_NULL) {
                  throw new JsonContractException("primitive field version can\'t be null");
                }

                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                break;
              case 10:
                if(currentToken == JsonToken.VALUE_NULL) {
                  throw new JsonContractException("primitive field gradientRequired can\'t be null");
                }

                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(parser);
                break;
              case 11:
                builder.debugAttributes = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              case 12:
                builder.titleIdType = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              default:
                // Unknown keys are skipped: skipChildren jumps over a whole nested object or array
                // and does nothing on a scalar, so the loop never treats a nested name as one of
                // this object's keys.
                parser.skipChildren();
            }
          } catch (JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing HeroTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }

      // Required fields are checked only after the whole object is read, so their order in the
      // JSON does not matter, and a field dropped by the catch above arrives here unset.
      JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
      JsonParsingUtils.checkNotNull(builder.heroImage, this, "heroImage");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      // The constructor checks titleId and heroImage again with Preconditions.
      return new HeroTitle(builder);
    }

    /**
     * Walks the object's field names in the node's own order, using the same name-to-index mapping
     * and null rules as the streaming version.
     */
    private HeroTitle parseInternal(JsonNode topNode) throws IOException, JsonContractException {
      // Rejects non-object input before any field is read.
      JsonParsingUtils.throwIfNotObject(topNode, "HeroTitle");
      Builder builder = new Builder();
      Iterator<String> itr = topNode.fieldNames();

      while(itr.hasNext()) {
        String fieldName = itr.next();
        // Fetches each value by name, so a nested object goes whole to its sub-parser and no token
        // skipping is needed.
        JsonNode node = topNode.get(fieldName);

        try {
          byte fieldIndex = -1;
          switch(fieldName) {
            case "decoratedTitle":
              fieldIndex = 6;
              break;
            case "heroImage":
              fieldIndex = 2;
              break;
            case "imageSize":
              fieldIndex = 8;
              break;
            case "titleIdType":
              fieldIndex = 12;
              break;
            case "text":
              fieldIndex = 4;
              break;
            case "type":
              fieldIndex = 7;
              break;
            case "gradientRequired":
              fieldIndex = 10;
              break;
            case "debugAttributes":
              fieldIndex = 11;
              break;
            case "version":
              fieldIndex = 9;
              break;
            case "titleId":
              fieldIndex = 1;
              break;
            case "alternateText":
              fieldIndex = 0;
              break;
            case "metadata":
              fieldIndex = 5;
              break;
            case "analytics":
              fieldIndex = 3;
              break;
          }

          // Unlike the streaming switch there is no default branch: an unknown key's -1 matches no
          // case, and its value, already isolated in node, is simply not read.
          switch(fieldIndex) {
            case 0:
              builder.alternateText = node.isNull()?null:this.mStringParser.parse(node);
              break;
            case 1:
              builder.titleId = node.isNull()?null:this.mStringParser.parse(node);
              break;
            case 2:
              builder.heroImage = node.isNull()?null:this.mStringParser.parse(node);
              break;
            case 3:
              builder.analytics = node.isNull()?null:this.mAnalyticsParser.parse(node);
              break;
            case 4:
              builder.text = node.isNull()?null:this.mStringParser.parse(node);
              break;
            case 5:
              builder.metadata = node.isNull()?null:this.mStringMapParser.parse(node);
              break;
            case 6:
              builder.decoratedTitle = node.isNull()?null:this.mTitleParser.parse(node);
              break;
            case 7:
              builder.type = node.isNull()?null:this.mItemTypeParser.parse(node);
              break;
            case 8:
              builder.imageSize = node.isNull()?null:this.mImageSizeParser.parse(node);
              break;
            case 9:
              // A JSON null for a primitive throws here, and the catch below reports it and moves
              // on, the same as in the streaming path.
              if(node.isNull()) {
                throw new JsonContractException("primitive field version can\'t be null");
              }

              builder.version = SimpleParsers.parsePrimitiveInt(node);
              break;
            case 10:
              if(node.isNull()) {
                throw new JsonContractException("primitive field gradientRequired can\'t be null");
              }

              builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(node);
              break;
            case 11:
              builder.debugAttributes = node.isNull()?null:this.mStringParser.parse(node);
              break;
            case 12:
              builder.titleIdType = node.isNull()?null:this.mStringParser.parse(node);
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HeroTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      // The same after-the-loop required-field checks as in the streaming path.
      JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
      JsonParsingUtils.checkNotNull(builder.heroImage, this, "heroImage");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new HeroTitle(builder);
    }
  }

  /**
   * Mutable holder filled by Parser or by hand; of the fields declared here, those left unset stay
   * null, except gradientRequired, which starts false.
   */
  public static class Builder extends com.amazon.atv.xrayv2.Item.Builder {
    public String alternateText;
    public String titleId;
    public String heroImage;
    public boolean gradientRequired;
    public String text;
    public String titleIdType;
    public Title decoratedTitle;
    public ImageSize imageSize;

    public Builder() {
    }
  }
}
