/*
 * Holds one slate image's URL, type and display-time bounds, and builds it from a JSON object
 * along two paths: a Jackson tree (JsonNode) walk and a token-stream (JsonParser) walk. Both paths
 * fill a mutable Builder key by key and map an explicit JSON null to a null field. They then hand
 * the builder to the SlateModel constructor, which wraps URL and type in Optional and replaces
 * missing or non-positive durations with RapidRecapConfig defaults. A key whose value fails its
 * contract is reported and left unset while parsing goes on.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.content.config.RapidRecapConfig;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * This class holds the attributes of a slate image.
 *
 * <pre>
 * 1) mUrl               : URL of the slate image to be fetched from
 * 2) mType              : Intro or Outro slate type
 * 3) mMinDisplayDuration: Minimum time in seconds to display the slate image
 * 4) mMaxDisplayDuration: Maximum display time in seconds
 * </pre>
 */
public class SlateModel {
  /**
   * Absent when the JSON had no url key, had null there, or its value failed to parse.
   */
  public final Optional<String> mUrl;
  public final Optional<SlateType> mType;
  /**
   * Either the parsed value, when it was above zero, or the RapidRecapConfig default; being a
   * primitive int it is never null.
   */
  public final int mMinDisplayDurationInSeconds;
  public final int mMaxDisplayDurationInSeconds;

  public SlateModel(@Nonnull final Builder builder) {

    Preconditions.checkNotNull(builder, "builder");

    mUrl = Optional.fromNullable(builder.mUrl);
    mType = Optional.fromNullable(builder.mType);

    /* Note: If min/max duration time is not provided or is not positive then default min/max
     * duration values are taken from RapidRecapConfig.
     */
    if(builder.mSlateMinDisplayDurationInSeconds != null &&
            builder.mSlateMinDisplayDurationInSeconds > 0) {
        // For example, minDisplayDuration 4 keeps 4, while 0, -2, null or a missing key all fall
        // through to the config default below.
        mMinDisplayDurationInSeconds = builder.mSlateMinDisplayDurationInSeconds;
    }
    else {
        mMinDisplayDurationInSeconds =
                RapidRecapConfig.SingletonHolder.INSTANCE.getDefaultSlateMinDurationSec();
    }

    // The maximum is resolved by the same rule, separately from the minimum: maxDisplayDuration 30
    // stays 30 and -1 takes the config default.
    if(builder.mSlateMaxDisplayDurationInSeconds != null &&
            builder.mSlateMaxDisplayDurationInSeconds > 0) {
        mMaxDisplayDurationInSeconds = builder.mSlateMaxDisplayDurationInSeconds;
    }
    else {
    mMaxDisplayDurationInSeconds =
            RapidRecapConfig.SingletonHolder.INSTANCE.getDefaultSlateMaxDurationSec();
    }
  }

  public int getMaxDisplayDurationInSeconds() {
    return mMaxDisplayDurationInSeconds;
  }

  public int getMinDisplayDurationInSeconds() {
    return mMinDisplayDurationInSeconds;
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper str = MoreObjects.toStringHelper(this);
    str.add("url", mUrl);
    str.add("type", mType);
    str.add("minDisplayDurationInSec", mMinDisplayDurationInSeconds);
    str.add("maxDisplayDurationInSec", mMaxDisplayDurationInSeconds);
    return str.toString();
  }

  /**
   * Mutable holder the parsers fill; a null here becomes Optional.absent() or a config default on
   * construction. Its public fields let callers of the two-argument stream overload pre-set values
   * that matching keys then overwrite.
   */
  public static class Builder {
    public String mUrl;
    public SlateType mType;
    public Integer mSlateMinDisplayDurationInSeconds;
    public Integer mSlateMaxDisplayDurationInSeconds;
  }

  public static class Parser extends PlaybackResourcesParserBase<SlateModel> {

    private static final String URL_RESPONSE_KEY = "url";
    private static final String TYPE_RESPONSE_KEY = "type";
    private static final String SLATE_MIN_DISPLAY_DURATION_RESPONSE_KEY = "minDisplayDuration";
    private static final String SLATE_MAX_DISPLAY_DURATION_RESPONSE_KEY = "maxDisplayDuration";

    private final SimpleParsers.StringParser mUrlParser = SimpleParsers.StringParser.INSTANCE;
    private final EnumParser<SlateType> mTypeParser = new EnumParser<>(SlateType.class);
    private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

    public Parser(final ObjectMapper mapper) {
      super(mapper, SlateModel.class);
    }

    @Override
    public SlateModel parseInternal(@Nonnull final JsonNode json)
        throws IOException, JsonContractException {
      // Rejects a non-object node before any key is read, so an array or scalar stops the parse
      // instead of yielding an empty model.
      JsonParsingUtils.throwIfNotObject(json, SlateModel.class.getSimpleName());
      Builder builder = new Builder();

      // Each key of the object node is visited once; keys not listed below reach the default case
      // and leave the builder untouched.
      for (Iterator<String> iterator = json.fieldNames(); iterator.hasNext();) {
        final String fieldName = iterator.next();
        final JsonNode field = json.get(fieldName);

        try {
          switch (fieldName) {
          case URL_RESPONSE_KEY:
            // An explicit null leaves the field null, which the constructor turns into
            // Optional.absent().
            builder.mUrl = !field.isNull() ? mUrlParser.parse(field) : null;
            break;
          case TYPE_RESPONSE_KEY:
            builder.mType = !field.isNull() ? mTypeParser.parse(field) : null;
            break;
          case SLATE_MIN_DISPLAY_DURATION_RESPONSE_KEY:
            builder.mSlateMinDisplayDurationInSeconds =
                !field.isNull() ? mIntegerParser.parse(field) : null;
            break;
          case SLATE_MAX_DISPLAY_DURATION_RESPONSE_KEY:
            builder.mSlateMaxDisplayDurationInSeconds =
                !field.isNull() ? mIntegerParser.parse(field) : null;
            break;
          default:
            // Unknown field
          }

        } catch (JsonContractException e) {
          // Only JsonContractException is contained per key: the failure is reported with the key
          // name, that builder field keeps its earlier value (null unless set), and the loop moves
          // on, while other exceptions propagate.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e,
              fieldName
                  + " failed to parse when parsing SlateResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return new SlateModel(builder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SlateModel parseInternal(@Nonnull final JsonParser jp)
        throws IOException, JsonContractException {
      // Starts from an empty builder; the two-argument overload parses on top of pre-filled values
      // instead.
      return parseInternal(jp, new Builder());
    }

    public SlateModel parseInternal(@Nonnull final JsonParser jp, @Nonnull final Builder builder)
        throws IOException {

      // The parser must already sit on the object's START_OBJECT token; the loop below then reads
      // tokens until that object ends.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

      for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token =
          jp.nextToken()) {

        if (token == JsonToken.FIELD_NAME) {
          final String fieldName = jp.getCurrentName();
          // Advances onto the value so both the null check and the value parsers look at the value
          // token, not the key.
          jp.nextToken();
          JsonToken valueToken = jp.getCurrentToken();

          try {
            switch (fieldName) {
            case URL_RESPONSE_KEY:
              builder.mUrl = valueToken != JsonToken.VALUE_NULL ? mUrlParser.parse(jp) : null;
              break;
            case TYPE_RESPONSE_KEY:
              builder.mType = valueToken != JsonToken.VALUE_NULL ? mTypeParser.parse(jp) : null;
              break;
            case SLATE_MIN_DISPLAY_DURATION_RESPONSE_KEY:
              builder.mSlateMinDisplayDurationInSeconds =
                  valueToken != JsonToken.VALUE_NULL ? mIntegerParser.parse(jp) : null;
              break;
            case SLATE_MAX_DISPLAY_DURATION_RESPONSE_KEY:
              builder.mSlateMaxDisplayDurationInSeconds =
                  valueToken != JsonToken.VALUE_NULL ? mIntegerParser.parse(jp) : null;
              break;
            default:
              // Consumes a whole nested object or array under an unknown key so its inner tokens
              // are not taken for this object's keys; for a scalar value it does nothing.
              jp.skipChildren();
              // Unknown field
            }

          } catch (JsonContractException e) {
            // Same recovery as the tree path; a key repeated in the stream is parsed again and the
            // last successful value wins.
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                e,
                fieldName
                    + " failed to parse when parsing SlatesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return new SlateModel(builder);
    }
  }

}
