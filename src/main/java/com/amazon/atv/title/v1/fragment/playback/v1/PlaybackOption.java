/*
 * Describes one playback choice: an optional playback token, an optional asin string, an optional
 * list of DisplayTreatment values and optional rental terms. The nested Parser reads it from JSON
 * either by streaming tokens or from a tree node, filling a mutable Builder that the constructor
 * wraps into Optionals. Each key is handed to its own sub-parser: strings use the shared
 * StringParser, the treatment list uses an EnumParser over DisplayTreatment inside a ListParser,
 * and rental terms go to RentalTerms.Parser. No field is required, and contract errors in one key
 * are logged through ServiceTypesProxy without stopping the others.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PlaybackOption {
  public static class Parser extends JacksonJsonParserBase<PlaybackOption> {
    /**
     * Sub-parsers are created once per Parser and reused for every option; the rental terms parser
     * shares this ObjectMapper.
     */
    private final ListParser<DisplayTreatment> mDisplayTreatmentListParser;
    private final RentalTerms.Parser mRentalTermsParser;
    private final SimpleParsers.StringParser mPlaybackTokenParser;
    private final SimpleParsers.StringParser mASINParser;

    /**
     * Constructor.
     */
    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      this.mDisplayTreatmentListParser = ListParser.newParser(new EnumParser<>(DisplayTreatment.class));
      this.mRentalTermsParser = new RentalTerms.Parser(objectMapper);
      this.mPlaybackTokenParser = SimpleParsers.StringParser.INSTANCE;
      this.mASINParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Nonnull
    @Override
    public PlaybackOption parse(@Nonnull final JsonParser recursiveParser) throws IOException,
            JsonParseException,
            JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PlaybackOption:Parse");
      try {
        return parseInternal(recursiveParser);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Nonnull
    @Override
    public PlaybackOption parse(@Nonnull final JsonNode root) throws IOException,
            JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PlaybackOption:ParseTree");
      try {
        return parseInternal(root);
      } finally {
        proxy.endTrace(trace);
      }
    }

    /**
     * Streaming path: the parser must sit on START_OBJECT; checkEqual rejects any other current
     * token before a key is read.
     */
    private PlaybackOption parseInternal(@Nonnull final JsonParser recursiveParser) throws IOException,
            JsonParseException,
            JsonContractException {
      final Builder builder = new Builder();

      JsonValidator.checkEqual(JsonToken.START_OBJECT,
              recursiveParser.getCurrentToken(),
              recursiveParser);

      JsonToken currentToken;
      while (JsonValidator.isInsideObject(currentToken = recursiveParser.nextToken())) {
        if (currentToken != JsonToken.FIELD_NAME) {
          continue;
        }

        final String fieldName = recursiveParser.getCurrentName();

        recursiveParser.nextToken();
        currentToken = recursiveParser.getCurrentToken();

        try {
          switch (fieldName) {
            case "playbackToken":
              // A JSON null stores null without calling the sub-parser, so the field becomes
              // absent instead of raising an error.
              builder.playbackToken = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackTokenParser.parse(recursiveParser);
              break;
            case "playbackAsin":
              builder.playbackAsin = currentToken == JsonToken.VALUE_NULL ? null : mASINParser.parse(recursiveParser);
              break;
            case "displayTreatments":
              // Each array element is read by the EnumParser for DisplayTreatment, which matches
              // it against that enum's constants.
              builder.displayTreatments = currentToken == JsonToken.VALUE_NULL ? null : mDisplayTreatmentListParser.parse(recursiveParser);
              break;
            case "rentalTerms":
              // Delegates the nested value to RentalTerms.Parser while the parser sits on that
              // value's first token.
              builder.rentalTerms = currentToken == JsonToken.VALUE_NULL ? null : mRentalTermsParser.parse(recursiveParser);
              break;
            default:
              // Skips the whole value of an unknown key, nested objects and arrays included, so
              // their inner keys aren't read as this option's keys.
              recursiveParser.skipChildren();
              break;
          }
        } catch (JsonContractException e) {
          // A contract error leaves only this key unset; the loop goes on with the next key, and
          // errors other than JsonContractException end the parse.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                  fieldName + " failed to parse when parsing PlaybackOption so we may drop this from the response (if field was required). " +
                  "Will try to continue parsing.");
        }
      }

      // With no required field, an empty object yields an option whose four fields are all absent.
      return new PlaybackOption(builder);
    }

    /**
     * Tree path: the same per-key rules, applied to value nodes looked up by name, with unknown
     * keys ignored.
     */
    private PlaybackOption parseInternal(@Nonnull final JsonNode root) throws IOException,
            JsonContractException {
      JsonParsingUtils.throwIfNotObject(root, "PlaybackOption");

      final Builder builder = new Builder();

      for (final Iterator<String> iterator = root.fieldNames(); iterator.hasNext(); ) {
        final String fieldName = iterator.next();
        final JsonNode node = root.get(fieldName);

        try {
          switch (fieldName) {
            case "playbackToken":
              builder.playbackToken = node.isNull() ? null : mPlaybackTokenParser.parse(node);
              break;
            case "playbackAsin":
              builder.playbackAsin = node.isNull() ? null : mASINParser.parse(node);
              break;
            case "displayTreatments":
              builder.displayTreatments = node.isNull() ? null : mDisplayTreatmentListParser.parse(node);
              break;
            case "rentalTerms":
              builder.rentalTerms = node.isNull() ? null : mRentalTermsParser.parse(node);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                  fieldName + " failed to parse when parsing PlaybackOption so we may drop this from the response (if field was required). " +
                  "Will try to continue parsing.");
        }
      }

      return new PlaybackOption(builder);
    }
  }

  /**
   * Storage for builder state during parsing.
   */
  public static class Builder {
    /**
     * Every field starts as null and stays null when its key is missing, null or failed to parse.
     */
    public String playbackToken;
    public String playbackAsin;
    public ImmutableList<DisplayTreatment> displayTreatments;
    public RentalTerms rentalTerms;
  }


  public final Optional<String> playbackToken;
  public final Optional<String> playbackAsin;
  public final Optional<ImmutableList<DisplayTreatment>> displayTreatments;
  public final Optional<RentalTerms> rentalTerms;

  /**
   * Optional.fromNullable turns each null builder field into Optional.absent, so readers never see
   * null.
   */
  public PlaybackOption(@Nonnull final Builder builder) {
    this.playbackToken = Optional.fromNullable(builder.playbackToken);
    this.playbackAsin = Optional.fromNullable(builder.playbackAsin);
    this.displayTreatments = Optional.fromNullable(builder.displayTreatments);
    this.rentalTerms = Optional.fromNullable(builder.rentalTerms);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PlaybackOption)) {
      return false;
    }
    final PlaybackOption that = (PlaybackOption) obj;

    // The four Optionals are compared by value, so two options that both lack a field still match
    // on it.
    return Objects.equal(this.playbackToken, that.playbackToken) &&
      Objects.equal(this.playbackAsin, that.playbackAsin) &&
      Objects.equal(this.displayTreatments, that.displayTreatments) &&
      Objects.equal(this.rentalTerms, that.rentalTerms);
  }

  @Override
  public int hashCode() {
    // Hashes the same four Optionals that equals compares, keeping the two consistent.
    return Arrays.hashCode(new Object[] {playbackToken, playbackAsin, displayTreatments, rentalTerms});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    toStringHelper.add("playbackToken", playbackToken);
    toStringHelper.add("playbackAsin", playbackAsin);
    toStringHelper.add("displayTreatments", displayTreatments);
    toStringHelper.add("rentalTerms", rentalTerms);
    return toStringHelper.toString();
  }
}
