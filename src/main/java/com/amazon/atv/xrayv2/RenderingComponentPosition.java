/*
 * Turns a JSON object into an immutable position that pairs a required VerticalPosition with a
 * required HorizontalPosition, with value-based equality, hashing and string form. A Parser
 * collects the two enum values in a mutable Builder, reading either a streaming JsonParser or a
 * JsonNode tree. The constructor copies them and throws NullPointerException if either is still
 * null. Each public parse call brackets its work with begin and end trace calls on the
 * ServiceTypesProxy singleton. A field that fails with JsonContractException is reported through
 * the same proxy while the remaining fields are still read.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/**
 * Contains Position for the RenderingComponent
 */
public class RenderingComponentPosition {
	@Nonnull
	public final VerticalPosition vertical;
	
	@Nonnull
	public final HorizontalPosition horizontal;
	
	/**
	 * Copies both enums from the Builder. Vertical is checked first, so when both are missing the
	 * exception message names vertical.
	 */
	public RenderingComponentPosition (@Nonnull final Builder builder) {
		this.vertical = Preconditions.checkNotNull(builder.vertical, "Unexpected null field: vertical");
		this.horizontal = Preconditions.checkNotNull(builder.horizontal, "Unexpected null field: horizontal");
	}
	
	/**
	 * Two positions are equal when both enum fields match; hashCode hashes the same two fields in
	 * the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof RenderingComponentPosition)) {
			return false;
		}
		
		final RenderingComponentPosition that = (RenderingComponentPosition) obj;
		boolean isEqual = true;
		isEqual &= Objects.equal(this.vertical, that.vertical);
		isEqual &= Objects.equal(this.horizontal, that.horizontal);
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{vertical, horizontal});
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("vertical", this.vertical);
		helper.add("horizontal", this.horizontal);
		return helper.toString();
	}
	
	/**
	 * Mutable holder filled by the Parser; an absent field stays null, and a repeated field keeps
	 * the last value assigned.
	 */
	public static class Builder {
		
		public VerticalPosition vertical;
		
		public HorizontalPosition horizontal;
	}
	
	/**
	 * Holds one EnumParser per enum type as final fields, reused by every parse call made on this
	 * Parser.
	 */
	public static class Parser extends JacksonJsonParserBase<RenderingComponentPosition> {
		private final EnumParser<VerticalPosition> mVerticalPositionParser = new EnumParser<>(VerticalPosition.class);
		
		private final EnumParser<HorizontalPosition> mHorizontalPositionParser = new EnumParser<>(HorizontalPosition.class);
		
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
		}
		
		/**
		 * The trace is closed in finally, so it ends even when parsing throws.
		 */
		@Nonnull
		@Override
		public RenderingComponentPosition parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object context = proxy.beginTrace("RenderingComponentPosition:Parse");
			try {
				return parseInternal(jp);
			} finally {
				proxy.endTrace(context);
			}
		}
		
		@Nonnull
		@Override
		public RenderingComponentPosition parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object context = proxy.beginTrace("RenderingComponentPosition:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				proxy.endTrace(context);
			}
		}

		
		/**
		 * Checks that the current token is START_OBJECT, then walks the object's tokens while
		 * JsonValidator.isInsideObject accepts them.
		 */
		@Nonnull
		private RenderingComponentPosition parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);
			
			JsonToken jacksonToken = jp.nextToken();
			while (JsonValidator.isInsideObject(jacksonToken)) {
				// Tokens other than FIELD_NAME start no field and are stepped over.
				if (jacksonToken != FIELD_NAME) {
					jacksonToken = jp.nextToken();
					continue;
				}
				final String fieldName = jp.getCurrentName();
				// Advances to the value so currentToken describes the value, not the field name.
				jacksonToken = jp.nextToken();
				final JsonToken currentToken = jp.getCurrentToken();
				
				try {
					switch (fieldName) {
						case "vertical":
							// A JSON null is stored as null rather than passed to the enum parser.
							// Example: {"vertical": null, "horizontal": ...} leaves vertical null,
							// and the constructor then refuses to build the position.
							builder.vertical = currentToken != VALUE_NULL ? mVerticalPositionParser.parse(jp) : null;
							break;
						case "horizontal":
							builder.horizontal = currentToken != VALUE_NULL ? mHorizontalPositionParser.parse(jp) : null;
							break;
						default:
							// skipChildren moves past a whole object or array value of an unknown
							// field, so its nested names are not read as fields of this object.
							jp.skipChildren();
							break;
					}
				} catch (JsonContractException ex) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
					                                       fieldName + " failed to parse when parsing RenderingComponentPosition so we may drop this from the response "
					                                       + "(if field was required). Will try to continue parsing.");
				}
				
				// Moves past the value to the next field name or to the object's closing token.
				jacksonToken = jp.nextToken();
			}
			JsonParsingUtils.checkNotNull(builder.vertical, this, "vertical");
			JsonParsingUtils.checkNotNull(builder.horizontal, this, "horizontal");
			
			return new RenderingComponentPosition(builder);
		}

		
		/**
		 * Applies the same field rules to a JsonNode: the node must be an object, and each field
		 * is visited once through the name iterator. Unknown names are simply ignored, since no
		 * tokens need skipping.
		 */
		@Nonnull
		private RenderingComponentPosition parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(jsonNode, "RenderingComponentPosition");
			final Builder builder = new Builder();
			
			for (final Iterator<String> fieldNameIt = jsonNode.fieldNames(); fieldNameIt.hasNext(); ) {
				final String fieldName = fieldNameIt.next();
				final JsonNode fieldValue = jsonNode.get(fieldName);
				
				try {
					switch (fieldName) {
						case "vertical":
							builder.vertical = !fieldValue.isNull() ? mVerticalPositionParser.parse(fieldValue) : null;
							break;
						case "horizontal":
							builder.horizontal = !fieldValue.isNull() ? mHorizontalPositionParser.parse(fieldValue) : null;
							break;
						default:
							break;
					}
				} catch (JsonContractException ex) {
					// Reports the failed field and lets the loop carry on, so one bad value does
					// not stop the other field from being read.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
					                                       fieldName + " failed to parse when parsing RenderingComponentPosition so we may drop this from the response "
					                                       + "(if field was required). Will try to continue parsing.");
				}
				
			}
			JsonParsingUtils.checkNotNull(builder.vertical, this, "vertical");
			JsonParsingUtils.checkNotNull(builder.horizontal, this, "horizontal");
			
			return new RenderingComponentPosition(builder);
		}
	}
}
