/*
 * Holds the request metadata read from JSON as an immutable value: five required fields and two
 * optional ones. RequestMetadata.Parser reads a JSON object either from a Jackson tree (JsonNode)
 * or from a streaming JsonParser. Both paths copy each known key into a mutable Builder, then
 * check the required fields, then call the private constructor. A value that fails to parse is
 * reported through ServiceTypesProxy and skipped, so parsing goes on with the next key. The two
 * public parse methods wrap that work in a begin/end trace.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class RequestMetadata
{
  public final String apiVersion;
  public final ConsumptionType consumptionType;
  public final ImmutableList<Resource> desiredResources;
  public final String marketplaceId;
  public final ResourceUsage resourceUsage;
  public final Optional<TestOverrides> testOverrides;
  public final Optional<String> tenantId;

  /**
   * The Builder is not checked here beyond null. Guava's checkNotNull throws NullPointerException
   * with the given message if resourceUsage, marketplaceId, desiredResources, apiVersion or
   * consumptionType is null. testOverrides and tenantId may be null and are stored as
   * Optional.absent().
   */
  private RequestMetadata(Builder builder)
  {
    this.resourceUsage = Preconditions.checkNotNull(builder.resourceUsage, "Unexpected null field: resourceUsage");
    this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
    this.desiredResources = Preconditions.checkNotNull(builder.desiredResources, "Unexpected null field: desiredResources");
    this.apiVersion = Preconditions.checkNotNull(builder.apiVersion, "Unexpected null field: apiVersion");
    this.testOverrides = Optional.fromNullable(builder.testOverrides);
    this.consumptionType = Preconditions.checkNotNull(builder.consumptionType, "Unexpected null field: consumptionType");
    this.tenantId = Optional.fromNullable(builder.tenantId);
  }

  /**
   * Compares all seven fields with Objects.equal. Two absent Optionals are equal, and so are two
   * present Optionals with equal contents.
   */
  @Override
  public boolean equals(Object other)
  {
    if (other == this)
      return true;
    if (!(other instanceof RequestMetadata))
      return false;
    RequestMetadata metadata = (RequestMetadata)other;
    return Objects.equal(this.resourceUsage, metadata.resourceUsage)
      && Objects.equal(this.marketplaceId, metadata.marketplaceId)
      && Objects.equal(this.desiredResources, metadata.desiredResources)
      && Objects.equal(this.apiVersion, metadata.apiVersion)
      && Objects.equal(this.testOverrides, metadata.testOverrides)
      && Objects.equal(this.consumptionType, metadata.consumptionType)
      && Objects.equal(this.tenantId, metadata.tenantId);
  }

  @Override
  public int hashCode()
  {
    // Holds the same seven fields that equals compares, so objects that are equal get the same
    // hash. Changing the order of the entries changes the hash values but keeps them consistent
    // with equals.
    Object[] values = new Object[7];
    values[0] = this.resourceUsage;
    values[1] = this.marketplaceId;
    values[2] = this.desiredResources;
    values[3] = this.apiVersion;
    values[4] = this.testOverrides;
    values[5] = this.consumptionType;
    values[6] = this.tenantId;
    return Arrays.hashCode(values);
  }

  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("resourceUsage", this.resourceUsage);
    helper.add("marketplaceId", this.marketplaceId);
    helper.add("desiredResources", this.desiredResources);
    helper.add("apiVersion", this.apiVersion);
    helper.add("testOverrides", this.testOverrides);
    helper.add("consumptionType", this.consumptionType);
    helper.add("tenantId", this.tenantId);
    return helper.toString();
  }

  /**
   * A plain mutable holder with no validation and no build method. Only code that can reach the
   * private RequestMetadata constructor, such as Parser, can turn it into a RequestMetadata, and
   * that is where the null checks happen.
   */
  public static class Builder
  {
    public String apiVersion;
    public ConsumptionType consumptionType;
    public ImmutableList<Resource> desiredResources;
    public String marketplaceId;
    public ResourceUsage resourceUsage;
    public String tenantId;
    public TestOverrides testOverrides;
  }

  public static class Parser extends JacksonJsonParserBase<RequestMetadata>
  {
    /**
     * These parsers hold no per-call state, so one Parser instance reuses them for every call. The
     * TestOverrides parser needs the ObjectMapper, so it is created in the constructor instead.
     */
    private final ListParser<Resource> mDesiredResourcesListParser = ListParser.newParser(new EnumParser<>(Resource.class));
    private final EnumParser<ConsumptionType> mconsumptionTypeParser = new EnumParser<>(ConsumptionType.class);
    private final EnumParser<ResourceUsage> mresourceUsageParser = new EnumParser<>(ResourceUsage.class);
    private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
    private final TestOverrides.Parser mTestOverridesParser;

    public Parser(ObjectMapper mapper)
    {
      super(mapper);
      this.mTestOverridesParser = new TestOverrides.Parser(mapper);
    }

    /**
     * The tree path walks the object's own keys. Keys it does not know fall through to the default
     * case and are ignored; nothing needs skipping because reading a JsonNode consumes no input.
     */
    private RequestMetadata parseInternal(JsonNode node)
      throws IOException, JsonContractException
    {
      JsonParsingUtils.throwIfNotObject(node, "RequestMetadata");
      RequestMetadata.Builder builder = new RequestMetadata.Builder();
      Iterator<String> fieldNames = node.fieldNames();
      while (fieldNames.hasNext())
      {
        String fieldName = fieldNames.next();
        JsonNode fieldNode = node.get(fieldName);
        try
        {
          switch (fieldName)
          {
          case "resourceUsage":
          {
            ResourceUsage resourceUsage = null;
            // An explicit JSON null leaves the builder field null. For a required field like this
            // one, that means the check after the loop rejects it, just as if the key were absent.
            // The same pattern repeats for every case below.
            if (!fieldNode.isNull())
              resourceUsage = this.mresourceUsageParser.parse(fieldNode);
            builder.resourceUsage = resourceUsage;
            break;
          }
          case "marketplaceId":
          {
            String marketplaceId = null;
            if (!fieldNode.isNull())
              marketplaceId = this.mstringTargetParser.parse(fieldNode);
            builder.marketplaceId = marketplaceId;
            break;
          }
          case "desiredResources":
          {
            ImmutableList<Resource> desiredResources = null;
            if (!fieldNode.isNull())
              desiredResources = this.mDesiredResourcesListParser.parse(fieldNode);
            builder.desiredResources = desiredResources;
            break;
          }
          case "apiVersion":
          {
            String apiVersion = null;
            if (!fieldNode.isNull())
              apiVersion = this.mstringTargetParser.parse(fieldNode);
            builder.apiVersion = apiVersion;
            break;
          }
          // The nested object is handed to the TestOverrides parser, and any failure it raises as
          // JsonContractException is caught below like any other field.
          case "testOverrides":
          {
            TestOverrides testOverrides = null;
            if (!fieldNode.isNull())
              testOverrides = this.mTestOverridesParser.parse(fieldNode);
            builder.testOverrides = testOverrides;
            break;
          }
          case "consumptionType":
          {
            ConsumptionType consumptionType = null;
            if (!fieldNode.isNull())
              consumptionType = this.mconsumptionTypeParser.parse(fieldNode);
            builder.consumptionType = consumptionType;
            break;
          }
          case "tenantId":
          {
            String tenantId = null;
            if (!fieldNode.isNull())
              tenantId = this.mstringTargetParser.parse(fieldNode);
            builder.tenantId = tenantId;
            break;
          }
          default:
            break;
          }
        }
        catch (JsonContractException e)
        {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RequestMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // These run after the whole loop, so they catch a required key that is missing, explicitly
      // null, or whose value failed to parse. testOverrides and tenantId are optional and are not
      // checked.
      JsonParsingUtils.checkNotNull(builder.resourceUsage, this, "resourceUsage");
      JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
      JsonParsingUtils.checkNotNull(builder.desiredResources, this, "desiredResources");
      JsonParsingUtils.checkNotNull(builder.apiVersion, this, "apiVersion");
      JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
      return new RequestMetadata(builder);
    }

    /**
     * Precondition: the parser must already be positioned on the object's START_OBJECT token. The
     * loop reads tokens until JsonValidator.isInsideObject rejects one, and each known field's
     * value is consumed by its sub-parser.
     */
    private RequestMetadata parseInternal(JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      RequestMetadata.Builder builder = new RequestMetadata.Builder();
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      while (true)
      {
        JsonToken token = parser.nextToken();
        if (!JsonValidator.isInsideObject(token))
          break;
        // Inside an object only FIELD_NAME tokens start a new entry; any other token is passed
        // over.
        if (token != JsonToken.FIELD_NAME)
          continue;
        String fieldName = parser.getCurrentName();
        // Moves onto the value, so each sub-parser starts with the value token as its current
        // token, and the null check below can test it. Reading the key after this call would
        // return a different name for nested values, which is why the name is captured first.
        parser.nextToken();
        JsonToken valueToken = parser.getCurrentToken();
        try
        {
          switch (fieldName)
          {
          case "resourceUsage":
          {
            ResourceUsage resourceUsage = null;
            if (valueToken != JsonToken.VALUE_NULL)
              resourceUsage = this.mresourceUsageParser.parse(parser);
            // If a key appears more than once, each later occurrence overwrites the builder field,
            // so the last value wins. An explicit null after a valid value also clears it.
            builder.resourceUsage = resourceUsage;
            break;
          }
          case "marketplaceId":
          {
            String marketplaceId = null;
            if (valueToken != JsonToken.VALUE_NULL)
              marketplaceId = this.mstringTargetParser.parse(parser);
            builder.marketplaceId = marketplaceId;
            break;
          }
          case "desiredResources":
          {
            ImmutableList<Resource> desiredResources = null;
            if (valueToken != JsonToken.VALUE_NULL)
              desiredResources = this.mDesiredResourcesListParser.parse(parser);
            builder.desiredResources = desiredResources;
            break;
          }
          case "apiVersion":
          {
            String apiVersion = null;
            if (valueToken != JsonToken.VALUE_NULL)
              apiVersion = this.mstringTargetParser.parse(parser);
            builder.apiVersion = apiVersion;
            break;
          }
          case "testOverrides":
          {
            TestOverrides testOverrides = null;
            if (valueToken != JsonToken.VALUE_NULL)
              testOverrides = this.mTestOverridesParser.parse(parser);
            builder.testOverrides = testOverrides;
            break;
          }
          case "consumptionType":
          {
            ConsumptionType consumptionType = null;
            if (valueToken != JsonToken.VALUE_NULL)
              consumptionType = this.mconsumptionTypeParser.parse(parser);
            builder.consumptionType = consumptionType;
            break;
          }
          case "tenantId":
          {
            String tenantId = null;
            if (valueToken != JsonToken.VALUE_NULL)
              tenantId = this.mstringTargetParser.parse(parser);
            builder.tenantId = tenantId;
            break;
          }
          default:
            // Unknown field: skip its value, including any nested structure
            parser.skipChildren();
            break;
          }
        }
        catch (JsonContractException e)
        {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RequestMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Same required-field checks as the tree path, applied after the stream has reached the end
      // of the object.
      JsonParsingUtils.checkNotNull(builder.resourceUsage, this, "resourceUsage");
      JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
      JsonParsingUtils.checkNotNull(builder.desiredResources, this, "desiredResources");
      JsonParsingUtils.checkNotNull(builder.apiVersion, this, "apiVersion");
      JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
      return new RequestMetadata(builder);
    }

    /**
     * Tree entry point. The finally block ends the trace even when parseInternal throws, for
     * example when a required field is missing.
     */
    @Override
    public RequestMetadata parse(JsonNode node)
      throws IOException, JsonContractException
    {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object trace = proxy.beginTrace("RequestMetadata:ParseTree");
      try
      {
        RequestMetadata metadata = parseInternal(node);
        return metadata;
      }
      finally
      {
        proxy.endTrace(trace);
      }
    }

    /**
     * Streaming entry point, traced under a different name from the tree path so the two can be
     * told apart. The trace is closed on every exit path.
     */
    @Override
    public RequestMetadata parse(JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object trace = proxy.beginTrace("RequestMetadata:Parse");
      try
      {
        RequestMetadata metadata = parseInternal(parser);
        return metadata;
      }
      finally
      {
        proxy.endTrace(trace);
      }
    }
  }
}
