/*
 * Holds the fallback restriction and rating for titles and builds them from JSON, either token by
 * token from a streaming JsonParser or from an already-read JsonNode tree. Both parse paths fill a
 * mutable Builder one field at a time, and the private constructor then wraps each field in an
 * Optional, so a missing, null or unparseable field becomes absent rather than null. Each public
 * parse method wraps its private parseInternal in a begin/end trace pair. A nested field that
 * throws JsonContractException is reported to ServiceTypesProxy and skipped, so one bad field does
 * not stop the rest of the object from loading.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import java.util.Iterator;

public class DefaultRestriction {

	/*
	 * The restriction to associate with titles that do not otherwise specify a restriction.
	 */
	public final Optional<LinearRestriction> restriction;

	/*
	 * The rating to associate with titles that do not otherwise specify any rating.
	 */
	public final Optional<Rating> rating;

	/**
	 * Optional.fromNullable turns a null builder field into Optional.absent(), so callers test
	 * isPresent() instead of checking for null.
	 */
	private DefaultRestriction(final Builder builder) {
		restriction = Optional.fromNullable(builder.restriction);
		rating = Optional.fromNullable(builder.rating);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof DefaultRestriction)) {
			return false;
		}
		final DefaultRestriction o = (DefaultRestriction) other;
		// Absent compares equal to absent, so two instances built from empty objects are equal.
		return Objects.equal(restriction, o.restriction) &&
				Objects.equal(rating, o.rating);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal instances get equal hash
		// codes.
		return Arrays.hashCode(new Object[] {
				restriction, rating
		});
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
		builder.add("restriction", restriction);
		builder.add("rating", rating);
		return builder.toString();
	}

	/**
	 * Mutable holder that both parse paths fill; any field left unset stays null and becomes
	 * absent in the built instance.
	 */
	public static class Builder {
		 public LinearRestriction restriction;
		 public Rating rating;
	}

	public static class Parser extends JacksonJsonParserBase<DefaultRestriction> {

		private final LinearRestriction.Parser mLinearRestrictionParser;
		private final Rating.Parser mRatingParser;

		/**
		 * The nested parsers share the given ObjectMapper and are created once per Parser, then
		 * reused for every object it parses.
		 */
		public Parser(final ObjectMapper pObjectMapper) {
			super(pObjectMapper);
			mLinearRestrictionParser = new LinearRestriction.Parser(pObjectMapper);
			mRatingParser = new Rating.Parser(pObjectMapper);
		}

		@Override
		public DefaultRestriction parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			// The token from beginTrace is handed back to endTrace in the finally block, so the
			// trace is closed even when parsing throws.
			Object metricToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DefaultRestriction:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricToken);
			}
		}

		@Override
		public DefaultRestriction parse(final JsonNode node) throws IOException, JsonContractException {
			Object metricToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DefaultRestriction:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricToken);
			}
		}

		private DefaultRestriction parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder b = new Builder();
			// Requires the parser to already sit on the object's START_OBJECT token; the loop then
			// advances one token at a time while still inside the object.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					String jsonName = jp.getCurrentName();
					// Moves from the field name onto its value, so the nested parser or
					// skipChildren starts at the value's first token.
					jp.nextToken();
					token = jp.getCurrentToken();
					try {
						switch (jsonName) {
							case "restriction":
								// A JSON null is stored as null without calling the nested parser;
								// if the key repeats, the later value overwrites the earlier one.
								b.restriction = token == JsonToken.VALUE_NULL ? null : mLinearRestrictionParser.parse(jp);
								break;
							case "rating":
								b.rating = token == JsonToken.VALUE_NULL ? null : mRatingParser.parse(jp);
								break;
							default:
								// Unknown keys are skipped whole: for an object or array value,
								// skipChildren jumps to its end token so the loop does not read
								// its inner fields as this object's.
								jp.skipChildren();
								break;
						}
					} catch (final JsonContractException jce) {
						// After logging, parsing moves on and the field keeps whatever value it
						// had before, so a first failure leaves it absent.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
								jsonName + " failed to parse when parsing DefaultRestriction so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return new DefaultRestriction(b);
		}

		private DefaultRestriction parseInternal(final JsonNode node) throws IOException, JsonContractException {
			// Rejects a non-object node up front, so the field names below are read from an
			// object.
			JsonParsingUtils.throwIfNotObject(node, "DefaultRestriction");
			final Builder b = new Builder();
			Iterator<String> fieldsIterator = node.fieldNames();
			while (fieldsIterator.hasNext()) {
				String jsonName = fieldsIterator.next();
				JsonNode currentElement = node.get(jsonName);
				try {
					switch (jsonName) {
						case "restriction":
							if (!currentElement.isNull()) {
								b.restriction = mLinearRestrictionParser.parse(currentElement);
							} else {
								b.restriction = null;
							}
							break;
						case "rating":
							if (!currentElement.isNull()) {
								b.rating = mRatingParser.parse(currentElement);
							} else {
								b.rating = null;
							}
							break;
						default:
							// Unknown keys need no skipping here, since the tree has already been
							// fully read.
							break;
					}
				} catch (JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
							jsonName + " failed to parse when parsing DefaultRestriction so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DefaultRestriction(b);
		}
	}
}
