/*
 * Holds the optional debug sections of a JSON object, read by the nested Parser from either a
 * streamed JsonParser or a JsonNode tree. Both paths fill a fresh Builder key by key and hand it
 * to the private constructor, which wraps each value in an Optional. A field whose sub-parser
 * throws JsonContractException is reported through the ServiceTypesProxy singleton and left unset,
 * and parsing goes on with the next key.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DebugContext
{
	public final Optional<WPODebugContext> wpoDebugContext;

	public final Optional<AutobotDebugContext> autobotDebugContext;

	public final Optional<DebugLevel> debugLevel;

	/**
	 * The constructor is private, so only the nested Parser creates instances; a missing key and a
	 * JSON null both end up as Optional.absent().
	 */
	private DebugContext(final Builder builder)
	{
		wpoDebugContext = Optional.fromNullable(builder.wpoDebugContext);
		autobotDebugContext = Optional.fromNullable(builder.autobotDebugContext);
		debugLevel = Optional.fromNullable(builder.debugLevel);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof DebugContext))
		{
			return false;
		}
		final DebugContext __cc__ = (DebugContext) obj;
		return Objects.equal(wpoDebugContext, __cc__.wpoDebugContext) && 
				Objects.equal(autobotDebugContext, __cc__.autobotDebugContext) && 
				Objects.equal(debugLevel, __cc__.debugLevel);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three Optionals that equals compares, so equal instances get equal hash
		// codes.
		return Arrays.hashCode(new Object[] { wpoDebugContext,autobotDebugContext,debugLevel });
	}

	@Override
	public String toString()
	{
		final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("wpoDebugContext", wpoDebugContext);
		helper.add("autobotDebugContext", autobotDebugContext);
		helper.add("debugLevel", debugLevel);
		return helper.toString();
	}

	/**
	 * Keeps one sub-parser per field, built once in the constructor and reused for every parse
	 * call on this instance.
	 */
	public static class Parser extends JacksonJsonParserBase<DebugContext>
	{
		private final WPODebugContext.Parser mWPODebugContextParser;
		private final EnumParser<DebugLevel> mDebugLevelParser;
		private final AutobotDebugContext.Parser mAutobotDebugContextParser;

		public Parser(final ObjectMapper objectMapper)
		{
			super(objectMapper);
			mWPODebugContextParser = new WPODebugContext.Parser(objectMapper);
			mDebugLevelParser = new EnumParser<DebugLevel>(DebugLevel.class);
			mAutobotDebugContextParser = new AutobotDebugContext.Parser(objectMapper);
		}

		@Override
		public DebugContext parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
		{
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The trace is ended in the finally block, so it closes even when parsing throws.
			final Object trace = proxy.beginTrace("DebugContext:Parse");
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
		public DebugContext parse(final JsonNode jsonNode) throws IOException, JsonContractException
		{
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = proxy.beginTrace("DebugContext:ParseTree");
			try
			{
				return parseInternal(jsonNode);
			}
			finally
			{
				proxy.endTrace(trace);
			}
		}

		private DebugContext parseInternal(final JsonNode ___node___) throws IOException, JsonContractException
		{
			// Anything but a JSON object fails here before a Builder is made; unknown keys later
			// match no case and are ignored.
			JsonParsingUtils.throwIfNotObject(___node___, "DebugContext");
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
						case "wpoDebugContext":
							// A JSON null stores null without calling the sub-parser, which the
							// constructor turns into Optional.absent().
							builder.wpoDebugContext = (__node__.isNull())?(null):(mWPODebugContextParser.parse(__node__));
							continue;
							
						case "autobotDebugContext":
							builder.autobotDebugContext = (__node__.isNull())?(null):(mAutobotDebugContextParser.parse(__node__));
							continue;
							
						case "debugLevel":
							builder.debugLevel = (__node__.isNull())?(null):(mDebugLevelParser.parse(__node__));
							continue;
							
					}
				}
				catch (final JsonContractException e)
				{
					// If, say, the debugLevel value makes its parser throw JsonContractException,
					// the result has an absent debugLevel but keeps the other two fields.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, __name__ + " failed to parse when parsing DebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DebugContext(builder);
		}

		private DebugContext parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
		{
			final Builder builder = new Builder();
			// The caller must leave the parser on START_OBJECT; each loop turn then advances one
			// token until JsonValidator.isInsideObject returns false.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			while (JsonValidator.isInsideObject((jp.nextToken())))
			{
				if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
				{
					continue;
				}
				final String __name__ = jp.getCurrentName();
				// Moves from the key to its value, so both the null check and the sub-parser see
				// the value's first token.
				jp.nextToken();
				final JsonToken __tok__ = jp.getCurrentToken();
				try
				{
					switch (__name__)
					{
						case "wpoDebugContext":
							builder.wpoDebugContext = (__tok__ == JsonToken.VALUE_NULL)?(null):(mWPODebugContextParser.parse(jp));
							// The continue resumes the while loop and so bypasses jp.skipChildren,
							// because the sub-parser has already consumed the value.
							continue;
						case "autobotDebugContext":
							builder.autobotDebugContext = (__tok__ == JsonToken.VALUE_NULL)?(null):(mAutobotDebugContextParser.parse(jp));
							continue;
						case "debugLevel":
							builder.debugLevel = (__tok__ == JsonToken.VALUE_NULL)?(null):(mDebugLevelParser.parse(jp));
							continue;
					}
					// Reached only for unknown keys: an object or array value is skipped up to its
					// closing token, while a scalar is left for the next nextToken to pass over.
					jp.skipChildren();
				}
				catch (final JsonContractException e)
				{
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, __name__ + " failed to parse when parsing DebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DebugContext(builder);
		}
	}

	/**
	 * Mutable holder filled during parsing; in the streamed path a repeated key overwrites the
	 * earlier value, so the last one wins.
	 */
	public static class Builder
	{
		public WPODebugContext wpoDebugContext;
		public AutobotDebugContext autobotDebugContext;
		public DebugLevel debugLevel;
	}
}
