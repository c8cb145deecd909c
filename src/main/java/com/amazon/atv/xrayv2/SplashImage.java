/*
 * Defines an immutable splash-image item and a Jackson parser that builds it from either a
 * JsonNode tree or a streaming JsonParser. The item holds an identifier, a string-to-string image
 * map and an optional description, on top of the state inherited from Item. Each public parse
 * method wraps a private parseInternal in a begin/end trace on the shared ServiceTypesProxy
 * singleton. Each parseInternal fills a mutable Builder field by field, then logs and moves past
 * any field that breaks the JSON contract. It then checks the required fields before the
 * constructor copies the builder into final fields.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Container for SplashImage types
 */
public class SplashImage extends Item {

  public final String identifier;
  public final ImmutableMap<String, String> images;
  public final Optional<String> imageDescription;

  public SplashImage(final Builder builder) {
    super(builder);
    // identifier and images are required: a null in the builder makes Preconditions.checkNotNull
    // throw NullPointerException with the given message, while imageDescription may be left unset.
    this.identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
    this.images = Preconditions.checkNotNull(builder.images, "Unexpected null field: images");
    // Optional.fromNullable turns a null description into Optional.absent(), so this field itself
    // is never null and callers test isPresent() instead.
    this.imageDescription = Optional.fromNullable(builder.imageDescription);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof SplashImage)) {
      return false;
    }

    final SplashImage other = (SplashImage) obj;
    // Equality covers the inherited Item state through super.equals plus the three own fields;
    // Objects.equal treats two nulls as equal.
    return super.equals(other)
      && Objects.equal(this.identifier, other.identifier)
      && Objects.equal(this.images, other.images)
      && Objects.equal(this.imageDescription, other.imageDescription);
  }

  @Override
  public int hashCode() {
    // Hashes super.hashCode() together with the same own fields that equals compares, so equal
    // objects get equal hashes.
    return Arrays.hashCode(new Object[] {super.hashCode(), identifier, images, imageDescription});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

    // The constructor makes identifier, images and imageDescription non-null, so each of these
    // checks passes; inherited fields are not printed.
    if (identifier != null) {
      helper.add("identifier", identifier);
    }

    if (images != null) {
      helper.add("images", images);
    }

    if (imageDescription != null) {
      helper.add("imageDescription", imageDescription);
    }

    return helper.toString();
  }

  /**
   * Mutable holder that the parser fills before construction; a null field means the value was
   * absent, explicitly null or failed to parse, and imageDescription stays a plain String until
   * the constructor wraps it.
   */
  public static class Builder extends Item.Builder {
    public String identifier;
    public ImmutableMap<String, String> images;
    public String imageDescription;
  }

  /**
   * Responsible for parsing json representation of SplashImage into SplashImage object
   */
  public static class Parser extends JacksonJsonParserBase<SplashImage> {
    /**
     * One map parser serves both metadata and images, since both are string-to-string maps.
     */
    private final MapParser<String, String> mStringMapParser;
    private final Analytics.Parser mAnalyticsParser;
    private final SimpleParsers.StringParser mStringParser;
    /**
     * Turns the "type" value into an ItemType constant.
     */
    private final EnumParser<ItemType> mItemTypeParser = new EnumParser<ItemType>(ItemType.class);

    public Parser(final ObjectMapper mapper) {
      super(mapper);
      mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
      mAnalyticsParser = new Analytics.Parser(mapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    /**
     * Parsing the given {@code jsonNode} representing a json object of type SplashImage into a SplashImage instance
     * @param jsonNode a json representation of SplashImage object
     * @return An instance of SplashImage
     * @exception IOException Input source is not well formed
     * @exception JsonContractException Cannot even salvaged required fields (those marked with (R) from parsing jsonNode
     */
    @Override
    public SplashImage parse(final JsonNode jsonNode) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace is ended in the finally block, so it is closed even when parsing throws.
      final Object trace = proxy.beginTrace("SplashImage:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private SplashImage parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
      // Only a JSON object is accepted as the root of a SplashImage.
      JsonParsingUtils.throwIfNotObject(jsonNode, "SplashImage");
      final SplashImage.Builder builder = new SplashImage.Builder();

      final Iterator<String> fieldNames = jsonNode.fieldNames();
      // Fields are matched by name, so their order in the JSON does not matter; names outside the
      // switch fall to default and are ignored.
      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        JsonNode fieldValue = jsonNode.get(fieldName);
        try {
          switch(fieldName) {
            case "version":
              // version is parsed as a primitive int, so an explicit null is rejected. The
              // exception is caught below and logged, which leaves builder.version null for the
              // required-field check.
              if (fieldValue.isNull()) {
                throw new JsonContractException("primitive field version can't be null");
              }
              Integer version = SimpleParsers.parsePrimitiveInt(fieldValue);
              builder.version = version;
              break;
            case "type":
              // For the other fields an explicit JSON null leaves the builder field null, exactly
              // as if the field were missing.
              ItemType type = fieldValue.isNull() ? null : mItemTypeParser.parse(fieldValue);
              builder.type = type;
              break;
            case "metadata":
              ImmutableMap<String, String> metadata = fieldValue.isNull() ? null : mStringMapParser.parse(fieldValue);
              builder.metadata = metadata;
              break;
            case "analytics":
              Analytics analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
              builder.analytics = analytics;
              break;
            case "debugAttributes":
              String debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
              builder.debugAttributes = debugAttributes;
              break;
            case "identifier":
              String identifier = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
              builder.identifier = identifier;
              break;
            case "images":
              ImmutableMap<String, String> images = fieldValue.isNull() ? null : mStringMapParser.parse(fieldValue);
              builder.images = images;
              break;
            case "imageDescription":
              String imageDescription = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
              builder.imageDescription = imageDescription;
              break;
            default:
              break;
          }
        } catch (final JsonContractException jce) {
          // all we can do when hit with contract exception here, is to log the exception and hope the final validation would succeed
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SplashImage so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Required fields are checked only after the loop, so a field that failed earlier is caught
      // here. For example, {"version":1,"type":…,"identifier":"a"} has no "images" and fails this
      // check, while metadata, analytics, debugAttributes and imageDescription may all be missing.
      JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
      JsonParsingUtils.checkNotNull(builder.images, this, "images");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new SplashImage(builder);
    }

    /**
     * Parsing the given {@code jsonParser} representing a json object of type SplashImage into a SplashImage instance
     * @param jsonParser a json representation of SplashImage object
     * @return An instance of SplashImage
     * @exception IOException Input source is not well formed
     * @exception JsonContractException Cannot even salvaged required fields (those marked with (R) from parsing jsonParser
     */
    @Override
    public SplashImage parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("SplashImage:Parse");
      try {
        return parseInternal(jsonParser);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private SplashImage parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final SplashImage.Builder builder = new SplashImage.Builder();
      // The caller must have already advanced the parser onto the object's START_OBJECT token.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      // Walks the object token by token for as long as JsonValidator.isInsideObject accepts the
      // current token.
      for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
        // Only field names start a dispatch; any other token seen at this level is passed over.
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        String fieldName = jp.getCurrentName();
        // Moves onto the value first, so the token shows whether it is VALUE_NULL before the
        // matching sub-parser is chosen.
        token = jp.nextToken();
        try {
          switch (fieldName) {
            case "version":
              // As in the tree path, a null version throws inside the try, gets logged, and leaves
              // version unset for the final check.
              if (token == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field version can't be null");
              }
              Integer version = SimpleParsers.parsePrimitiveInt(jp);
              builder.version = version;
              break;
            case "type":
              ItemType type = token == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp);
              builder.type = type;
              break;
            case "metadata":
              ImmutableMap<String, String> metadata = token == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
              builder.metadata = metadata;
              break;
            case "analytics":
              Analytics analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
              builder.analytics = analytics;
              break;
            case "debugAttributes":
              String debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
              builder.debugAttributes = debugAttributes;
              break;
            case "identifier":
              String identifier = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
              builder.identifier = identifier;
              break;
            case "images":
              ImmutableMap<String, String> images = token == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
              builder.images = images;
              break;
            case "imageDescription":
              String imageDescription = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
              builder.imageDescription = imageDescription;
              break;
            default:
              // An unknown field's value may be a nested object or array. skipChildren jumps past
              // all of it, so inner field names are not mistaken for fields of this object; for a
              // scalar value the call does nothing.
              jp.skipChildren();
              break;
          }
        } catch (final JsonContractException jce) {
          // all we can do when hit with contract exception here, is to log the exception and hope the final validation would succeed
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SplashImage so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Same required set as the tree path: identifier, images, type and version must all have
      // been read for construction to proceed.
      JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
      JsonParsingUtils.checkNotNull(builder.images, this, "images");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      return new SplashImage(builder);
    }
  }
}
