/*
 * Models a link item that carries a required display text on top of the fields inherited from
 * LinkItem, and reads it from JSON. The nested Parser builds one sub-parser per kind of value
 * (analytics, navigational action, ItemType enum, string, string-to-string map) and routes each
 * JSON field by name to one of them, filling a TextLink.Builder. The streaming and tree readers
 * both log and skip a field that fails with JsonContractException, then check text, link, type and
 * version before calling the private constructor. The public parse methods wrap this in a trace.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class TextLink extends LinkItem {
	/**
	 * Title for the link.
	 *
	 */
	@Nonnull
	public final String text;

	/**
	 * super(builder) reads the inherited fields from the same Builder; text is then required, and
	 * a null makes Guava throw NullPointerException.
	 */
	private TextLink(@Nonnull final TextLink.Builder builder) {
		super(builder);
		this.text =
				Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
	}

	@Override
	public boolean equals(final Object obj) {
	    if (obj == this) {
	        return true;
	    } else if (!(obj instanceof TextLink)) {
	        return false;
        } else {
    		final TextLink other = (TextLink)obj;
            // Inherited fields are compared through LinkItem.equals before text, and hashCode
            // folds in super.hashCode so the two stay consistent.
            if (!super.equals(obj)) { return false; }
    	    if (!Objects.equal(text, other.text)) {
    	        return false;
    	    }
            return true;
        }
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { super.hashCode(),text, });
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
		sb.add("text", text);

		return sb.toString();
	}

	/**
	 * A Parser for JSON.
	 */
	public static class Parser extends JacksonJsonParserBase<TextLink> {
		@Nonnull
		private final Analytics.Parser mAnalyticsParser;
		@Nonnull
		private final SimpleParsers.StringParser mStringParser =
		      SimpleParsers.StringParser.INSTANCE;
		/**
		 * Field initializers run in declaration order, so mStringParser is already set when this
		 * map parser is built from it for both keys and values.
		 */
		@Nonnull
		private final MapParser<String,String> mStringMapParser =
				MapParser.newParser(
						mStringParser,
						mStringParser);
		@Nonnull
		private final EnumParser<ItemType> mItemTypeParser =
				new EnumParser<>(ItemType.class);
		@Nonnull
		private final com.amazon.atv.xrayv2.NavigationalAction.Parser mNavigationalActionParser;

		/**
		 * Sub-parsers needing the ObjectMapper are created once per Parser and reused for every
		 * call.
		 */
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mAnalyticsParser = new Analytics.Parser(objectMapper);
			this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
		}

		@Nonnull
		private TextLink parseInternal(
				@Nonnull final JsonNode node)
						throws IOException, JsonContractException {
			// Rejects a node that is not a JSON object before any field is read.
			JsonParsingUtils.throwIfNotObject(node, "TextLink");

			final TextLink.Builder builder = new TextLink.Builder();
			for (final Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
				final String fieldName_ = itr.next();
				final JsonNode fieldNode_ = node.get(fieldName_);
				try {
					switch (fieldName_) {
					case "analytics": {
						builder.analytics =
								fieldNode_.isNull() ?
										null :
								mAnalyticsParser.parse(fieldNode_);
					} break;
					case "debugAttributes": {
						builder.debugAttributes =
								fieldNode_.isNull() ?
										null :
								mStringParser.parse(fieldNode_);
					} break;
					case "selected": {
						// An explicit null for a primitive field throws inside the try, so the
						// catch below logs it and the builder keeps its earlier value instead of
						// the whole parse aborting.
						if (fieldNode_.isNull()) {
							throw new JsonContractException("primitive field selected can't be null");
						}
						builder.selected =
								SimpleParsers.parsePrimitiveBoolean(fieldNode_);
					} break;
					case "text": {
						builder.text =
								fieldNode_.isNull() ?
										null :
								mStringParser.parse(fieldNode_);
					} break;
					case "metadata": {
						builder.metadata =
								fieldNode_.isNull() ?
										null :
								mStringMapParser.parse(fieldNode_);
					} break;
					// Converts the JSON value to an ItemType constant through the EnumParser built
					// for that class.
					case "type": {
						builder.type =
								fieldNode_.isNull() ?
										null :
								mItemTypeParser.parse(fieldNode_);
					} break;
					case "link": {
						builder.link =
								fieldNode_.isNull() ?
										null :
								mNavigationalActionParser.parse(fieldNode_);
					} break;
					case "version": {
						if (fieldNode_.isNull()) {
							throw new JsonContractException("primitive field version can't be null");
						}
						builder.version =
								SimpleParsers.parsePrimitiveInt(fieldNode_);
					} break;
					// The tree is fully parsed already, so unknown fields are simply ignored.
					default: {}
					}
				} catch (JsonContractException e) {
					// Only JsonContractException is caught: the field is logged and skipped, while
					// IOException still propagates to the caller.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
							fieldName_ + " failed to parse when parsing TextLink "
							+ "so we may drop this from the response (if field was required). "
							+ "Will try to continue parsing.");
				}
				// If the field parsing succeeded, continue parsing other fields.
			}

			// Only these four are checked; analytics, debugAttributes, metadata and selected may
			// stay unset. Running after the loop makes field order irrelevant.
			JsonParsingUtils.checkNotNull(builder.text, this, "text");
			JsonParsingUtils.checkNotNull(builder.link, this, "link");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			return new TextLink(builder);
		}

		@Nonnull
		@Override
		public TextLink parse(
				@Nonnull final JsonParser parser)
						throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, keeping begin and end
            // paired.
            Object traceMarker_ = serviceTypesProxy.beginTrace("TextLink:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceMarker_);
            }
		}

		@Nonnull
		@Override
		public TextLink parse(
				@Nonnull final JsonNode node)
						throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceMarker_ = serviceTypesProxy.beginTrace("TextLink:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceMarker_);
            }
		}

		@Nonnull
		private TextLink parseInternal(
				@Nonnull final JsonParser parser)
						throws IOException, JsonParseException, JsonContractException {
			final TextLink.Builder builder = new TextLink.Builder();
			// The caller must leave the parser on the object's START_OBJECT token; tokens are read
			// until JsonValidator.isInsideObject reports false.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			for (JsonToken token_ = parser.nextToken(); JsonValidator.isInsideObject(token_); token_ = parser.nextToken()) {
				if (token_ != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName_ = parser.getCurrentName();
				// Moves from the field name to its value, so fieldTk_ and the value parsers see
				// the value token.
				parser.nextToken();
				final JsonToken fieldTk_ = parser.getCurrentToken();
				try {
					switch (fieldName_) {
					case "analytics": {
						builder.analytics =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mAnalyticsParser.parse(parser);
					} break;
					case "debugAttributes": {
						builder.debugAttributes =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mStringParser.parse(parser);
					} break;
					case "selected": {
						// Same rule as the tree reader: a null primitive is logged through the
						// catch and the field is left untouched.
						if (fieldTk_ == JsonToken.VALUE_NULL) {
							throw new JsonContractException("primitive field selected can't be null");
						}
						builder.selected =
								SimpleParsers.parsePrimitiveBoolean(parser);
					} break;
					case "text": {
						builder.text =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mStringParser.parse(parser);
					} break;
					case "metadata": {
						builder.metadata =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mStringMapParser.parse(parser);
					} break;
					case "type": {
						builder.type =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mItemTypeParser.parse(parser);
					} break;
					case "link": {
						// A repeated name overwrites, so the last link value in the stream wins.
						builder.link =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mNavigationalActionParser.parse(parser);
					} break;
					case "version": {
						if (fieldTk_ == JsonToken.VALUE_NULL) {
							throw new JsonContractException("primitive field version can't be null");
						}
						builder.version =
								SimpleParsers.parsePrimitiveInt(parser);
					} break;
					default: {
						// Unknown fields holding objects or arrays are skipped whole, so the loop
						// resumes at the next field name; e.g. "extra":[1,[2]] is passed in one
						// step, and a scalar needs no skipping.
						parser.skipChildren();
					}
					}
				} catch (JsonContractException e) {
					// The message names the failing field; parsing continues with the next token.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
							fieldName_ + " failed to parse when parsing TextLink "
							+ "so we may drop this from the response (if field was required). "
							+ "Will try to continue parsing.");
				}
				// If the field parsing succeeded, continue parsing other fields.
			}

			// Checked after the loop so a field that failed and was only logged is still caught as
			// absent here.
			JsonParsingUtils.checkNotNull(builder.text, this, "text");
			JsonParsingUtils.checkNotNull(builder.link, this, "link");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			return new TextLink(builder);
		}

	}

	/**
	 * A Builder for TextLink
	 */
	public static class Builder extends LinkItem.Builder {
		/**
		 * Required by the constructor; both parsers fill it from the "text" field.
		 */
		public String text;

		public Builder() {
		}
	}
}
