/*
 * Describes an item for a live channel, with a required channel id and text and an optional image
 * and subtext on top of the Item fields. It parses from JSON by streaming over a JsonParser or by
 * reading a JsonNode tree. Both paths fill a LiveCard.Builder, including the Item fields
 * analytics, metadata, type, debugAttributes and version. After reading, they check that
 * channelId, text, type and version were set, then build the card. Field contract failures are
 * logged and parsing goes on, so a bad required field shows up only in those final checks.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LiveCard extends Item {
	@Nonnull public final String channelId;
	@Nonnull public final Optional<String> image;
	@Nonnull public final String text;
	@Nonnull public final Optional<String> subtext;

	/**
	 * Requires channelId and text and throws NullPointerException if either is null; image and
	 * subtext become absent Optionals when unset.
	 */
	private LiveCard( LiveCard.Builder builder ){
		super(builder);
		channelId = Preconditions.checkNotNull(builder.channelId, "Unexpected null field: channelId");
		image = Optional.fromNullable(builder.image);
		text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
		subtext = Optional.fromNullable(builder.subtext);
	}

	public boolean equals( Object obj ){
		// Equal only to another LiveCard whose Item fields and four own fields all match; two
		// absent Optionals count as equal.
		return obj == this ? true : (!(obj instanceof LiveCard) ? false : (!super.equals(obj) ? false : Objects.equal(channelId, ((LiveCard)obj).channelId) && Objects.equal(image, ((LiveCard)obj).image) && Objects.equal(text, ((LiveCard)obj).text) && Objects.equal(subtext, ((LiveCard)obj).subtext)));
	}

	public int hashCode(){
		Object[] holders =  { Integer.valueOf(super.hashCode()), channelId, image, text, subtext };
		return Arrays.hashCode(holders);
	}

	public String toString(){
		com.google.common.base.MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("channelId", channelId);
		helper.add("image", image);
		helper.add("text", text);
		helper.add("subtext", subtext);
		return helper.toString();
	}

	public static class Parser extends JacksonJsonParserBase<LiveCard> {
		/**
		 * Field parsers are created once per Parser and reused for every card it reads.
		 */
		private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);
		private final Analytics.Parser mAnalyticsParser;
		private final MapParser<String, String> mStringMapParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser( ObjectMapper objectMapper ){
			super(objectMapper);
			mAnalyticsParser = new Analytics.Parser(objectMapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			// metadata is read as a map of string keys to string values.
			this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
		}

		/**
		 * Must start on this card's START_OBJECT and consumes tokens through the matching
		 * END_OBJECT. After each field name the parser moves onto the value, which the matching
		 * sub-parser reads; an explicit null stores null.
		 */
		private LiveCard parseInternal( JsonParser p ) throws IOException, JsonParseException, JsonContractException{
			LiveCard.Builder builder = new LiveCard.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
			JsonToken currentToken;

			// The loop body is the single if below; tokens that are not field names are passed
			// over.
			while (JsonValidator.isInsideObject(currentToken = p.nextToken()))
				if (currentToken == JsonToken.FIELD_NAME){
					String fieldName = p.getCurrentName();
					p.nextToken();
					currentToken = p.getCurrentToken();

					try {
						switch (fieldName) {
						case "channelId":
							builder.channelId = (currentToken == JsonToken.VALUE_NULL ? null: (String)this.mStringParser.parse(p));
							break;
						case "image":
							builder.image = (currentToken == JsonToken.VALUE_NULL ? null: (String) this.mStringParser.parse(p));
							break;
						case "text":
							builder.text = (currentToken == JsonToken.VALUE_NULL ? null: (String) this.mStringParser.parse(p));
							break;
						case "subtext":
							builder.subtext = (currentToken == JsonToken.VALUE_NULL ? null: (String) this.mStringParser.parse(p));
							break;
						case "analytics":
							builder.analytics = (currentToken == JsonToken.VALUE_NULL ? null: (Analytics) this.mAnalyticsParser.parse(p));
							break;
						case "metadata":
							builder.metadata = (currentToken == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse(p));
							break;
						case "type":
							builder.type = (currentToken == JsonToken.VALUE_NULL ? null: (ItemType) this.mItemTypeParser.parse(p));
							break;
						case "debugAttributes":
							builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL ? null : (String) this.mStringParser.parse(p));
							break;
						// version is a primitive, so a null is treated as a contract failure and
						// is not stored; it is logged like other failures, and version stays unset
						// for the checks after the loop.
						case "version":
							if(currentToken == JsonToken.VALUE_NULL){
								throw new JsonContractException("primitive field version can't be null");
							}

							builder.version = Integer.valueOf(SimpleParsers.parsePrimitiveInt(p));
							break;
						default:
							// Unknown fields are skipped along with any nested object or array, so
							// the next token is the next field.
							p.skipChildren();
						}
					} catch (JsonContractException e) {
						// Only JsonContractException is caught, so one bad field does not stop the
						// card; I/O and syntax errors still propagate.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LiveCard so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}

			// Required fields are checked only after every field is read, so field order in the
			// JSON does not matter. For example, {"channelId":"c1","text":"t","version":null} logs
			// the version failure in the loop, then reaches these checks with type and version
			// unset.
			JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
			JsonParsingUtils.checkNotNull(builder.text, this, "text");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			return new LiveCard(builder);
		}

		public LiveCard parse( JsonParser p ) throws IOException, JsonParseException, JsonContractException{
			// The trace is ended in finally, so it closes even when parsing throws.
			final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LiveCard:Parse");

			LiveCard card;
			try {
				 card = this.parseInternal(p);
			} finally {
				 ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
			}
			return card;
		}

		/**
		 * Tree version of the streaming parse: the node must be an object, fields follow the same
		 * null rules, and unknown names fall to the default case and are ignored.
		 */
		private LiveCard parseInternal( JsonNode node ) throws IOException, JsonContractException{
			JsonParsingUtils.throwIfNotObject(node, "LiveCard");
			LiveCard.Builder builder = new LiveCard.Builder();
			Iterator<String> it = node.fieldNames();

			while(it.hasNext()){
				String fieldName = (String)it.next();
				JsonNode value = node.get(fieldName);

				try {
					switch (fieldName) {
					case "channelId":
						builder.channelId = (value.isNull() ? null: (String)this.mStringParser.parse(value));
						break;
					case "image":
						builder.image = (value.isNull() ? null: (String)this.mStringParser.parse(value));
						break;
					case "text":
						builder.text = (value.isNull() ? null: (String)this.mStringParser.parse(value));
						break;
					case "subtext":
						builder.subtext = (value.isNull() ? null : (String)this.mStringParser.parse(value));
						break;
					case "analytics":
						builder.analytics = (value.isNull() ? null : (Analytics)this.mAnalyticsParser.parse(value));
						break;
					case "metadata":
						builder.metadata = (value.isNull() ? null : this.mStringMapParser.parse(value));
						break;
					case "type":
						builder.type = (value.isNull() ? null : (ItemType)this.mItemTypeParser.parse(value));
						break;
					case "debugAttributes":
						builder.debugAttributes = (value.isNull() ? null : (String)this.mStringParser.parse(value));
						break;
					case "version":
						if (value.isNull()){
							throw new JsonContractException("primitive field version can't be null");
						}

						builder.version = Integer.valueOf(SimpleParsers.parsePrimitiveInt(value));
						break;
					default:
						break;
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LiveCard so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Same required-field checks as the streaming path, run after all names are visited.
			JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
			JsonParsingUtils.checkNotNull(builder.text, this, "text");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			return new LiveCard(builder);
		}

		public LiveCard parse( JsonNode node ) throws IOException, JsonContractException{
			// A separate trace name tells the tree path apart from the streaming one.
			final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LiveCard:ParseTree");

			LiveCard card;
			try {
				 card = this.parseInternal(node);
			} finally {
				 ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
			}
			return card;
		}
	}

	/**
	 * No-argument builder whose own fields start null; channelId and text must be set before the
	 * private constructor runs.
	 */
	public static class Builder extends Item.Builder {
		@Nullable public String channelId;
		@Nullable public String image;
		@Nullable public String text;
		@Nullable public String subtext;

		public Builder(){

		}
	}
}
