/*
 * Parses a JSON object into a BlueprintedItem, an Item subtype that pairs a required id and
 * Blueprint with optional accessibility, image, link-action and text maps. Parser reads either a
 * streaming JsonParser or a JsonNode tree. Both paths fill one Builder that also carries the
 * inherited analytics, debugAttributes, metadata, type and version values, then check the required
 * fields and call the constructor. Each field's value is delegated to a sub-parser chosen in the
 * Parser constructor, with Blueprint.Parser handling the nested blueprint object. A
 * JsonContractException on one field is reported through the ServiceTypesProxy singleton and
 * parsing moves on to the next field.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable item whose own fields are either required (id, blueprint) or wrapped in Optional. The
 * fields it inherits are set through the superclass constructor from the same builder.
 */
public class BlueprintedItem extends Item {
	public final Optional<ImmutableMap<String, String>> accessibilityMap;
	public final Optional<ImmutableMap<String, Image>> imageMap;
	public final String id;
	public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;
	public final Optional<ImmutableMap<String, String>> textMap;
	public final Blueprint blueprint;

	/**
	 * Passes the builder to Item first for the inherited fields. After that, null maps become
	 * absent Optionals, and a null id or blueprint throws NullPointerException naming the field.
	 */
	public BlueprintedItem(BlueprintedItem.Builder builder) {
		super(builder);
		this.accessibilityMap = Optional.fromNullable(builder.accessibilityMap);
		this.imageMap = Optional.fromNullable(builder.imageMap);
		String builderId = builder.id;
		Preconditions
				.checkNotNull(builderId, "Unexpected null field: id");
		this.id = builderId;
		this.linkActionMap = Optional.fromNullable(builder.linkActionMap);
		this.textMap = Optional.fromNullable(builder.textMap);
		Blueprint builderBlueprint = builder.blueprint;
		Preconditions
				.checkNotNull(builderBlueprint, "Unexpected null field: blueprint");
		this.blueprint = builderBlueprint;
	}

	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof BlueprintedItem)) {
			return false;
		} else {
			BlueprintedItem item = (BlueprintedItem) other;
			// Requires superclass equality as well, so two items with the same own fields but
			// different inherited values are not equal.
			return super.equals(other)
					&& Objects
					.equal(this.accessibilityMap, item.accessibilityMap)
					&& Objects.equal(this.imageMap, item.imageMap)
					&& Objects.equal(this.id, item.id)
					&& Objects
					.equal(this.linkActionMap, item.linkActionMap)
					&& Objects.equal(this.textMap, item.textMap)
					&& Objects.equal(this.blueprint, item.blueprint);
		}
	}

	public int hashCode() {
		// Folds the superclass hash in with the own fields, matching the fields that equals
		// compares.
		return Arrays.hashCode(
				new Object[]{Integer.valueOf(super.hashCode()),
						this.accessibilityMap, this.imageMap, this.id,
						this.linkActionMap, this.textMap,
						this.blueprint});
	}

	/**
	 * Lists only the fields declared here. Inherited values such as type or version are not added
	 * by this method.
	 */
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("accessibilityMap", this.accessibilityMap);
		helper.add("imageMap", this.imageMap);
		helper.add("id", this.id);
		helper.add("linkActionMap", this.linkActionMap);
		helper.add("textMap", this.textMap);
		helper.add("blueprint", this.blueprint);
		return helper.toString();
	}

	public static class Parser
			extends JacksonJsonParserBase<BlueprintedItem> {
		/**
		 * A string-to-string map parser shared by the accessibilityMap and textMap fields.
		 */
		private final MapParser<String, String> mTextMapParser;
		private final MapParser<String, Image> mImageMapParser;
		private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
		private final EnumParser<ItemType> mItemTypeParser;
		/**
		 * Same key and value types as mTextMapParser, but used only for the inherited metadata
		 * field.
		 */
		private final MapParser<String, String> mStringMapParser;
		private final Analytics.Parser mAnalyticsParser;
		private final SimpleParsers.StringParser mStringParser;
		private final Blueprint.Parser mBlueprintParser;

		public Parser(ObjectMapper mapper) {
			super(mapper);
			this.mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
					SimpleParsers.StringParser.INSTANCE);
			this.mImageMapParser = MapParser
					.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(mapper));
			this.mLinkActionMapParser = MapParser.newParser(
					SimpleParsers.StringParser.INSTANCE,
					new NavigationalActionBase.Parser(mapper));
			// Maps the "type" value onto ItemType constants.
			this.mItemTypeParser = new EnumParser<>(ItemType.class);
			this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
					SimpleParsers.StringParser.INSTANCE);
			this.mAnalyticsParser = new Analytics.Parser(mapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			this.mBlueprintParser = new Blueprint.Parser(mapper);
		}

		/**
		 * Wraps the streaming parse in a trace whose end runs in finally, so it closes even when
		 * parsing throws.
		 */
		@Override
		public BlueprintedItem parse(JsonParser parser)
				throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object traceEvent = proxy.beginTrace("BlueprintedItem:Parse");

			try {
				return this.parseInternal(parser);
			} finally {
				proxy.endTrace(traceEvent);
			}

		}

		/**
		 * Tree variant with its own trace name, so the two input paths can be told apart in
		 * traces.
		 */
		@Override
		public BlueprintedItem parse(JsonNode node)
				throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object traceEvent = proxy.beginTrace("BlueprintedItem:ParseTree");

			try {
				return this.parseInternal(node);
			} finally {
				proxy.endTrace(traceEvent);
			}

		}

		/**
		 * Walks the node's field names in order. A later duplicate name overwrites the earlier
		 * value in the builder.
		 */
		private BlueprintedItem parseInternal(JsonNode node)
				throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "BlueprintedItem");
			BlueprintedItem.Builder builder = new BlueprintedItem.Builder();
			Iterator fieldNames = node.fieldNames();

			while (fieldNames.hasNext()) {
				String fieldName = (String) fieldNames.next();
				JsonNode fieldNode = node.get(fieldName);

				try {
					// With no default branch, an unrecognised field name is ignored without any
					// skipping.
					switch (fieldName) {
						case "accessibilityMap":
							builder.accessibilityMap = fieldNode.isNull() ? null
									: this.mTextMapParser
									.parse(fieldNode);
							break;
						case "analytics":
							builder.analytics = fieldNode.isNull() ? null
									: this.mAnalyticsParser
									.parse(fieldNode);
							break;
						case "blueprint":
							builder.blueprint = fieldNode.isNull() ? null
									: this.mBlueprintParser
									.parse(fieldNode);
							break;
						case "debugAttributes":
							builder.debugAttributes = fieldNode.isNull() ? null
									: this.mStringParser
									.parse(fieldNode);
							break;
						case "id":
							builder.id =
									fieldNode.isNull() ? null
											: this.mStringParser
											.parse(fieldNode);
							break;
						case "imageMap":
							builder.imageMap = fieldNode.isNull() ? null
									: this.mImageMapParser
									.parse(fieldNode);
							break;
						case "linkActionMap":
							builder.linkActionMap = fieldNode.isNull() ? null
									: this.mLinkActionMapParser
									.parse(fieldNode);
							break;
						case "metadata":
							builder.metadata =
									fieldNode.isNull() ? null : this.mStringMapParser
											.parse(fieldNode);
							break;
						case "textMap":
							builder.textMap = fieldNode.isNull() ? null
									: this.mTextMapParser
									.parse(fieldNode);
							break;
						case "type":
							builder.type = fieldNode.isNull() ? null : this.mItemTypeParser
									.parse(fieldNode);
							break;
						case "version":
							// version cannot be stored as null, so a JSON null is turned into a
							// contract error. The catch below reports it and the field stays
							// unset.
							if (fieldNode.isNull()) {
								throw new JsonContractException(
										"primitive field version can't be null");
							}

							builder.version = SimpleParsers
									.parsePrimitiveInt(fieldNode);
					}
				} catch (JsonContractException e) {
					// Reports the failed field and carries on with the remaining names instead of
					// failing the whole item.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName,
							" failed to parse when parsing BlueprintedItem so we may drop this from the response " +
									"(if field was required). Will try to continue parsing."));
				}
			}

			// Checks the four required values only after every field is read, so their order in
			// the JSON does not matter.
			JsonParsingUtils
					.checkNotNull(builder.type, this, "type");
			JsonParsingUtils.checkNotNull(builder.version, this,
					"version");
			JsonParsingUtils.checkNotNull(builder.id, this,
					"id");
			JsonParsingUtils
					.checkNotNull(builder.blueprint, this, "blueprint");
			return new BlueprintedItem(builder);
		}

		/**
		 * Streaming variant. It requires the parser to sit on START_OBJECT, and the only normal
		 * way out of the loops is the return when a token falls outside the object.
		 */
		private BlueprintedItem parseInternal(JsonParser parser)
				throws IOException, JsonParseException, JsonContractException {
			BlueprintedItem.Builder builder = new BlueprintedItem.Builder();
			JsonValidator
					.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(),
							parser);

			while (true) {
				JsonToken currentToken;
				while (true) {
					JsonToken token = parser.nextToken();
					// Leaving the object means every field has been read, so the required-field
					// checks and construction happen here.
					if (!JsonValidator.isInsideObject(token)) {
						JsonParsingUtils
								.checkNotNull(builder.type, this, "type");
						JsonParsingUtils
								.checkNotNull(builder.version, this, "version");
						JsonParsingUtils
								.checkNotNull(builder.id, this,
										"id");
						JsonParsingUtils.checkNotNull(builder.blueprint, this,
								"blueprint");
						return new BlueprintedItem(builder);
					}

					if (token == JsonToken.FIELD_NAME) {
						String currentName = parser.getCurrentName();
						// Steps onto the field's value, and currentToken records whether that
						// value is a JSON null.
						parser.nextToken();
						currentToken = parser.getCurrentToken();

						try {
							switch (currentName) {
								case "accessibilityMap":
									builder.accessibilityMap =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mTextMapParser
													.parse(parser);
									break;
								case "analytics":
									builder.analytics =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mAnalyticsParser
													.parse(parser);
									break;
								case "blueprint":
									// Hands the nested object to Blueprint.Parser, which reads it
									// through to its own END_OBJECT.
									builder.blueprint =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mBlueprintParser
													.parse(parser);
									break;
								case "debugAttributes":
									builder.debugAttributes =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mStringParser
													.parse(parser);
									break;
								case "id":
									builder.id =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mStringParser
													.parse(parser);
									break;
								case "imageMap":
									builder.imageMap =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mImageMapParser
													.parse(parser);
									break;
								case "linkActionMap":
									builder.linkActionMap =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mLinkActionMapParser
													.parse(parser);
									break;
								case "metadata":
									builder.metadata =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mStringMapParser
													.parse(parser);
									break;
								case "textMap":
									builder.textMap =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mTextMapParser
													.parse(parser);
									break;
								case "type":
									builder.type =
											currentToken == JsonToken.VALUE_NULL ? null
													: this.mItemTypeParser
													.parse(parser);
									break;
								case "version":
									// A JSON null is rejected here because version is read as a
									// primitive int.
									if (currentToken == JsonToken.VALUE_NULL) {
										throw new JsonContractException(
												"primitive field version can't " +
														"be null");
									}

									builder.version =
											SimpleParsers
													.parsePrimitiveInt(parser);
									break;
								default:
									// Consumes the full value of an unknown field, nested content
									// included, so the next nextToken call lands on the following
									// field name or the closing brace.
									parser.skipChildren();
							}
						} catch (JsonContractException e) {
							// Only this field is dropped. A required field that failed here is
							// still rejected by the null checks once the object ends.
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(currentName
									, " failed to parse when parsing " +
									"BlueprintedItem so we may drop this from " +
									"the response (if field was required)" +
									". Will try " +
									"to continue parsing."));
						}
					}
				}
			}
		}
	}

	/**
	 * Adds this type's own fields to the inherited Item.Builder, so one builder instance carries
	 * everything both constructors read.
	 */
	public static class Builder extends Item.Builder {
		public ImmutableMap<String, String> accessibilityMap;
		public ImmutableMap<String, Image> imageMap;
		public String id;
		public ImmutableMap<String, NavigationalActionBase> linkActionMap;
		public ImmutableMap<String, String> textMap;
		public Blueprint blueprint;
	}
}
