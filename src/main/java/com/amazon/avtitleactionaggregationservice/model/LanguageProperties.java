/*
 * Holds two optional lists of LanguageProperty, one for subtitles and one for audio, and reads
 * them from JSON by streaming tokens or from a tree node. Each list key has its own ListParser,
 * which wraps a LanguageProperty.Parser built with the same ObjectMapper, so reading the elements
 * is left to that class. Parser fills a mutable Builder, and the constructor wraps each list in an
 * Optional, so a missing key and an explicit null both become absent. A list that fails its
 * contract is reported and left unset, and the other list is still read. equals, hashCode and
 * toString cover both fields.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class LanguageProperties {

  @Nonnull
  public final Optional<ImmutableList<LanguageProperty>> subtitleProperties;
  @Nonnull
  public final Optional<ImmutableList<LanguageProperty>> audioProperties;

  public LanguageProperties(@Nonnull Builder builder) {
    // Each list is wrapped on its own, so {"audioProperties":[...]} gives present audio properties
    // and absent subtitle properties.
    this.subtitleProperties = Optional.fromNullable(builder.subtitleProperties);
    this.audioProperties = Optional.fromNullable(builder.audioProperties);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof LanguageProperties)) {
      return false;
    }
    final LanguageProperties other = (LanguageProperties) obj;
    // Two objects are equal only when both Optionals match, present or absent, element by element.
    return com.google.common.base.Objects.equal(this.subtitleProperties, other.subtitleProperties) &&
      com.google.common.base.Objects.equal(this.audioProperties, other.audioProperties);
  }

  @Override
  public int hashCode() {
    // Combines both hashes in field order, as 31*(31+hash(subtitle))+hash(audio), so it stays
    // consistent with equals.
    return Arrays.hashCode(new Object[] {
      this.subtitleProperties,
      this.audioProperties,
    });
  }

  /**
   * @return String representation of this object.
   */
  @Override
  public String toString() {
    MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
    stringHelper.add("subtitleProperties", this.subtitleProperties);
    stringHelper.add("audioProperties", this.audioProperties);
    return stringHelper.toString();
  }

  /**
   * Builder for LanguageProperties
   */
  public static class Builder {

    /**
     * Both fields stay null until the parser meets a non-null value for that key; a repeated key
     * overwrites the earlier list.
     */
    public ImmutableList<LanguageProperty> subtitleProperties;
    public ImmutableList<LanguageProperty> audioProperties;

  }

  /**
   * Parser for LanguageProperties
   */
  public static class Parser extends JacksonJsonParserBase<LanguageProperties> {

    private final ListParser<LanguageProperty> mSubtitlePropertiesParser;
    private final ListParser<LanguageProperty> mAudioPropertiesParser;

    public Parser(@Nonnull ObjectMapper objectMapper) {
      super(objectMapper);
      // Builds a separate list parser for each field, both from the ObjectMapper passed to this
      // parser.
      this.mSubtitlePropertiesParser = ListParser.newParser(new LanguageProperty.Parser(objectMapper));
      this.mAudioPropertiesParser = ListParser.newParser(new LanguageProperty.Parser(objectMapper));
    }

    private LanguageProperties parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      Builder builder = new Builder();
      // Precondition: the parser must already be on this object's START_OBJECT token; the caller
      // moves it there.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

      // The loop ends at this object's closing token. Each pass leaves the parser on the last
      // token of the field's value, so nested arrays never end the loop early.
      for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
        if (jt != JsonToken.FIELD_NAME) {
          continue;
        }

        final String fieldName = jp.getCurrentName();
        // Moves from the field name onto its value, which is either null, which the switch checks
        // for, or handed to a list parser.
        jt = jp.nextToken();

        final JsonToken currentToken = jp.getCurrentToken();
        try {
          switch (fieldName) {
            case "subtitleProperties":
              // A null token is checked before the list parser is called, so
              // {"subtitleProperties":null} leaves the field null and it becomes absent.
              builder.subtitleProperties = (currentToken == JsonToken.VALUE_NULL) ? null : mSubtitlePropertiesParser.parse(jp);
              break;
            case "audioProperties":
              builder.audioProperties = (currentToken == JsonToken.VALUE_NULL) ? null : mAudioPropertiesParser.parse(jp);
              break;
            default:
              // Skip parsing this Json value since it is not in the defined json model
              jp.skipChildren();
              break;
          }
        } catch (final JsonContractException e) {
          // A contract failure in one list is reported and skipped, so the other list is still
          // read and an object is still returned; an IOException is not caught here.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
              fieldName + " failed to parse when parsing LanguageProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return new LanguageProperties(builder);
    }

    @Nonnull
    @Override
    public LanguageProperties parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The trace token is ended in the finally block, so the trace is closed even when the list
      // parsers throw.
      final Object token = proxy.beginTrace("LanguageProperties:Parse");
      try {
        return this.parseInternal(jp);
      } finally {
        proxy.endTrace(token);
      }
    }

    @Nonnull
    @Override
    public LanguageProperties parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object token = proxy.beginTrace("LanguageProperties:ParseTree");
      try {
        // The tree path throws at once for a non-object node, before any field is read.
        JsonParsingUtils.throwIfNotObject(jsonNode, "LanguageProperties");
        Builder builder = new Builder();

        // Iterates the keys of an already parsed tree, so unknown keys such as {"other":[1]} need
        // no skipping and are simply ignored.
        for (Iterator<String> fieldNames = jsonNode.fieldNames(); fieldNames.hasNext();) {
          final String fieldName = fieldNames.next();
          final JsonNode fieldValue = jsonNode.get(fieldName);

          try {
            switch (fieldName) {
              case "subtitleProperties":
                // isNull() detects a JSON null node, which leaves the list unset; any other value
                // goes to the list parser, and a contract failure there lands in the catch below.
                builder.subtitleProperties = (fieldValue.isNull()) ? null : mSubtitlePropertiesParser.parse(fieldValue);
                break;
              case "audioProperties":
                builder.audioProperties = (fieldValue.isNull()) ? null : mAudioPropertiesParser.parse(fieldValue);
                break;
              default:
                // Skip parsing this Json value since it is not in the defined json model
                break;
            }
          } catch (final JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                fieldName + " failed to parse when parsing LanguageProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
        return new LanguageProperties(builder);
      } finally {
        proxy.endTrace(token);
      }
    }
  }
}
