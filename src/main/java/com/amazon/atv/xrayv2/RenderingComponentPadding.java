/*
 * Turns a JSON object into an immutable padding value made of a Unit and two int offsets, with
 * value-based equality, hashing and string form. A Parser fills a mutable Builder either by
 * streaming tokens from a JsonParser or by walking an already built JsonNode tree. It then hands
 * the Builder to the constructor, which copies the fields and rejects a null unit. Both parse
 * paths open a trace on the shared ServiceTypesProxy singleton and close it in a finally block.
 * Both report a field that fails with JsonContractException through that proxy and keep reading
 * the remaining fields.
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
 * Padding type
 */
public class RenderingComponentPadding {
	@Nonnull
	public final Unit unit;
	
	public final int paddingX;
	
	public final int paddingY;
	
	/**
	 * Copies the Builder's current values, so later writes to the Builder do not reach this
	 * object. A null unit throws NullPointerException with the given message, while the two ints
	 * are taken as they are, 0 when never set.
	 */
	public RenderingComponentPadding (@Nonnull final Builder builder) {
		this.unit = Preconditions.checkNotNull(builder.unit, "Unexpected null field: unit");
		this.paddingX = builder.paddingX;
		this.paddingY = builder.paddingY;
	}
	
	/**
	 * Compares all three fields, with Objects.equal boxing the ints and comparing them by value.
	 * The field list matches the one hashCode uses, so equal objects hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof RenderingComponentPadding)) {
			return false;
		}
		
		final RenderingComponentPadding that = (RenderingComponentPadding) obj;
		boolean isEqual = true;
		isEqual &= Objects.equal(this.unit, that.unit);
		isEqual &= Objects.equal(this.paddingX, that.paddingX);
		isEqual &= Objects.equal(this.paddingY, that.paddingY);
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{unit, paddingX, paddingY});
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("unit", this.unit);
		helper.add("paddingX", this.paddingX);
		helper.add("paddingY", this.paddingY);
		return helper.toString();
	}
	
	/**
	 * Mutable holder the Parser fills field by field. A field that never appears or fails to parse
	 * keeps its default, null for unit and 0 for the ints, and a repeated field keeps the last
	 * value written.
	 */
	public static class Builder {
		
		public Unit unit;
		
		public int paddingX;
		
		public int paddingY;
	}
	
	public static class Parser extends JacksonJsonParserBase<RenderingComponentPadding> {
		private final EnumParser<Unit> mUnitParser = new EnumParser<>(Unit.class);
		
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
		}
		
		/**
		 * The finally block ends the trace even when parseInternal throws, so a failed parse does
		 * not leave the trace open.
		 */
		@Nonnull
		@Override
		public RenderingComponentPadding parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object context = proxy.beginTrace("RenderingComponentPadding:Parse");
			try {
				return parseInternal(jp);
			} finally {
				proxy.endTrace(context);
			}
		}
		
		@Nonnull
		@Override
		public RenderingComponentPadding parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object context = proxy.beginTrace("RenderingComponentPadding:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				proxy.endTrace(context);
			}
		}

		
		/**
		 * Checks that the parser sits on the object's START_OBJECT token, then reads tokens while
		 * JsonValidator.isInsideObject accepts them, filling the Builder from each field it
		 * recognizes.
		 */
		@Nonnull
		private RenderingComponentPadding parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);
			
			JsonToken jacksonToken = jp.nextToken();
			while (JsonValidator.isInsideObject(jacksonToken)) {
				// Only FIELD_NAME tokens start a field; any other token at this level is stepped
				// over.
				if (jacksonToken != FIELD_NAME) {
					jacksonToken = jp.nextToken();
					continue;
				}
				final String fieldName = jp.getCurrentName();
				// Moves onto the field's value so the switch and the value parsers read the value
				// token, not the name.
				jacksonToken = jp.nextToken();
				final JsonToken currentToken = jp.getCurrentToken();
				
				try {
					switch (fieldName) {
						case "unit":
							builder.unit = currentToken != VALUE_NULL ? mUnitParser.parse(jp) : null;
							break;
						case "paddingX":
							// Example: with "paddingX": null this throws, the catch below reports
							// it, and paddingX keeps its default 0. The loop then goes on to the
							// next field, such as "paddingY": 4.
							if (currentToken == VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.paddingX = SimpleParsers.parsePrimitiveInt(jp);
							break;
						case "paddingY":
							if (currentToken == VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.paddingY = SimpleParsers.parsePrimitiveInt(jp);
							break;
						default:
							// Unknown fields are skipped whole: for an object or array value,
							// skipChildren moves to its matching end token, so nested content is
							// not mistaken for fields of this object.
							jp.skipChildren();
							break;
					}
				} catch (JsonContractException ex) {
					// Only JsonContractException is caught per field; it is reported and parsing
					// continues, while IOException and other errors leave the method.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
					                                       fieldName + " failed to parse when parsing RenderingComponentPadding so we may drop this from the response "
					                                       + "(if field was required). Will try to continue parsing.");
				}
				
				// Steps past the value just read, landing on the next field name or on the token
				// that ends the object.
				jacksonToken = jp.nextToken();
			}
			JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
			JsonParsingUtils.checkNotNull(builder.paddingX, this, "paddingX");
			JsonParsingUtils.checkNotNull(builder.paddingY, this, "paddingY");
			
			// The constructor's Preconditions check rejects a unit that is still null, so no
			// padding is returned without one.
			return new RenderingComponentPadding(builder);
		}

		
		/**
		 * Applies the same field rules to a tree: the node must be an object, each field name is
		 * visited once, and values are read from the child nodes.
		 */
		@Nonnull
		private RenderingComponentPadding parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(jsonNode, "RenderingComponentPadding");
			final Builder builder = new Builder();
			
			for (final Iterator<String> fieldNameIt = jsonNode.fieldNames(); fieldNameIt.hasNext(); ) {
				final String fieldName = fieldNameIt.next();
				final JsonNode fieldValue = jsonNode.get(fieldName);
				
				try {
					switch (fieldName) {
						case "unit":
							builder.unit = !fieldValue.isNull() ? mUnitParser.parse(fieldValue) : null;
							break;
						case "paddingX":
							if (fieldValue.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.paddingX = SimpleParsers.parsePrimitiveInt(fieldValue);
							break;
						case "paddingY":
							if (fieldValue.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.paddingY = SimpleParsers.parsePrimitiveInt(fieldValue);
							break;
						// Unknown fields need no skipping here because the tree is already fully
						// read and the iterator supplies the next name.
						default:
							break;
					}
				} catch (JsonContractException ex) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
					                                       fieldName + " failed to parse when parsing RenderingComponentPadding so we may drop this from the response "
					                                       + "(if field was required). Will try to continue parsing.");
				}
				
			}
			JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
			JsonParsingUtils.checkNotNull(builder.paddingX, this, "paddingX");
			JsonParsingUtils.checkNotNull(builder.paddingY, this, "paddingY");
			
			return new RenderingComponentPadding(builder);
		}
	}
}
