/*
 * Turns a JSON object into an immutable size holding int height and width plus a required Unit,
 * with value-based equality, hashing and string form. A Parser fills a mutable Builder from either
 * a streaming JsonParser or a JsonNode tree. The constructor copies the Builder and throws
 * NullPointerException when unit is null. Every public parse call is bracketed by trace begin and
 * end calls on the ServiceTypesProxy singleton. A JsonContractException from one field is reported
 * through that proxy while the other fields are still parsed.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

import javax.annotation.Nonnull;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/**
 * Size type
 */
public class RenderingComponentSize {
	public final int height;
	
	@Nonnull
	public final Unit unit;
	
	public final int width;
	
	/**
	 * Copies the three Builder values; only unit is null-checked, and a height or width that was
	 * never set is copied as 0.
	 */
	public RenderingComponentSize (@Nonnull final Builder builder) {
		this.height = builder.height;
		this.unit = Preconditions.checkNotNull(builder.unit, "Unexpected null field: unit");
		this.width = builder.width;
	}
	
	/**
	 * Equality and hashCode use the same three fields; the ints are boxed for Objects.equal and
	 * Arrays.hashCode and compared by value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof RenderingComponentSize)) {
			return false;
		}
		
		final RenderingComponentSize that = (RenderingComponentSize) obj;
		boolean isEqual = true;
		isEqual &= Objects.equal(this.height, that.height);
		isEqual &= Objects.equal(this.unit, that.unit);
		isEqual &= Objects.equal(this.width, that.width);
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{height, unit, width});
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("height", this.height);
		helper.add("unit", this.unit);
		helper.add("width", this.width);
		return helper.toString();
	}
	
	/**
	 * Mutable holder the Parser writes into; unset ints stay 0, an unset unit stays null, and a
	 * repeated field keeps its last value.
	 */
	public static class Builder {
		
		public int height;
		
		public Unit unit;
		
		public int width;
	}
	
	/**
	 * One EnumParser for Unit, kept as a final field and reused by every parse call on this
	 * instance.
	 */
	public static class Parser extends JacksonJsonParserBase<RenderingComponentSize> {
		private final EnumParser<Unit> mUnitParser = new EnumParser<>(Unit.class);
		
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
		}
		
		/**
		 * Ending the trace in finally keeps begin and end paired even when parsing throws.
		 */
		@Nonnull
		@Override
		public RenderingComponentSize parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object context = proxy.beginTrace("RenderingComponentSize:Parse");
			try {
				return parseInternal(jp);
			} finally {
				proxy.endTrace(context);
			}
		}
		
		@Nonnull
		@Override
		public RenderingComponentSize parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object context = proxy.beginTrace("RenderingComponentSize:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				proxy.endTrace(context);
			}
		}

		
		/**
		 * Checks that the parser is on START_OBJECT, then reads field after field while
		 * JsonValidator.isInsideObject accepts the current token.
		 */
		@Nonnull
		private RenderingComponentSize parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);
			
			JsonToken jacksonToken = jp.nextToken();
			while (JsonValidator.isInsideObject(jacksonToken)) {
				if (jacksonToken != FIELD_NAME) {
					jacksonToken = jp.nextToken();
					continue;
				}
				final String fieldName = jp.getCurrentName();
				// Moves from the field name to its value, which the switch cases then read.
				jacksonToken = jp.nextToken();
				final JsonToken currentToken = jp.getCurrentToken();
				
				try {
					switch (fieldName) {
						case "height":
							// A null height is rejected instead of being turned into a number.
							// Example: {"height": null, "unit": ..., "width": 720} reports height
							// and leaves it at 0, and still reads unit and width.
							if (currentToken == VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.height = SimpleParsers.parsePrimitiveInt(jp);
							break;
						case "unit":
							// A JSON null for unit is stored as null, which the constructor later
							// rejects.
							builder.unit = currentToken != VALUE_NULL ? mUnitParser.parse(jp) : null;
							break;
						case "width":
							if (currentToken == VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.width = SimpleParsers.parsePrimitiveInt(jp);
							break;
						default:
							// Skips an unknown field's whole value, including any nested object or
							// array, so parsing resumes at this object's level.
							jp.skipChildren();
							break;
					}
				} catch (JsonContractException ex) {
					// Reports the failing field through the proxy and carries on; IOException and
					// other exception types are not caught and end the parse.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
					                                       fieldName + " failed to parse when parsing RenderingComponentSize so we may drop this from the response "
					                                       + "(if field was required). Will try to continue parsing.");
				}
				
				// Steps past the value to the next field name or the closing token.
				jacksonToken = jp.nextToken();
			}
			JsonParsingUtils.checkNotNull(builder.height, this, "height");
			JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
			JsonParsingUtils.checkNotNull(builder.width, this, "width");
			
			return new RenderingComponentSize(builder);
		}

		
		/**
		 * Tree-based twin of the streaming parse with the same field rules; the node must be an
		 * object, and each of its field names is visited once.
		 */
		@Nonnull
		private RenderingComponentSize parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(jsonNode, "RenderingComponentSize");
			final Builder builder = new Builder();
			
			for (final Iterator<String> fieldNameIt = jsonNode.fieldNames(); fieldNameIt.hasNext(); ) {
				final String fieldName = fieldNameIt.next();
				final JsonNode fieldValue = jsonNode.get(fieldName);
				
				try {
					switch (fieldName) {
						case "height":
							if (fieldValue.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.height = SimpleParsers.parsePrimitiveInt(fieldValue);
							break;
						case "unit":
							builder.unit = !fieldValue.isNull() ? mUnitParser.parse(fieldValue) : null;
							break;
						case "width":
							if (fieldValue.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.width = SimpleParsers.parsePrimitiveInt(fieldValue);
							break;
						// Nothing to skip for unknown fields, since the tree is already built and
						// the iterator supplies the next name.
						default:
							break;
					}
				} catch (JsonContractException ex) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
					                                       fieldName + " failed to parse when parsing RenderingComponentSize so we may drop this from the response "
					                                       + "(if field was required). Will try to continue parsing.");
				}
				
			}
			JsonParsingUtils.checkNotNull(builder.height, this, "height");
			JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
			JsonParsingUtils.checkNotNull(builder.width, this, "width");
			
			return new RenderingComponentSize(builder);
		}
	}
}
