/*
 * Wraps one optional list of DiagnosticToken values read from JSON. The nested Parser reads it
 * from a streamed JsonParser or a JsonNode tree, delegating each element to DiagnosticToken.Parser
 * through a ListParser, and stores it in a Builder that the private constructor turns into an
 * Optional. A JSON null or missing key gives Optional.absent(); a JsonContractException is
 * reported through the ServiceTypesProxy singleton and leaves the field unset.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DiagnosticContainer
{
	public final Optional<ImmutableList<DiagnosticToken>> diagnosticTokenList;

	private DiagnosticContainer(final Builder builder)
	{
		// Only a null list makes the Optional absent; any non-null list the parser returned, even
		// an empty one, is kept as present.
		diagnosticTokenList = Optional.<ImmutableList<DiagnosticToken>>fromNullable(builder.diagnosticTokenList);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof DiagnosticContainer))
		{
			return false;
		}
		final DiagnosticContainer __cc__ = (DiagnosticContainer) obj;
		// Equality rests only on the list Optional: two absent containers are equal, and present
		// ones compare their token lists.
		return Objects.equal(diagnosticTokenList, __cc__.diagnosticTokenList);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { diagnosticTokenList });
	}

	@Override
	public String toString()
	{
		final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("diagnosticTokenList", diagnosticTokenList);
		return helper.toString();
	}

	public static class Parser extends JacksonJsonParserBase<DiagnosticContainer>
	{
		/**
		 * Built once per Parser and reused; it applies DiagnosticToken.Parser to each array
		 * element.
		 */
		private final ListParser<DiagnosticToken> mDiagnosticTokenListParser;

		public Parser(final ObjectMapper objectMapper)
		{
			super(objectMapper);
			mDiagnosticTokenListParser = ListParser.newParser(new DiagnosticToken.Parser(objectMapper));
		}

		@Override
		public DiagnosticContainer parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
		{
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The finally block ends the trace whether parsing returns or throws.
			final Object trace = proxy.beginTrace("DiagnosticContainer:Parse");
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
		public DiagnosticContainer parse(final JsonNode jsonNode) throws IOException, JsonContractException
		{
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = proxy.beginTrace("DiagnosticContainer:ParseTree");
			try
			{
				return parseInternal(jsonNode);
			}
			finally
			{
				proxy.endTrace(trace);
			}
		}

		private DiagnosticContainer parseInternal(final JsonNode ___node___) throws IOException, JsonContractException
		{
			// Throws for any non-object node; other keys in the object match no case and are
			// ignored.
			JsonParsingUtils.throwIfNotObject(___node___, "DiagnosticContainer");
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
						case "diagnosticTokenList":
							builder.diagnosticTokenList = (__node__.isNull())?(null):(mDiagnosticTokenListParser.parse(__node__));
							continue;
							
					}
				}
				catch (final JsonContractException e)
				{
					// The field stays null, or keeps its earlier value, and the loop continues
					// with any remaining keys.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, __name__ + " failed to parse when parsing DiagnosticContainer so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DiagnosticContainer(builder);
		}

		private DiagnosticContainer parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
		{
			final Builder builder = new Builder();
			// The caller must leave the parser on START_OBJECT; the loop then walks tokens until
			// JsonValidator.isInsideObject returns false.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			while (JsonValidator.isInsideObject((jp.nextToken())))
			{
				if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
				{
					continue;
				}
				final String __name__ = jp.getCurrentName();
				jp.nextToken();
				final JsonToken __tok__ = jp.getCurrentToken();
				try
				{
					switch (__name__)
					{
						case "diagnosticTokenList":
							builder.diagnosticTokenList = (__tok__ == JsonToken.VALUE_NULL)?(null):(mDiagnosticTokenListParser.parse(jp));
							// The continue restarts the while loop and so bypasses jp.skipChildren
							// below.
							continue;
					}
					// For unknown keys only: an object or array value is skipped up to its closing
					// token, so its inner field names are never read as this object's keys.
					jp.skipChildren();
				}
				catch (final JsonContractException e)
				{
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, __name__ + " failed to parse when parsing DiagnosticContainer so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return new DiagnosticContainer(builder);
		}
	}

	/**
	 * In the streamed path a repeated key overwrites this field, so an earlier list followed by a
	 * null for the same key gives an absent result.
	 */
	public static class Builder
	{
		public ImmutableList<DiagnosticToken> diagnosticTokenList;
	}
}
