/*
 * Holds an icon record (iconId, version, size) and parses it from JSON. The nested Parser reads a
 * streaming JsonParser or a JsonNode tree into a fresh Builder and hands it to the Icon
 * constructor, which requires iconId and size to be non-null. Each public parse wraps its work in
 * a ServiceTypesProxy trace. A field that breaks the contract is reported and skipped, so the rest
 * of the object still parses before the required fields are checked.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value type with all fields final; equals and hashCode both use all three fields, so equal icons
 * have equal hashes.
 */
public class Icon {
  public final String iconId;
  public final int version;
  public final String size;

  /**
   * iconId and size must be set or checkNotNull throws NullPointerException; version is a
   * primitive, and a Builder that never set it supplies 0.
   */
  public Icon(Builder builder) {
    this.iconId = Preconditions.checkNotNull(builder.iconId, "Unexpected null field: iconId");
    this.version = builder.version;
    this.size = Preconditions.checkNotNull(builder.size, "Unexpected null field: size");
  }

  public boolean equals(final Object other) {
    boolean result;
    if(this == other) {
      result = true;
    } else if(!(other instanceof Icon)) {
      result = false;
    } else {
      Icon that = (Icon)other;
      // version is boxed only to go through Objects.equal; the comparison is still by numeric
      // value.
      result = Objects.equal(this.iconId, that.iconId) && Objects.equal(Integer.valueOf(this.version), Integer.valueOf(that.version)) && Objects.equal(this.size, that.size);
    }

    return result;
  }

  public int hashCode() {
    Object[] fields = new Object[]{this.iconId, Integer.valueOf(this.version), this.size};
    return Arrays.hashCode(fields);
  }

  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("iconId", this.iconId);
    helper.add("version", this.version);
    helper.add("size", this.size);
    return helper.toString();
  }

  public static class Parser extends JacksonJsonParserBase<Icon> {
    /**
     * The only field is the StringParser singleton; the values of each call live in the Builder
     * that parseInternal creates.
     */
    private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(ObjectMapper objectMapper) {
      super(objectMapper);
    }

    /**
     * Traces under Icon:Parse, with endTrace in finally so the trace closes on every outcome,
     * including exceptions; the parser must be on START_OBJECT.
     */
    public Icon parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object object = proxy.beginTrace("Icon:Parse");
      Icon result;
      try {
        result = this.parseInternal(parser);
      } finally {
        proxy.endTrace(object);
      }

      return result;
    }

    /**
     * Tree entry point traced as Icon:ParseTree, with the same finally pattern.
     */
    public Icon parse(JsonNode topNode) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object object = proxy.beginTrace("Icon:ParseTree");
      Icon result;
      try {
        result = this.parseInternal(topNode);
      } finally {
        proxy.endTrace(object);
      }

      return result;
    }

    private Icon parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      Builder builder = new Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

      // Each pass moves one token, and values are consumed within the pass, so the next call lands
      // on the next name or on the object's end.
      while(JsonValidator.isInsideObject(parser.nextToken())) {
        if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
          String currentName = parser.getCurrentName();
          parser.nextToken();
          JsonToken currentToken = parser.getCurrentToken();

          try {
            // The hashCode switch narrows the key to one candidate and equals confirms it, so a
            // different key with a colliding hash stays at -1 and is skipped; for example, "size"
            // reaches its case, gets index 2 and is read as a string into builder.size.
            byte fieldIndex = -1;
            switch(currentName.hashCode()) {
              case -1194062988:
                if(currentName.equals("iconId")) {
                  fieldIndex = 0;
                }
                break;
              case 3530753:
                if(currentName.equals("size")) {
                  fieldIndex = 2;
                }
                break;
              case 351608024:
                if(currentName.equals("version")) {
                  fieldIndex = 1;
                }
            }

            switch(fieldIndex) {
              case 0:
                builder.iconId = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              case 1:
                // A null version cannot be stored in an int, so it throws; the catch reports it,
                // and the builder keeps 0 or whatever value was read earlier.
                if(currentToken == JsonToken.VALUE_NULL) {
                  throw new JsonContractException("primitive field version can\'t be null");
                }

                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                break;
              case 2:
                builder.size = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                break;
              default:
                // Unknown keys are passed over, and a nested object or array under one is skipped
                // whole.
                parser.skipChildren();
            }
          } catch (JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing Icon so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }

      // Required fields are checked after the loop, so the order of fields in the JSON does not
      // matter.
      JsonParsingUtils.checkNotNull(builder.iconId, this, "iconId");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.size, this, "size");
      return new Icon(builder);
    }

    private Icon parseInternal(JsonNode topNode) throws IOException, JsonContractException {
      // Non-object input is rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(topNode, "Icon");
      Builder builder = new Builder();
      Iterator<String> itr = topNode.fieldNames();

      while(itr.hasNext()) {
        String fieldName = itr.next();
        JsonNode node = topNode.get(fieldName);

        try {
          byte fieldIndex = -1;
          switch(fieldName.hashCode()) {
            case -1194062988:
              if(fieldName.equals("iconId")) {
                fieldIndex = 0;
              }
              break;
            case 3530753:
              if(fieldName.equals("size")) {
                fieldIndex = 2;
              }
              break;
            case 351608024:
              if(fieldName.equals("version")) {
                fieldIndex = 1;
              }
          }

          // No default branch is needed: an unknown key matches no case, and its subtree is simply
          // not read.
          switch(fieldIndex) {
            case 0:
              builder.iconId = node.isNull()?null:this.mStringParser.parse(node);
              break;
            case 1:
              if(node.isNull()) {
                throw new JsonContractException("primitive field version can\'t be null");
              }

              builder.version = SimpleParsers.parsePrimitiveInt(node);
              break;
            case 2:
              builder.size = node.isNull()?null:this.mStringParser.parse(node);
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Icon so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      JsonParsingUtils.checkNotNull(builder.iconId, this, "iconId");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.size, this, "size");
      return new Icon(builder);
    }
  }

  /**
   * Mutable holder in which iconId and size start null and version starts at 0 until set.
   */
  public static class Builder {
    public String iconId;
    public int version;
    public String size;

    public Builder() {
    }
  }
}
