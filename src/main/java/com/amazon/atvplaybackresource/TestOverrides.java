/*
 * Holds one optional boolean read from a JSON object under the key "skipConcurrency", and parses
 * that object from either a streaming Jackson parser or an already built tree. Both parse paths
 * fill a mutable Builder field by field and then hand it to the constructor, which wraps the
 * nullable value in a Guava Optional. Each public parse call opens a performance trace on the
 * shared ServiceTypesProxy singleton, delegates to the matching private parseInternal, and closes
 * the trace in a finally block. Unknown keys are ignored, and a field whose value breaks its
 * contract is reported and left unset rather than failing the whole object.
 */
package com.amazon.atvplaybackresource;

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
import java.util.Arrays;
import java.util.Iterator;

public class TestOverrides {

	/**
	 * Absent both when the key is missing and when it is JSON null; present only for a parsed
	 * boolean, so {"skipConcurrency": true} yields Optional.of(true).
	 */
	public final Optional<Boolean> skipConcurrency;

	public TestOverrides(Builder builder) {
		// fromNullable turns an unset builder field into Optional.absent(), so the public field
		// itself is never null.
		skipConcurrency = Optional.fromNullable(builder.skipConcurrency);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if ( !(o instanceof TestOverrides)) {
			return false;
		}
		final TestOverrides other = (TestOverrides) o;
		return Objects.equal(this.skipConcurrency, other.skipConcurrency);
	}

	@Override
	public int hashCode() {
		// Hashes a one-element array holding the same field that equals compares, so equal objects
		// hash alike.
		return Arrays.hashCode(new Object[] { this.skipConcurrency });
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this)
				.add("skipConcurrency", skipConcurrency);
		return stringHelper.toString();
	}

	/**
	 * Builder for {@link TestOverrides}
	 */
	public static class Builder {
		/**
		 * Null means not set; the parsers write it directly and the constructor reads it once.
		 */
		public Boolean skipConcurrency;
	}

	/**
	 * JSON parser for {@link TestOverrides}
	 */
	public static class Parser extends JacksonJsonParserBase<TestOverrides> {

		private static final String PARSER_NAME = "TestOverrides";

		/**
		 * Shared singleton boolean parser used by both parse paths.
		 */
		private final SimpleParsers.BooleanParser mskipConcurrencyParser = SimpleParsers.BooleanParser.INSTANCE;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		@Override
		public TestOverrides parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The trace label is the parser name plus a suffix: "TestOverrides:Parse" here and
			// "TestOverrides:ParseTree" on the tree path. The finally block below ends the trace
			// even when parsing throws.
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":Parse");
			try {
				return parseInternal(p);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		@Override
		public TestOverrides parse(final JsonNode node) throws IOException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":ParseTree");
			try {
				return parseInternal(node);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		private TestOverrides parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
			// Rejects a non-object root before any field is read.
			JsonParsingUtils.throwIfNotObject(rootNode, PARSER_NAME);
			final Builder builder = new Builder();

			// Parse each field out of the JSON node and update the builder
			final Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				final JsonNode child = rootNode.get(fieldName);
				try {
					switch(fieldName) {
						case("skipConcurrency"): {
							// JSON null is checked first, so it stays unset instead of reaching
							// the boolean parser.
							final Boolean value = child.isNull() ? null : mskipConcurrencyParser.parse(child);
							builder.skipConcurrency = value;
							break;
						}
						default: {
							// Unknown keys need no skipping in tree mode, because each child is
							// already a complete node.
							break;
						}
					}
				} catch (final JsonContractException jce) {
					// Report the failure, drop this field and keep parsing the rest
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Construct a new base object from the builder
			return new TestOverrides(builder);
		}

		private TestOverrides parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();

			// Precondition: the parser must sit on the object's START_OBJECT token; the next call
			// moves to the first field name or to the closing token.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
			JsonToken token = p.nextToken();

			// Parse each field out of the JSON stream and update the builder
			while (JsonValidator.isInsideObject(token)) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = p.getCurrentName();
					// Advances from the field name onto its value, so the value parser or
					// skipChildren starts at the value.
					p.nextToken();
					final JsonToken fieldValToken = p.getCurrentToken();
					try {
						switch(fieldName) {
							case("skipConcurrency"): {
								final Boolean value =
										fieldValToken == JsonToken.VALUE_NULL ? null : mskipConcurrencyParser.parse(p);
								// With duplicate keys in the stream, the last value that parses
								// wins.
								builder.skipConcurrency = value;
								break;
							}
							default: {
								// Consumes a nested object or array under an unknown key; without
								// this, the inner tokens would be read as fields of this object.
								p.skipChildren();
								break;
							}
						}
					} catch (final JsonContractException jce) {
						// Report the failure, drop this field and keep parsing the rest
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
					}

				}
				// Moves past the value just consumed to the next field name or to the token that
				// ends the loop.
				token = p.nextToken();
			}

			// Construct a new base object from the builder
			return new TestOverrides(builder);
		}

	}
}
