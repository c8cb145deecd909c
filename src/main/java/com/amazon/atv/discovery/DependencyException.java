/*
 * Carries a dependency's error details as read from JSON: an error code, a message and debug
 * attributes grouped by DebugType. It is a plain value class, not a Throwable, so it cannot be
 * thrown or caught. The nested Parser reads it from a streaming JsonParser or a JsonNode tree,
 * fills a Builder and passes it to the private constructor, which turns every null into
 * Optional.absent(). Per-field contract failures are reported through the ServiceTypesProxy
 * singleton and parsing goes on with the remaining keys.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DependencyException
{
	public final Optional<ImmutableMap<DebugType,ImmutableList<DebugAttribute>>> debugAttributes;

	public final Optional<String> errorCode;

	public final Optional<String> message;

	private DependencyException(final Builder builder)
	{
		debugAttributes = Optional.<ImmutableMap<DebugType,ImmutableList<DebugAttribute>>>fromNullable(builder.debugAttributes);
		errorCode = Optional.fromNullable(builder.errorCode);
		message = Optional.fromNullable(builder.message);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof DependencyException))
		{
			return false;
		}
		final DependencyException __cc__ = (DependencyException) obj;
		// Two instances are equal when all three Optionals match, including when both are absent.
		return Objects.equal(debugAttributes, __cc__.debugAttributes) && 
				Objects.equal(errorCode, __cc__.errorCode) && 
				Objects.equal(message, __cc__.message);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { debugAttributes,errorCode,message });
	}

	@Override
	public String toString()
	{
		final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("debugAttributes", debugAttributes);
		helper.add("errorCode", errorCode);
		helper.add("message", message);
		return helper.toString();
	}

	public static class Parser extends JacksonJsonParserBase<DependencyException>
	{
		/**
		 * Composed parser: each key goes through EnumParser<DebugType> and each value through a
		 * ListParser of DebugAttribute.Parser, giving an immutable map from debug type to an
		 * immutable list of attributes.
		 */
		private final MapParser<DebugType,ImmutableList<DebugAttribute>> mDebugAttributesParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser(final ObjectMapper objectMapper)
		{
			super(objectMapper);
			mDebugAttributesParser = MapParser.newParser(new EnumParser<DebugType>(DebugType.class),ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
			// One shared string parser serves both errorCode and message.
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Override
		public DependencyException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
		{
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The finally block ends this trace on success and on any exception.
			final Object trace = proxy.beginTrace("DependencyException:Parse");
			try
			{
				return parseInternal(jp);
			}
			finally
			{
				proxy.endTrace(trace);
			}
		}

		@Override
		public DependencyException parse(final JsonNode jsonNode) throws IOException, JsonContractException
		{
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = proxy.beginTrace("DependencyException:ParseTree");
			try
			{
				return parseInternal(jsonNode);
			}
			finally
			{
				proxy.endTrace(trace);
			}
		}

		private DependencyException parseInternal(final JsonNode ___node___) throws IOException, JsonContractException
		{
			// Rejects non-object nodes up front; inside an object, keys other than the three known
			// ones match no case and are ignored.
			JsonParsingUtils.throwIfNotObject(___node___, "DependencyException");
			final Builder builder = new Builder();
			final Iterator<String> $$names = ___node___.fieldNames();
			while ($$names.hasNext())
			{
				final String __name__ = $$names.next();
				final JsonNode __node__ = ___node___.get(__name__);
				try
				{
					switch (__name__)
					{
						case "debugAttributes":
							// A JSON null and a missing key both leave the field null and the
							// Optional absent.
							builder.debugAttributes = (__node__.isNull())?(null):(mDebugAttributesParser.parse(__node__));
							continue;
							
						case "errorCode":
							builder.errorCode = (__node__.isNull())?(null):(mStringParser.parse(__node__));
							continue;
							
						case "message":
							builder.message = (__node__.isNull())?(null):(mStringParser.parse(__node__));
							continue;
							
					}
				}
				catch (final JsonContractException e)
				{
					// The failing field keeps whatever the builder held before, usually null, and
					// the loop moves to the next key.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, __name__ + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DependencyException(builder);
		}

		private DependencyException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
		{
			final Builder builder = new Builder();
			// Requires the caller to have positioned the parser on the object's START_OBJECT
			// token.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			while (JsonValidator.isInsideObject((jp.nextToken())))
			{
				if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
				{
					continue;
				}
				final String __name__ = jp.getCurrentName();
				// Advances to the value token so the null check and the sub-parser see the value,
				// not the key.
				jp.nextToken();
				final JsonToken __tok__ = jp.getCurrentToken();
				try
				{
					switch (__name__)
					{
						case "debugAttributes":
							// The continue resumes the while loop and skips jp.skipChildren, since
							// the map parser has consumed the whole value.
							builder.debugAttributes = (__tok__ == JsonToken.VALUE_NULL)?(null):(mDebugAttributesParser.parse(jp));
							continue;
						case "errorCode":
							builder.errorCode = (__tok__ == JsonToken.VALUE_NULL)?(null):(mStringParser.parse(jp));
							continue;
						case "message":
							builder.message = (__tok__ == JsonToken.VALUE_NULL)?(null):(mStringParser.parse(jp));
							continue;
					}
					// Only unknown keys reach here; an object or array value is skipped whole, so
					// its inner keys are never read as this object's fields.
					jp.skipChildren();
				}
				catch (final JsonContractException e)
				{
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, __name__ + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DependencyException(builder);
		}
	}

	/**
	 * Its fields are copied into Optionals by the private constructor; with a repeated key in the
	 * stream, the last parsed value wins.
	 */
	public static class Builder
	{
		public ImmutableMap<DebugType,ImmutableList<DebugAttribute>> debugAttributes;
		public String errorCode;
		public String message;
	}
}
