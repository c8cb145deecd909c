/*
 * Reads a JSON object with optional string fields logo and description into an immutable value,
 * wrapping each in a Guava Optional. Parser accepts either a streaming JsonParser sitting on
 * START_OBJECT or a JsonNode tree, and both paths fill a Builder whose null fields become
 * Optional.absent() in the constructor. A JSON null, a missing key and a value rejected by the
 * string parser all end as absent, and a rejected value is also reported through
 * ServiceTypesProxy. Each public parse call is bracketed by begin and end trace calls.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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
import java.util.Iterator;

import javax.annotation.Nonnull;

public class SubscriptionTreatment {

	/**
	 * Absent when the key was missing, was null or failed to parse; the Optional itself is never
	 * null.
	 */
	@Nonnull
	public final Optional<String> logo;

	/** Treatment description. */
	@Nonnull
	public final Optional<String> description;

	/**
	 * fromNullable turns a builder null into absent, so both Optional fields are set even when the
	 * parser assigned nothing.
	 */
	private SubscriptionTreatment(@Nonnull final Builder builder) {
		logo = Optional.fromNullable(builder.logo);
		description = Optional.fromNullable(builder.description);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SubscriptionTreatment)) {
			return false;
		}
		SubscriptionTreatment other = (SubscriptionTreatment)obj;
		return Objects.equal(logo, other.logo) &&
			Objects.equal(description, other.description);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(logo, description);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("logo", logo)
			.add("description", description)
			.toString();
	}

	public static class Parser extends JacksonJsonParserBase<SubscriptionTreatment> {
		/**
		 * The shared singleton string parser, used by both the streaming and the tree path.
		 */
		private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

		public Parser(@Nonnull final ObjectMapper mapper) {
			super(mapper);
		}

		@Nonnull
		private SubscriptionTreatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final SubscriptionTreatment.Builder builder = new SubscriptionTreatment.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			while(JsonValidator.isInsideObject(parser.nextToken())) {
				if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
					final String field = parser.getCurrentName();
					parser.nextToken();
					final JsonToken token =parser.getCurrentToken();
					try {
						switch(field) {
							case "logo":
								// A null token short-circuits to null, so the string parser is
								// only called for non-null values, and explicit null and a missing
								// key both end as Optional.absent().
								builder.logo = token == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
								break;
							case "description":
								builder.description = token == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
								break;
							default:
								// Skips an unknown object or array value as a whole so the loop
								// resumes at the next field name.
								parser.skipChildren();
								break;
						}
					} catch (final JsonContractException jce) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field +
							" failed to parse when parsing SubscriptionTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return new SubscriptionTreatment(builder);
		}

		@Override
		@Nonnull
		public SubscriptionTreatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			Object span = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubscriptionTreatment:Parse");
			try {
				return parseInternal(parser);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(span);
			}
		}

		@Override
		@Nonnull
		public SubscriptionTreatment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// The distinct span name keeps tree parses apart from streaming parses in traces.
			Object span = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SubscriptionTreatment:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(span);
			}
		}

		@Nonnull
		private SubscriptionTreatment parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "SubscriptionTreatment");
			final SubscriptionTreatment.Builder builder = new SubscriptionTreatment.Builder();
			final Iterator<String> fieldIter = node.fieldNames();
			while (fieldIter.hasNext()) {
				final String field = fieldIter.next();
				final JsonNode value = node.get(field);
				try {
					switch(field) {
						case "logo":
							// isNull is true only for an explicit JSON null; node.get can't return
							// null here because the name came from this node's own fieldNames.
							builder.logo = value.isNull() ? null : mbasicStringParser.parse(value);
							break;
						case "description":
							builder.description = value.isNull() ? null : mbasicStringParser.parse(value);
							break;
					}
				} catch (final JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field +
						" failed to parse when parsing SubscriptionTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new SubscriptionTreatment(builder);
		}
	}

	public static class Builder {
		/**
		 * Null until the parser assigns it; the constructor converts it to an Optional.
		 */
		public String logo;
		public String description;
	}
}
