/*
 * Holds two long millisecond values read from a JSON object, built through a mutable Builder that
 * Parser fills field by field. Parser reads either a streaming JsonParser positioned on the
 * object's START_OBJECT token or an already built JsonNode tree, and both public parse methods
 * wrap the work in a trace span and delegate to a matching parseInternal. A field whose value
 * breaks the contract is reported through ServiceTypesProxy and then passed over, so the result
 * keeps whatever the builder already had, which is 0 for a field that was never set.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class RentalTreatment {

	/**
	 * Copied from the builder; it is 0 when the JSON lacked the field or its value was rejected,
	 * so absence and an explicit 0 look the same.
	 */
	public final long rentalWindowMillis;

	public final long rentalEOSMillis;

	/**
	 * Only Parser creates instances; the two primitives are copied out of the builder, so later
	 * writes to that builder leave this object unchanged.
	 */
	private RentalTreatment(@Nonnull final Builder builder) {
		rentalWindowMillis = builder.rentalWindowMillis;
		rentalEOSMillis = builder.rentalEOSMillis;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RentalTreatment)) {
			return false;
		}
		RentalTreatment other = (RentalTreatment)obj;
		return Objects.equal(rentalWindowMillis, other.rentalWindowMillis) &&
			Objects.equal(rentalEOSMillis, other.rentalEOSMillis);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(rentalWindowMillis, rentalEOSMillis);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("rentalWindowMillis", rentalWindowMillis)
			.add("rentalEOSMillis", rentalEOSMillis)
			.toString();
	}

	public static class Parser extends JacksonJsonParserBase<RentalTreatment> {

		public Parser(@Nonnull final ObjectMapper mapper) {
			super(mapper);
		}

		@Nonnull
		private RentalTreatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final RentalTreatment.Builder builder = new RentalTreatment.Builder();
			// Precondition: the caller must already have moved the parser onto the object's
			// opening brace; any other current token makes checkEqual reject the input before a
			// field is read.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			while(JsonValidator.isInsideObject(parser.nextToken())) {
				if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
					final String field = parser.getCurrentName();
					// Moves from the FIELD_NAME token to the value token, so token and the parse
					// calls below see the value rather than the name.
					parser.nextToken();
					final JsonToken token =parser.getCurrentToken();
					try {
						switch(field) {
							case "rentalWindowMillis":
								// A JSON null can't be stored in a primitive long, so it is raised
								// as a contract error; the catch below reports it and the field
								// keeps its previous value, e.g. {"rentalWindowMillis": null,
								// "rentalEOSMillis": 5} yields window 0 and EOS 5.
								if (token == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field rentalWindowMillis can't be null");
								}
								builder.rentalWindowMillis = SimpleParsers.parsePrimitiveLong(parser);
								break;
							case "rentalEOSMillis":
								if (token == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field rentalEOSMillis can't be null");
								}
								builder.rentalEOSMillis = SimpleParsers.parsePrimitiveLong(parser);
								break;
							default:
								// For an unknown key whose value is an object or array,
								// skipChildren moves to its matching end token so the next
								// nextToken lands on the following field name; for a scalar value
								// it does nothing.
								parser.skipChildren();
								break;
						}
					} catch (final JsonContractException jce) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field +
							" failed to parse when parsing RentalTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return new RentalTreatment(builder);
		}

		@Override
		@Nonnull
		public RentalTreatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			// The span is ended in finally, so it is closed whether parsing returns normally or
			// throws.
			Object span = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RentalTreatment:Parse");
			try {
				return parseInternal(parser);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(span);
			}
		}

		@Override
		@Nonnull
		public RentalTreatment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			Object span = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RentalTreatment:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(span);
			}
		}

		@Nonnull
		private RentalTreatment parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// Rejects a non-object node before any builder exists; unlike the streaming path,
			// unknown keys need no default case because nothing has to be skipped in a tree.
			JsonParsingUtils.throwIfNotObject(node, "RentalTreatment");
			final RentalTreatment.Builder builder = new RentalTreatment.Builder();
			final Iterator<String> fieldIter = node.fieldNames();
			while (fieldIter.hasNext()) {
				final String field = fieldIter.next();
				final JsonNode value = node.get(field);
				try {
					switch(field) {
						case "rentalWindowMillis":
							if (value.isNull()) {
								throw new JsonContractException("primitive field rentalWindowMillis can't be null");
							}
							builder.rentalWindowMillis = SimpleParsers.parsePrimitiveLong(value);
							break;
						case "rentalEOSMillis":
							if (value.isNull()) {
								throw new JsonContractException("primitive field rentalEOSMillis can't be null");
							}
							builder.rentalEOSMillis = SimpleParsers.parsePrimitiveLong(value);
							break;
					}
				} catch (final JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field +
						" failed to parse when parsing RentalTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new RentalTreatment(builder);
		}
	}

	public static class Builder {
		/**
		 * Stays 0 unless the parser assigns it.
		 */
		public long rentalWindowMillis;
		public long rentalEOSMillis;
	}
}
