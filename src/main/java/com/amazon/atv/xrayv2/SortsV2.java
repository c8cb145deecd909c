package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * End points providing lists of sorts
 */
public class SortsV2 extends SortsBase {

  /**
   * Never null once constructed, because the constructor rejects a builder without a list.
   */
  public final ImmutableList<SortBase> sortList;

  /**
   * Inherited fields are taken by the superclass constructor. A null builder.sortList throws
   * NullPointerException here rather than producing a partial object.
   */
  public SortsV2(final Builder builder) {
    super(builder);
    this.sortList = Preconditions.checkNotNull(builder.sortList, "Unexpected null field: sortList");
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof SortsV2)) {
      return false;
    }

    final SortsV2 other = (SortsV2) obj;
    // Any SortsV2 (or subclass) with equal superclass state and an equal sortList compares equal,
    // so hashCode must mix in the same two parts.
    return super.equals(other) && Objects.equal(this.sortList, other.sortList);
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with sortList so objects that are equal under equals hash the
    // same.
    return Arrays.hashCode(new Object[] {super.hashCode(), sortList});
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

    if (sortList != null) {
      helper.add("sortList", sortList);
    }

    return helper.toString();
  }

  /**
   * Fields stay null until a parser assigns them. The SortsV2 constructor enforces which ones must
   * be set.
   */
  public static class Builder extends SortsBase.Builder {
    public ImmutableList<SortBase> sortList;
  }

  /**
   * Responsible for parsing json representation of SortsV2 into SortsV2 object
   */
  public static class Parser extends JacksonJsonParserBase<SortsV2> {
    private final ListParser<SortBase> mSortBaseListParser;

    public Parser(final ObjectMapper mapper) {
      super(mapper);
      // Each list element is parsed by a SortBase.Parser that shares this parser's ObjectMapper.
      mSortBaseListParser = ListParser.newParser(new SortBase.Parser(mapper));
    }

    /**
     * Parsing the given {@code jsonNode} representing a json object of type SortsV2 into a SortsV2 instance
     * @param jsonNode a json representation of SortsV2 object
     * @return An instance of SortsV2
     * @exception IOException Input source is not well formed
     * @exception JsonContractException Cannot even salvaged required fields (those marked with (R) from parsing jsonNode
     */
    @Override
    public SortsV2 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("SortsV2:ParseTree");
      // The trace is ended in finally, so it is closed even when parsing throws.
      try {
        return parseInternal(jsonNode);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private SortsV2 parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
      // Rejects a node that is not a JSON object before any field is read.
      JsonParsingUtils.throwIfNotObject(jsonNode, "SortsV2");
      final SortsV2.Builder builder = new SortsV2.Builder();

      final Iterator<String> fieldNames = jsonNode.fieldNames();
      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        JsonNode fieldValue = jsonNode.get(fieldName);
        try {
          switch(fieldName) {
            case "version":
              // A null version is a contract failure for this field only. The catch below logs it
              // and leaves builder.version unset, and parsing goes on.
              if (fieldValue.isNull()) {
                throw new JsonContractException("primitive field version can't be null");
              }
              Integer version = SimpleParsers.parsePrimitiveInt(fieldValue);
              builder.version = version;
              break;
            case "sortList":
              // An explicit null leaves sortList unset, which the required-field check at the end
              // then rejects.
              ImmutableList<SortBase> sortList = fieldValue.isNull() ? null : mSortBaseListParser.parse(fieldValue);
              builder.sortList = sortList;
              break;
            // Unknown fields are ignored. The tree is already fully read, so nothing has to be
            // skipped.
            default:
              break;
          }
        } catch (final JsonContractException jce) {
          // all we can do when hit with contract exception here, is to log the exception and hope the final validation would succeed
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SortsV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // sortList is the only field required here. A missing, null or unparseable list is rejected
      // at this point, after every per-field failure has only been logged.
      JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");
      return new SortsV2(builder);
    }

    /**
     * Parsing the given {@code jsonParser} representing a json object of type SortsV2 into a SortsV2 instance
     * @param jsonParser a json representation of SortsV2 object
     * @return An instance of SortsV2
     * @exception IOException Input source is not well formed
     * @exception JsonContractException Cannot even salvaged required fields (those marked with (R) from parsing jsonParser
     */
    @Override
    public SortsV2 parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("SortsV2:Parse");
      try {
        return parseInternal(jsonParser);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private SortsV2 parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final SortsV2.Builder builder = new SortsV2.Builder();
      // The caller must leave the parser on the object's START_OBJECT token.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
        // Value tokens are consumed inside the switch, so only field names start a new iteration.
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        String fieldName = jp.getCurrentName();
        // Moves to the value first so the null checks below see the value token, not the name.
        token = jp.nextToken();
        try {
          switch (fieldName) {
            case "version":
              if (token == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field version can't be null");
              }
              Integer version = SimpleParsers.parsePrimitiveInt(jp);
              builder.version = version;
              break;
            case "sortList":
              ImmutableList<SortBase> sortList = token == JsonToken.VALUE_NULL ? null : mSortBaseListParser.parse(jp);
              builder.sortList = sortList;
              break;
            default:
              // Skips a nested object or array of an unknown field so its inner fields are not
              // read as fields of SortsV2. It does nothing for a scalar value.
              jp.skipChildren();
              break;
          }
        } catch (final JsonContractException jce) {
          // all we can do when hit with contract exception here, is to log the exception and hope the final validation would succeed
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SortsV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");
      return new SortsV2(builder);
    }
  }
}
