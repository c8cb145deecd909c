/*
 * Defines a widget that holds a nested Widgets value alongside the common Widget fields, plus a
 * parser that reads it from JSON. Parser.parse accepts a streaming JsonParser or a JsonNode tree,
 * opens a trace span, and delegates to the matching parseInternal. That method fills a
 * WidgetGroup.Builder field by field through sub-parsers created in the constructor. A
 * JsonContractException on one field is reported through ServiceTypesProxy, and that field is
 * skipped. After the walk, widgets, version and type go to JsonParsingUtils.checkNotNull, and the
 * public constructor builds the result, throwing NullPointerException if widgets or type is still
 * null.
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

public class WidgetGroup extends Widget {
  
  /**
   * Never null, because the constructor rejects a builder whose widgets is null.
   */
  public final com.amazon.atv.xrayv2.Widgets widgets;
  
  /**
   * The super call runs first, so a missing type is reported before a missing widgets.
   */
  public WidgetGroup(final Builder builder) {
    super(builder);
    widgets = (com.amazon.atv.xrayv2.Widgets) Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof WidgetGroup)) {
      return false;
    }
    WidgetGroup that = (WidgetGroup) obj;
    // Equal only when both the base Widget fields and widgets match.
    return false
        || !super.equals(obj)
        || !Objects.equal(widgets, that.widgets)
        ? false : true;
  }
  
  @Override
  public int hashCode() {
    // Computes 31 * (31 + super.hashCode()) + widgets.hashCode(). With a base hash of 1 and a
    // widgets hash of 2, that is 31 * 32 + 2 = 994.
    return Arrays.hashCode(new Object[] { super.hashCode(), widgets });
  }
  
  @Override
  public String toString() {
    // Only widgets is added to the helper, so the inherited fields do not appear in the output.
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("widgets", widgets);
    return helper.toString();
  }
  
  /**
   * Adds widgets to the inherited builder fields. There is no build method, so the parser passes
   * the builder straight to the public constructor.
   */
  public static class Builder extends Widget.Builder {
    
    public com.amazon.atv.xrayv2.Widgets widgets;
  }

  public static class Parser extends JacksonJsonParserBase<WidgetGroup> {
    
    /**
     * Each sub-parser is created once per Parser from the shared ObjectMapper and reused across
     * objects.
     */
    private final com.amazon.atv.xrayv2.Widgets.Parser mWidgetsParser;
    private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
    private final com.amazon.atv.xrayv2.Blueprint.Parser mBlueprintParser;
    private final SimpleParsers.StringParser mStringParser;
    
    public Parser(final ObjectMapper mapper) {
      super(mapper);
      mWidgetsParser = new com.amazon.atv.xrayv2.Widgets.Parser(mapper);
      mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
      mBlueprintParser = new com.amazon.atv.xrayv2.Blueprint.Parser(mapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
    }
    
    @Override
    public WidgetGroup parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The finally block ends the trace even if parsing throws.
      final Object trace = proxy.beginTrace("WidgetGroup:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    @Override
    public WidgetGroup parse(final JsonNode tree) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("WidgetGroup:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        proxy.endTrace(trace);
      }
    }
    
    private WidgetGroup parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new WidgetGroup.Builder();
      // Precondition: the current token must be the START_OBJECT of the widget group.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      // Each pass expects a FIELD_NAME and passes over any other token; the loop stops once
      // JsonValidator.isInsideObject rejects the token.
      while(JsonValidator.isInsideObject(parser.nextToken())) {
        final JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        final String key = parser.getCurrentName();
        // Moves onto the value, so the null check and the sub-parser both start at it.
        parser.nextToken();
        final JsonToken valueToken = parser.getCurrentToken();
        try {
          switch(key) {
            case "analytics":
              final com.amazon.atv.discovery.Analytics analyticsParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                analyticsParsed = null;
              } else {
                analyticsParsed = mAnalyticsParser.parse(parser);
              }
              builder.analytics = analyticsParsed;
              break;
            // A null widgets value is stored as null here and then meets the required-field check
            // after the loop and the constructor's check.
            case "widgets":
              final com.amazon.atv.xrayv2.Widgets widgetsParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                widgetsParsed = null;
              } else {
                widgetsParsed = mWidgetsParser.parse(parser);
              }
              builder.widgets = widgetsParsed;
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
            case "type":
              final String typeParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                typeParsed = null;
              } else {
                typeParsed = mStringParser.parse(parser);
              }
              builder.type = typeParsed;
              break;
            case "version":
              final int versionParsed;
              if (valueToken == JsonToken.VALUE_NULL) {
                // Thrown inside the per-field try, so it is logged, and the builder's version
                // stays 0 unless an earlier version key set it.
                throw new JsonContractException("primitive field version can't be null");
              } else {
                versionParsed = SimpleParsers.parsePrimitiveInt(parser);
              }
              builder.version = versionParsed;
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
            // Unknown keys are skipped whole. For "extra":{"a":1}, skipChildren jumps to the
            // matching END_OBJECT, so the nested field is never read as one of this object's keys.
            default:
              parser.skipChildren();
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing WidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Runs after the loop, so fields may arrive in any order; widgets, version and type go to
      // JsonParsingUtils.checkNotNull before construction.
      JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      // Built directly through the public constructor, which repeats the non-null checks for type
      // and widgets.
      return new com.amazon.atv.xrayv2.WidgetGroup(builder);
    }
    
    /**
     * Tree form of the same walk: keys come from fieldNames, values are fetched by name, and no
     * token positioning or skipping is needed.
     */
    private WidgetGroup parseInternal(final JsonNode root) throws IOException, JsonContractException {
      // Fails before reading anything if the root node is not a JSON object.
      JsonParsingUtils.throwIfNotObject(root, "WidgetGroup");
      final Builder builder = new WidgetGroup.Builder();
      final Iterator<String> fieldNames = root.fieldNames();
      while (fieldNames.hasNext()) {
        final String key = fieldNames.next();
        final JsonNode value = root.get(key);
        try {
          switch(key) {
            case "analytics":
              final com.amazon.atv.discovery.Analytics analyticsParsed;
              if (value.isNull()) {
                analyticsParsed = null;
              } else {
                analyticsParsed = mAnalyticsParser.parse(value);
              }
              builder.analytics = analyticsParsed;
              break;
            case "widgets":
              final com.amazon.atv.xrayv2.Widgets widgetsParsed;
              if (value.isNull()) {
                widgetsParsed = null;
              } else {
                widgetsParsed = mWidgetsParser.parse(value);
              }
              builder.widgets = widgetsParsed;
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
            case "type":
              final String typeParsed;
              if (value.isNull()) {
                typeParsed = null;
              } else {
                typeParsed = mStringParser.parse(value);
              }
              builder.type = typeParsed;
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
            // Unknown keys are ignored; their subtrees are separate nodes and need no skipping.
            default:
          }
        } catch (JsonContractException ex) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing WidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Applies the same post-walk checks and construction as the streaming path.
      JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return new com.amazon.atv.xrayv2.WidgetGroup(builder);
    }
  }
}
