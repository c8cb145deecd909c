/*
 * Holds one immutable request value built from a mutable Builder, and a Parser that fills that
 * Builder from JSON, either by streaming tokens or from an already-built tree. Each public parse
 * entry point wraps its work in a trace on the ServiceTypesProxy singleton. The private routine it
 * calls walks the object's fields, picks a sub-parser by field name, and stores the result in the
 * Builder. The constructor then wraps every reference field in Optional, so a missing key and a
 * JSON null both become absent, while the three boolean fields default to false. A field whose
 * sub-parser throws JsonContractException is reported and keeps its earlier Builder value, and
 * parsing goes on with the next field.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AdStitchingSegmentInfoType;
import com.amazon.urlvending.types.AdStitchingType;
import com.amazon.urlvending.types.ConsumptionType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every field is public final and set only by the constructor, so an instance never changes after
 * it is built. The same 21 fields take part in equals, hashCode and toString, and all three must
 * be kept in step when a field is added.
 */
public class GetAssetsRequest {
	public final Optional<AssetProperties> assetProperties;

	@Deprecated
	public final Optional<ImmutableMap<String, String>> cdnSessionIds;

	/**
	 * A primitive that is false when the key is absent. The parsers reject a JSON null for it, so
	 * a null also leaves it false.
	 */
	public final boolean withDebInfo;

	@Deprecated
	public final Optional<ImmutableList<AdAsset>> adAssets;

	public final Optional<ConsumptionType> consumptionType;

	public final Optional<AdStitchingType> adStitchingType;

	public final Optional<String> videoServiceProvider;

	public final Optional<String> materialType;

	public final Optional<String> marketplaceId;

	/**
	 * Follows the same rule as withDebInfo: it is false when the key is absent or when its value
	 * fails to parse.
	 */
	public final boolean daiDesired;

	/**
	 * Maps each string key to a list of playlist components. The value is built by a MapParser
	 * whose value parser is a ListParser of PlaylistComponent.
	 */
	public final Optional<ImmutableMap<String, ImmutableList<PlaylistComponent>>> cuepoints;

	public final Optional<Customer> customer;

	public final Optional<String> passthroughAdParams;

	public final Optional<ImmutableMap<String, String>> adParams;

	public final Optional<Asset> asset;

	public final Optional<Device> device;

	public final Optional<CompressedAssetProperties> compressedAssetProperties;

	@Deprecated
	public final boolean disableHoldbacks;

	/**
	 * Each list element is parsed as an AdStitchingSegmentInfoType constant by an EnumParser
	 * wrapped in a ListParser.
	 */
	public final Optional<ImmutableList<AdStitchingSegmentInfoType>> adStitchingSegmentInfoTypes;

	public final Optional<String> tenantId;

	public final Optional<String> fulfillmentId;

	/**
	 * Optional.fromNullable turns each null Builder reference into Optional.absent(), so none of
	 * the Optional fields is ever null. Only the references are copied, so assigning a Builder
	 * field later does not change an instance that is already built.
	 */
	public GetAssetsRequest(Builder builder) {
		assetProperties = Optional.fromNullable(builder.assetProperties);
		cdnSessionIds = Optional.fromNullable(builder.cdnSessionIds);
		withDebInfo = builder.withDebInfo;
		adAssets = Optional.fromNullable(builder.adAssets);
		consumptionType = Optional.fromNullable(builder.consumptionType);
		adStitchingType = Optional.fromNullable(builder.adStitchingType);
		videoServiceProvider = Optional.fromNullable(builder.videoServiceProvider);
		materialType = Optional.fromNullable(builder.materialType);
		marketplaceId = Optional.fromNullable(builder.marketplaceId);
		daiDesired = builder.daiDesired;
		cuepoints = Optional.fromNullable(builder.cuepoints);
		customer = Optional.fromNullable(builder.customer);
		passthroughAdParams = Optional.fromNullable(builder.passthroughAdParams);
		adParams = Optional.fromNullable(builder.adParams);
		asset = Optional.fromNullable(builder.asset);
		device = Optional.fromNullable(builder.device);
		compressedAssetProperties = Optional.fromNullable(builder.compressedAssetProperties);
		disableHoldbacks = builder.disableHoldbacks;
		adStitchingSegmentInfoTypes = Optional.fromNullable(builder.adStitchingSegmentInfoTypes);
		tenantId = Optional.fromNullable(builder.tenantId);
		fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
	}

	/**
	 * Compares Optional wrappers, so two absent values are equal. For example, requests parsed
	 * from {"tenantId":null} and from {} compare equal on tenantId. The boolean fields are boxed
	 * by Objects.equal and compared by value.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object instanceof GetAssetsRequest) {
			GetAssetsRequest that = (GetAssetsRequest) object;

			return Objects.equal(this.assetProperties, that.assetProperties)
					&& Objects.equal(this.cdnSessionIds, that.cdnSessionIds)
					&& Objects.equal(this.withDebInfo, that.withDebInfo)
					&& Objects.equal(this.adAssets, that.adAssets)
					&& Objects.equal(this.consumptionType, that.consumptionType)
					&& Objects.equal(this.adStitchingType, that.adStitchingType)
					&& Objects.equal(this.videoServiceProvider, that.videoServiceProvider)
					&& Objects.equal(this.materialType, that.materialType)
					&& Objects.equal(this.marketplaceId, that.marketplaceId)
					&& Objects.equal(this.daiDesired, that.daiDesired)
					&& Objects.equal(this.cuepoints, that.cuepoints)
					&& Objects.equal(this.customer, that.customer)
					&& Objects.equal(this.passthroughAdParams, that.passthroughAdParams)
					&& Objects.equal(this.adParams, that.adParams)
					&& Objects.equal(this.asset, that.asset)
					&& Objects.equal(this.device, that.device)
					&& Objects.equal(this.compressedAssetProperties, that.compressedAssetProperties)
					&& Objects.equal(this.disableHoldbacks, that.disableHoldbacks)
					&& Objects.equal(this.adStitchingSegmentInfoTypes, that.adStitchingSegmentInfoTypes)
					&& Objects.equal(this.tenantId, that.tenantId)
					&& Objects.equal(this.fulfillmentId, that.fulfillmentId)
					;
		}
		return false;
	}

	/**
	 * Hashes the same 21 values as equals, in the same order, so equal instances always give equal
	 * hash codes.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {
				assetProperties,
				cdnSessionIds,
				withDebInfo,
				adAssets,
				consumptionType,
				adStitchingType,
				videoServiceProvider,
				materialType,
				marketplaceId,
				daiDesired,
				cuepoints,
				customer,
				passthroughAdParams,
				adParams,
				asset,
				device,
				compressedAssetProperties,
				disableHoldbacks,
				adStitchingSegmentInfoTypes,
				tenantId,
				fulfillmentId
		});
	}

	/**
	 * Prints every field, including absent Optionals and false booleans, in declaration order.
	 */
	@Override
	public String toString() {
		MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("assetProperties", assetProperties);
		toStringHelper.add("cdnSessionIds", cdnSessionIds);
		toStringHelper.add("withDebInfo", withDebInfo);
		toStringHelper.add("adAssets", adAssets);
		toStringHelper.add("consumptionType", consumptionType);
		toStringHelper.add("adStitchingType", adStitchingType);
		toStringHelper.add("videoServiceProvider", videoServiceProvider);
		toStringHelper.add("materialType", materialType);
		toStringHelper.add("marketplaceId", marketplaceId);
		toStringHelper.add("daiDesired", daiDesired);
		toStringHelper.add("cuepoints", cuepoints);
		toStringHelper.add("customer", customer);
		toStringHelper.add("passthroughAdParams", passthroughAdParams);
		toStringHelper.add("adParams", adParams);
		toStringHelper.add("asset", asset);
		toStringHelper.add("device", device);
		toStringHelper.add("compressedAssetProperties", compressedAssetProperties);
		toStringHelper.add("disableHoldbacks", disableHoldbacks);
		toStringHelper.add("adStitchingSegmentInfoTypes", adStitchingSegmentInfoTypes);
		toStringHelper.add("tenantId", tenantId);
		toStringHelper.add("fulfillmentId", fulfillmentId);
		return toStringHelper.toString();
	}

	/**
	 * A mutable holder with no checks. Unset references stay null and unset booleans stay false
	 * until the GetAssetsRequest constructor reads them.
	 */
	public static class Builder {
		public AssetProperties assetProperties;

		@Deprecated
		public ImmutableMap<String, String> cdnSessionIds;

		public boolean withDebInfo;

		@Deprecated
		public ImmutableList<AdAsset> adAssets;

		public ConsumptionType consumptionType;

		public AdStitchingType adStitchingType;

		public String videoServiceProvider;

		public String materialType;

		public String marketplaceId;

		public boolean daiDesired;

		public ImmutableMap<String, ImmutableList<PlaylistComponent>> cuepoints;

		public Customer customer;

		public String passthroughAdParams;

		public ImmutableMap<String, String> adParams;

		public Asset asset;

		public Device device;

		public CompressedAssetProperties compressedAssetProperties;

		@Deprecated
		public boolean disableHoldbacks;

		public ImmutableList<AdStitchingSegmentInfoType> adStitchingSegmentInfoTypes;

		public String tenantId;

		public String fulfillmentId;
	}

	/**
	 * The sub-parsers are created once in the constructor and reused on every parse call. Nested
	 * parsers that need JSON support receive the same ObjectMapper.
	 */
	public static class Parser extends JacksonJsonParserBase<GetAssetsRequest> {
		private final AssetProperties.Parser mAssetPropertiesParser;
		private final MapParser<String, String> mCdnSessionIdMapParser;
		private final SimpleParsers.StringParser mMaterialTypeParser;
		private final ListParser<AdAsset> mAdAssetListParser;
		private final MapParser<String, ImmutableList<PlaylistComponent>> mCuepointMapParser;
		private final Customer.Parser mCustomerParser;
		private final MapParser<String, String> mAdParamMapParser;
		private final Asset.Parser mAssetParser;
		private final Device.Parser mDeviceParser;
		private final CompressedAssetProperties.Parser mCompressedAssetPropertiesParser;
		private final ListParser<AdStitchingSegmentInfoType> mAdStitchingSegmentInfoTypesParser;
		private final SimpleParsers.StringParser mStringParser;
		private final EnumParser<ConsumptionType> mConsumptionTypeParser;
		private final EnumParser<AdStitchingType> mAdStitchingTypeParser;

		public Parser(ObjectMapper objectMapper) {
			super(objectMapper);
			mAssetPropertiesParser = new AssetProperties.Parser(objectMapper);
			// The cdnSessionIds and adParams maps use string keys and string values. Each gets its
			// own MapParser instance with the same setup.
			mCdnSessionIdMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
			// Points to the same shared StringParser instance as mStringParser. It is kept as a
			// separate field only for materialType.
			mMaterialTypeParser = SimpleParsers.StringParser.INSTANCE;
			mAdAssetListParser = ListParser.newParser(new AdAsset.Parser(objectMapper));
			// Cuepoint values need a two-level parser: a MapParser with string keys whose values
			// are lists of PlaylistComponent.
			mCuepointMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new PlaylistComponent.Parser(objectMapper)));
			mCustomerParser = new Customer.Parser(objectMapper);
			mAdParamMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
			mAssetParser = new Asset.Parser(objectMapper);
			mDeviceParser = new Device.Parser(objectMapper);
			mCompressedAssetPropertiesParser = new CompressedAssetProperties.Parser(objectMapper);
			// Wraps an EnumParser for AdStitchingSegmentInfoType in a ListParser, so each array
			// element must be a valid constant of that enum.
			mAdStitchingSegmentInfoTypesParser = ListParser.newParser(new EnumParser<AdStitchingSegmentInfoType>(AdStitchingSegmentInfoType.class));
			mStringParser = SimpleParsers.StringParser.INSTANCE;
			mConsumptionTypeParser = new EnumParser<ConsumptionType>(ConsumptionType.class);
			mAdStitchingTypeParser = new EnumParser<AdStitchingType>(AdStitchingType.class);
		}

		/**
		 * The finally block ends the trace even when parseInternal throws, so every beginTrace is
		 * matched by an endTrace.
		 */
		@Override
		public GetAssetsRequest parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
			final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAssetsRequest:Parse");
			try {
				return parseInternal(jsonParser);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		/**
		 * Same pattern as the streaming entry point, but under a separate trace label so tree
		 * parsing can be told apart.
		 */
		@Override
		public GetAssetsRequest parse(JsonNode jsonNode) throws IOException, JsonContractException {
			final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAssetsRequest:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		/**
		 * The caller must have placed the parser on the START_OBJECT token of this request, or the
		 * validator rejects it. The loop reads tokens until JsonValidator.isInsideObject reports
		 * the current token is no longer inside this object.
		 */
		private GetAssetsRequest parseInternal(JsonParser jsonParser) throws JsonParseException, IOException, JsonContractException {
			Builder builder = new Builder();

			JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

			while (true) {
				JsonToken token = jsonParser.nextToken();
				boolean insideObject = JsonValidator.isInsideObject(token);

				if (!insideObject) {
					break;
				}

				// Only FIELD_NAME tokens start a field. Any other token seen here is passed over.
				if (token != JsonToken.FIELD_NAME) {
					continue;
				}

				final String fieldName = jsonParser.getCurrentName();

				// Moves to the first token of the value, because every sub-parser and the null
				// checks below expect to sit on that token.
				jsonParser.nextToken();
				token = jsonParser.getCurrentToken();

				try {
					switch (fieldName) {
						case "assetProperties":
							// A JSON null sets the Builder field to null, which the constructor
							// turns into an absent Optional. Any other value goes to the matching
							// sub-parser. A repeated key simply overwrites the earlier value.
							builder.assetProperties = (token == JsonToken.VALUE_NULL) ? null : mAssetPropertiesParser.parse(jsonParser);
							break;
						case "cdnSessionIds":
							builder.cdnSessionIds = (token == JsonToken.VALUE_NULL) ? null : mCdnSessionIdMapParser.parse(jsonParser);
							break;
						case "withDebInfo":
							// Primitive fields cannot hold null, so a null value throws. The catch
							// below reports it and withDebInfo keeps its default of false.
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field withDebInfo" + " can't be null");
							}
							builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(jsonParser);
							break;
						case "materialType":
							builder.materialType = (token == JsonToken.VALUE_NULL) ? null : mMaterialTypeParser.parse(jsonParser);
							break;
						case "adAssets":
							builder.adAssets = (token == JsonToken.VALUE_NULL) ? null : mAdAssetListParser.parse(jsonParser);
							break;
						case "cuepoints":
							builder.cuepoints = (token == JsonToken.VALUE_NULL) ? null : mCuepointMapParser.parse(jsonParser);
							break;
						case "customer":
							builder.customer = (token == JsonToken.VALUE_NULL) ? null : mCustomerParser.parse(jsonParser);
							break;
						case "adParams":
							builder.adParams = (token == JsonToken.VALUE_NULL) ? null : mAdParamMapParser.parse(jsonParser);
							break;
						case "asset":
							builder.asset = (token == JsonToken.VALUE_NULL) ? null : mAssetParser.parse(jsonParser);
							break;
						case "device":
							builder.device = (token == JsonToken.VALUE_NULL) ? null : mDeviceParser.parse(jsonParser);
							break;
						case "compressedAssetProperties":
							builder.compressedAssetProperties = (token == JsonToken.VALUE_NULL) ? null : mCompressedAssetPropertiesParser.parse(jsonParser);
							break;
						// disableHoldbacks is still read, even though the field is deprecated. A
						// null value is rejected the same way as for the other booleans.
						case "disableHoldbacks":
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field disableHoldbacks" + " can't be null");
							}
							builder.disableHoldbacks = SimpleParsers.parsePrimitiveBoolean(jsonParser);
							break;
						case "adStitchingSegmentInfoTypes":
							builder.adStitchingSegmentInfoTypes = (token == JsonToken.VALUE_NULL) ? null : mAdStitchingSegmentInfoTypesParser.parse(jsonParser);
							break;
						case "tenantId":
							builder.tenantId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
							break;
						case "fulfillmentId":
							builder.fulfillmentId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
							break;
						case "videoServiceProvider":
							builder.videoServiceProvider = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
							break;
						case "marketplaceId":
							builder.marketplaceId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
							break;
						// For example, {"daiDesired":null,"tenantId":"t"} reports a failure for
						// daiDesired, leaves it false, and still yields tenantId as
						// Optional.of("t").
						case "daiDesired":
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field daiDesired" + " can't be null");
							}
							builder.daiDesired = SimpleParsers.parsePrimitiveBoolean(jsonParser);
							break;
						case "consumptionType":
							builder.consumptionType = (token == JsonToken.VALUE_NULL) ? null : mConsumptionTypeParser.parse(jsonParser);
							break;
						case "adStitchingType":
							builder.adStitchingType = (token == JsonToken.VALUE_NULL) ? null : mAdStitchingTypeParser.parse(jsonParser);
							break;
						case "passthroughAdParams":
							builder.passthroughAdParams = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
							break;
						// For an unknown key whose value is an object or array, skipChildren moves
						// past the whole value. This stops its inner field names from being read
						// as fields of this request. The continue then goes straight to the next
						// token.
						default:
							jsonParser.skipChildren();
							continue;
					}

				} catch (JsonContractException ex) {
					// Only JsonContractException is caught here. IOException and
					// JsonParseException propagate and abort the whole parse, while a contract
					// failure only loses the one field.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Returns a request even when some fields failed. Those fields are absent, or false
			// for booleans.
			return new GetAssetsRequest(builder);
		}

		/**
		 * The tree version follows the same field rules as the streaming one, but reads child
		 * nodes instead of moving a token cursor.
		 */
		private GetAssetsRequest parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
			// Rejects any node that is not a JSON object before any Builder is created.
			JsonParsingUtils.throwIfNotObject(jsonNode, "GetAssetsRequest");
			Builder builder = new Builder();

			// Goes through the node's field names with its iterator, fetching each child by name
			// and sending it to the matching sub-parser.
			for (Iterator<String> fieldNameItr = jsonNode.fieldNames(); fieldNameItr.hasNext();) {
				String fieldName = fieldNameItr.next();
				JsonNode childNode = jsonNode.get(fieldName);

				try {
					switch (fieldName) {
						case "assetProperties":
							builder.assetProperties = childNode.isNull() ? null : mAssetPropertiesParser.parse(childNode);
							break;
						case "cdnSessionIds":
							builder.cdnSessionIds = childNode.isNull() ? null : mCdnSessionIdMapParser.parse(childNode);
							break;
						case "withDebInfo":
							// Handled as in the streaming parser: a null for this primitive is
							// reported through the catch below and leaves the field false.
							if (childNode.isNull()) {
								throw new JsonContractException("primitive field withDebInfo" + " can't be null");
							}
							builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(childNode);
							break;
						case "materialType":
							builder.materialType = childNode.isNull() ? null : mMaterialTypeParser.parse(childNode);
							break;
						case "adAssets":
							builder.adAssets = childNode.isNull() ? null : mAdAssetListParser.parse(childNode);
							break;
						case "cuepoints":
							builder.cuepoints = childNode.isNull() ? null : mCuepointMapParser.parse(childNode);
							break;
						case "customer":
							builder.customer = childNode.isNull() ? null : mCustomerParser.parse(childNode);
							break;
						case "adParams":
							builder.adParams = childNode.isNull() ? null : mAdParamMapParser.parse(childNode);
							break;
						case "asset":
							builder.asset = childNode.isNull() ? null : mAssetParser.parse(childNode);
							break;
						case "device":
							builder.device = childNode.isNull() ? null : mDeviceParser.parse(childNode);
							break;
						case "compressedAssetProperties":
							builder.compressedAssetProperties = childNode.isNull() ? null : mCompressedAssetPropertiesParser.parse(childNode);
							break;
						case "disableHoldbacks":
							if (childNode.isNull()) {
								throw new JsonContractException("primitive field disableHoldbacks" + " can't be null");
							}
							builder.disableHoldbacks = SimpleParsers.parsePrimitiveBoolean(childNode);
							break;
						case "adStitchingSegmentInfoTypes":
							builder.adStitchingSegmentInfoTypes = childNode.isNull() ? null : mAdStitchingSegmentInfoTypesParser.parse(childNode);
							break;
						case "tenantId":
							builder.tenantId = childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "fulfillmentId":
							builder.fulfillmentId = childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "videoServiceProvider":
							builder.videoServiceProvider = childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "marketplaceId":
							builder.marketplaceId = childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "daiDesired":
							if (childNode.isNull()) {
								throw new JsonContractException("primitive field daiDesired" + " can't be null");
							}
							builder.daiDesired = SimpleParsers.parsePrimitiveBoolean(childNode);
							break;
						case "consumptionType":
							builder.consumptionType = childNode.isNull() ? null : mConsumptionTypeParser.parse(childNode);
							break;
						case "adStitchingType":
							builder.adStitchingType = childNode.isNull() ? null : mAdStitchingTypeParser.parse(childNode);
							break;
						case "passthroughAdParams":
							builder.passthroughAdParams = childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						// No skipping is needed here because the tree is already fully built.
						// Unknown fields are just ignored.
						default:
							continue;
					}

				} catch (JsonContractException ex) {
					// A contract failure in one child is reported and the loop moves to the next
					// field name. Other exceptions propagate to the caller.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Builds the request from whatever fields parsed without error. Fields that were
			// absent or failed come out as absent Optionals or false.
			return new GetAssetsRequest(builder);
		}
	}
}
