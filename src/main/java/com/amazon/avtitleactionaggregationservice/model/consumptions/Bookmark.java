/*
 * Holds an immutable bookmark record of two dates and two long values, each of them optional, and
 * builds it from JSON. The nested Parser accepts either a Jackson tree node or a streaming parser.
 * Both paths fill the mutable Builder field by field and hand it to the constructor, which wraps
 * every value in an Optional. Unknown fields are ignored and JSON nulls leave a field absent. A
 * field whose value fails to parse is reported through ServiceTypesProxy and left unset, and
 * parsing goes on with the next field.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class Bookmark {

  
  public final Optional<Date> startPosEpoch;

  
  public final Optional<Long> startPos;

  
  public final Optional<Date> updateTime;

  
  public final Optional<Long> totalLength;

  /**
   * A null in the builder becomes Optional.absent(), so a key missing from the JSON, an explicit
   * JSON null and a value that failed to parse all end up the same and cannot be told apart
   * afterwards.
   */
  public Bookmark(final Builder builder) {
    this.startPosEpoch = Optional.fromNullable(builder.startPosEpoch);
    this.startPos = Optional.fromNullable(builder.startPos);
    this.updateTime = Optional.fromNullable(builder.updateTime);
    this.totalLength = Optional.fromNullable(builder.totalLength);
  }

  /**
   * Two Optionals are equal when both are absent or both hold equal values, so bookmarks match
   * field by field on presence as well as on value.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Bookmark)) {
      return false;
    }
    final Bookmark other = (Bookmark) obj;
    return Objects.equal(this.startPosEpoch, other.startPosEpoch)
            && Objects.equal(this.startPos, other.startPos)
            && Objects.equal(this.updateTime, other.updateTime)
            && Objects.equal(this.totalLength, other.totalLength);
  }

  /**
   * Hashes the same four fields that equals compares, which keeps the two methods consistent.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{ 
            this.startPosEpoch, this.startPos, this.updateTime, this.totalLength 
        });
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("startPosEpoch", this.startPosEpoch);
    helper.add("startPos", this.startPos);
    helper.add("updateTime", this.updateTime);
    helper.add("totalLength", this.totalLength);
    return helper.toString();
  }


  /**
   * Unchecked staging area in which any field may stay null. Assigning to the builder later does
   * not change a Bookmark already built from it, though both share the same Date instances.
   */
  public static class Builder {
    public Date startPosEpoch;
    public Long startPos;
    public Date updateTime;
    public Long totalLength;
  }


  public static class Parser extends JacksonJsonParserBase<Bookmark> {
    
    /**
     * Shared singleton parsers: the two date fields go through DateParser, and startPos and
     * totalLength go through LongParser.
     */
    private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
    private final SimpleParsers.LongParser mTimeSecondsParser = SimpleParsers.LongParser.INSTANCE;
    

    
    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
    }

    
    /**
     * Tree path. Inside the switch, continue jumps to the next loop iteration, and names not
     * listed fall into default and are ignored.
     */
    private Bookmark parseInternal(JsonNode node)
            throws IOException, JsonContractException {
      // Rejects anything that is not a JSON object, such as an array or a bare number, before a
      // builder is made.
      JsonParsingUtils.throwIfNotObject(node, "Bookmark");
      Bookmark.Builder builder = new Bookmark.Builder();
      
      Iterator<String> iter = (Iterator<String>) node.fieldNames();
      while (iter.hasNext()) {
        String fieldName = iter.next();
        JsonNode fieldValue = node.get(fieldName);
        try {
          switch (fieldName) {
            case "startPosEpoch":
              
              // The null check comes first, so the value parser never sees a JSON null; the field
              // stays null and becomes absent.
              builder.startPosEpoch = (fieldValue.isNull() == true) ? null : mDateTimeParser.parse(fieldValue);
              continue;
              
            case "startPos":
              
              builder.startPos = (fieldValue.isNull() == true) ? null : mTimeSecondsParser.parse(fieldValue);
              continue;
              
            case "updateTime":
              
              builder.updateTime = (fieldValue.isNull() == true) ? null : mDateTimeParser.parse(fieldValue);
              continue;
              
            case "totalLength":
              
              builder.totalLength = (fieldValue.isNull() == true) ? null : mTimeSecondsParser.parse(fieldValue);
              continue;
            default:
              continue;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
              fieldName + " failed to parse" + " when parsing Bookmark so we may drop this"
                  + " from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Built even for an empty object {}, giving a Bookmark with all four fields absent.
      return new Bookmark(builder);
    }

    /**
     * Wraps the streaming path in a trace span, and the finally block ends the span even when
     * parsing throws.
     */
    @Override
    public Bookmark parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object identifier = proxy.beginTrace("Bookmark:Parse");
      try {
        return parseInternal(jsonParser);
      } finally {
        proxy.endTrace(identifier);
      }
    }

    /**
     * Same wrapping for tree input, under its own trace name so the two entry points can be told
     * apart.
     */
    @Override
    public Bookmark parse(final JsonNode jsonNode)
            throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object identifier = proxy.beginTrace("Bookmark:ParseTree");
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(identifier);
      }
    }

    
    /**
     * Streaming path. The parser must already sit on this object's START_OBJECT token, or
     * checkEqual rejects it.
     */
    private Bookmark parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
      Bookmark.Builder builder = new Bookmark.Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      JsonToken token = null;
      // Advances one token per pass and stops once isInsideObject rejects the token.
      while (JsonValidator.isInsideObject(token = parser.nextToken()) == true) {
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        String fieldName = parser.getCurrentName();
        // Moves from the field name onto its value, so each value parser starts on the value's own
        // token.
        parser.nextToken();
        JsonToken fieldToken = parser.getCurrentToken();
        try {
          switch (fieldName) {
            case "startPosEpoch":
              
              builder.startPosEpoch = (fieldToken == JsonToken.VALUE_NULL) ? null : mDateTimeParser.parse(parser);
              break;
              
            case "startPos":
              
              // A repeated key is parsed again, and the later value overwrites the earlier one in
              // the builder.
              builder.startPos = (fieldToken == JsonToken.VALUE_NULL) ? null : mTimeSecondsParser.parse(parser);
              break;
              
            case "updateTime":
              
              builder.updateTime = (fieldToken == JsonToken.VALUE_NULL) ? null : mDateTimeParser.parse(parser);
              break;
              
            case "totalLength":
              
              builder.totalLength = (fieldToken == JsonToken.VALUE_NULL) ? null : mTimeSecondsParser.parse(parser);
              break;
            default:
              // Skips the whole value of an unknown field. For "extra": {"a": 1} it jumps from
              // START_OBJECT to the matching END_OBJECT. Without this, "a" would be read as a
              // Bookmark field and the inner END_OBJECT could end this loop early. For a scalar
              // value skipChildren does nothing.
              parser.skipChildren();
              break;
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
              fieldName + " failed to parse" + " when parsing Bookmark so we may drop this"
                  + " from the response (if field was required). Will try to continue parsing.");
        }
      }
      return new Bookmark(builder);
    }
  }

}
