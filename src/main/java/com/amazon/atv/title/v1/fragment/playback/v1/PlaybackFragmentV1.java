/*
 * Models a playback fragment that adds a list of playback options to the fields it inherits from
 * PlaybackFragment, and parses it from JSON by streaming tokens or from a tree node. Both paths
 * write version and validUntil into fields the Builder inherits and options into its own field,
 * then check that version is set before building the immutable result. Option elements are handed
 * to PlaybackOption.Parser through a ListParser. Per-field contract errors are logged through
 * ServiceTypesProxy and parsing continues, but a missing version is still checked once every key
 * has been read.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class PlaybackFragmentV1 extends PlaybackFragment {
  public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV1> {
    /**
     * Built once for each Parser: the list parser wraps a PlaybackOption.Parser that shares this
     * ObjectMapper, and both string parsers are the same StringParser singleton.
     */
    private final ListParser<PlaybackOption> mPlaybackOptionListParser;
    private final SimpleParsers.StringParser mFragmentVersionParser;
    private final SimpleParsers.StringParser mValidUntilTimestampParser;

    /**
     * Constructor.
     */
    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      this.mPlaybackOptionListParser = ListParser.newParser(new PlaybackOption.Parser(objectMapper));
      this.mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
      this.mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Nonnull
    @Override
    public PlaybackFragmentV1 parse(@Nonnull final JsonParser recursiveParser) throws IOException,
            JsonParseException,
            JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PlaybackFragmentV1:Parse");
      try {
        return parseInternal(recursiveParser);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Nonnull
    @Override
    public PlaybackFragmentV1 parse(@Nonnull final JsonNode root) throws IOException,
            JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PlaybackFragmentV1:ParseTree");
      try {
        return parseInternal(root);
      } finally {
        proxy.endTrace(trace);
      }
    }

    /**
     * Streaming path: the parser must sit on START_OBJECT; checkEqual rejects any other current
     * token before any key is read.
     */
    private PlaybackFragmentV1 parseInternal(@Nonnull final JsonParser recursiveParser) throws IOException,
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
            case "version":
              // A JSON null stores null without calling the parser, so a null version fails the
              // check after the loop, while null options or validUntil simply end up unset.
              builder.version = currentToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(recursiveParser);
              break;
            case "options":
              builder.options = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackOptionListParser.parse(recursiveParser);
              break;
            case "validUntil":
              // validUntil is kept as the string the StringParser returns; it isn't converted to a
              // time here.
              builder.validUntil = currentToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(recursiveParser);
              break;
            default:
              // Skips the whole value of an unknown key, nested objects and arrays included, so
              // their inner keys aren't taken as this fragment's keys.
              recursiveParser.skipChildren();
              break;
          }
        } catch (JsonContractException e) {
          // A failure in one key is logged and the loop moves to the next key; if that key was
          // version, the check after the loop still sees null.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                  fieldName + " failed to parse when parsing PlaybackFragmentV1 so we may drop this from the response (if field was required). " +
                  "Will try to continue parsing.");
        }
      }

      // version is the only required field, and checking it after the loop covers a missing key,
      // an explicit null and a failed parse alike.
      JsonParsingUtils.checkNotNull(builder.version, this, "version");

      return new PlaybackFragmentV1(builder);
    }

    /**
     * Tree path: the same per-key rules as the streaming path, reading each value node by name and
     * ignoring unknown keys.
     */
    private PlaybackFragmentV1 parseInternal(@Nonnull final JsonNode root) throws IOException,
            JsonContractException {
      JsonParsingUtils.throwIfNotObject(root, "PlaybackFragmentV1");

      final Builder builder = new Builder();

      for (final Iterator<String> iterator = root.fieldNames(); iterator.hasNext(); ) {
        final String fieldName = iterator.next();
        final JsonNode node = root.get(fieldName);

        try {
          switch (fieldName) {
            case "version":
              builder.version = node.isNull() ? null : mFragmentVersionParser.parse(node);
              break;
            case "options":
              builder.options = node.isNull() ? null : mPlaybackOptionListParser.parse(node);
              break;
            case "validUntil":
              builder.validUntil = node.isNull() ? null : mValidUntilTimestampParser.parse(node);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                  fieldName + " failed to parse when parsing PlaybackFragmentV1 so we may drop this from the response (if field was required). " +
                  "Will try to continue parsing.");
        }
      }

      JsonParsingUtils.checkNotNull(builder.version, this, "version");

      return new PlaybackFragmentV1(builder);
    }
  }

  /**
   * Storage for builder state during parsing.
   */
  public static class Builder extends PlaybackFragment.Builder {
    /**
     * Only options is declared here; version and validUntil are assigned on fields inherited from
     * the parent builder.
     */
    public ImmutableList<PlaybackOption> options;
  }


  public final Optional<ImmutableList<PlaybackOption>> options;

  public PlaybackFragmentV1(@Nonnull final Builder builder) {
    super(builder);
    // A missing, null or failed options value becomes Optional.absent.
    this.options = Optional.fromNullable(builder.options);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PlaybackFragmentV1)) {
      return false;
    }
    final PlaybackFragmentV1 that = (PlaybackFragmentV1) obj;

    // Parent fields are compared through super.equals and hashed through super.hashCode, which
    // keeps equals and hashCode consistent.
    return super.equals(obj) &&
            Objects.equal(this.options, that.options);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), options});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    // Only options is printed; inherited fields don't appear in this string.
    toStringHelper.add("options", options);
    return toStringHelper.toString();
  }
}
