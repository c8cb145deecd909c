/*
 * Extends Offer with two optional strings, benefitName and benefitId, and parses a JSON object
 * into it. Parser owns nested parsers for price, metadata and display treatments, all built from
 * the same ObjectMapper, plus the shared string parser; each known key is routed to the matching
 * one and the result stored in SvodOffer.Builder, which also carries the fields it inherits from
 * Offer.Builder. builder.build() then hands the builder to Offer's constructor before the two
 * local fields are set. A JSON null leaves a field null, and a failing nested parse is reported
 * and passed over so the remaining keys still load.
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

public class SvodOffer extends Offer {

	@Nonnull
	public final Optional<String> benefitName;

	@Nonnull
	public final Optional<String> benefitId;

	/**
	 * super(builder) runs first, so the Offer part comes from the inherited builder fields and
	 * this constructor only adds the two benefit fields as Optionals.
	 */
	private SvodOffer(@Nonnull final SvodOffer.Builder builder) {
		super(builder);
		benefitName = Optional.fromNullable(builder.benefitName);
		benefitId = Optional.fromNullable(builder.benefitId);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SvodOffer)) {
			return false;
		}
		SvodOffer other = (SvodOffer)obj;
		// The instanceof check runs before super.equals, so both the Offer state and the two
		// benefit fields must match for equality.
		return super.equals(obj) &&
			Objects.equal(benefitName, other.benefitName) &&
			Objects.equal(benefitId, other.benefitId);
	}

	@Override
	public int hashCode() {
		// Combines Offer's hash with the two local fields, covering the same parts that equals
		// compares.
		return Objects.hashCode(super.hashCode(), benefitName, benefitId);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("benefitName", benefitName)
			.add("benefitId", benefitId)
			.toString();
	}

	public static class Parser extends JacksonJsonParserBase<SvodOffer> {
		/**
		 * Created once per Parser and reused for every offer it parses.
		 */
		private final Price.Parser mPriceParser;
		private final Metadata.Parser mMetadataParser;
		private final SimpleParsers.StringParser mbasicStringParser;
		private final DisplayTreatments.Parser mDisplayTreatmentsParser;

		public Parser(@Nonnull final ObjectMapper mapper) {
			super(mapper);
			mPriceParser = new Price.Parser(mapper);
			mMetadataParser = new Metadata.Parser(mapper);
			mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
			mDisplayTreatmentsParser = new DisplayTreatments.Parser(mapper);
		}

		@Nonnull
		private SvodOffer parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final SvodOffer.Builder builder = new SvodOffer.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			while(JsonValidator.isInsideObject(parser.nextToken())) {
				if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
					final String field = parser.getCurrentName();
					parser.nextToken();
					final JsonToken token =parser.getCurrentToken();
					try {
						switch(field) {
							// currentPrice, displayTreatments, metadata, offerAsin and offerToken
							// are fields inherited from Offer.Builder; only benefitName and
							// benefitId are declared in this class.
							case "currentPrice":
								// The nested parse gets the parser positioned on the value token,
								// and the loop's next nextToken continues from wherever that parse
								// leaves the stream.
								builder.currentPrice = token == JsonToken.VALUE_NULL ? null : mPriceParser.parse(parser);
								break;
							case "benefitName":
								builder.benefitName = token == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
								break;
							case "displayTreatments":
								builder.displayTreatments = token == JsonToken.VALUE_NULL ? null : mDisplayTreatmentsParser.parse(parser);
								break;
							case "metadata":
								builder.metadata = token == JsonToken.VALUE_NULL ? null : mMetadataParser.parse(parser);
								break;
							case "benefitId":
								builder.benefitId = token == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
								break;
							case "offerAsin":
								builder.offerAsin = token == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
								break;
							case "offerToken":
								builder.offerToken = token == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
								break;
							default:
								parser.skipChildren();
								break;
						}
					} catch (final JsonContractException jce) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field +
							" failed to parse when parsing SvodOffer so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			// build() is the only path to an instance because the constructor is private.
			return builder.build();
		}

		@Override
		@Nonnull
		public SvodOffer parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			Object span = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SvodOffer:Parse");
			try {
				return parseInternal(parser);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(span);
			}
		}

		@Override
		@Nonnull
		public SvodOffer parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			Object span = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SvodOffer:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(span);
			}
		}

		@Nonnull
		private SvodOffer parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// Fails before a builder is created if the node is not a JSON object.
			JsonParsingUtils.throwIfNotObject(node, "SvodOffer");
			final SvodOffer.Builder builder = new SvodOffer.Builder();
			final Iterator<String> fieldIter = node.fieldNames();
			while (fieldIter.hasNext()) {
				final String field = fieldIter.next();
				final JsonNode value = node.get(field);
				try {
					switch(field) {
						case "currentPrice":
							builder.currentPrice = value.isNull() ? null : mPriceParser.parse(value);
							break;
						case "benefitName":
							builder.benefitName = value.isNull() ? null : mbasicStringParser.parse(value);
							break;
						case "displayTreatments":
							builder.displayTreatments = value.isNull() ? null : mDisplayTreatmentsParser.parse(value);
							break;
						case "metadata":
							builder.metadata = value.isNull() ? null : mMetadataParser.parse(value);
							break;
						case "benefitId":
							builder.benefitId = value.isNull() ? null : mbasicStringParser.parse(value);
							break;
						case "offerAsin":
							builder.offerAsin = value.isNull() ? null : mbasicStringParser.parse(value);
							break;
						case "offerToken":
							builder.offerToken = value.isNull() ? null : mbasicStringParser.parse(value);
							break;
					}
				} catch (final JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field +
						" failed to parse when parsing SvodOffer so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return builder.build();
		}
	}

	public static class Builder extends Offer.Builder {
		public String benefitName;

		public String benefitId;

		/**
		 * Passes this builder to the private constructor, which forwards it to Offer for the
		 * inherited fields.
		 */
		public SvodOffer build() {
			return new SvodOffer(this);
		}
	}
}
