/*
 * Holds two optional strings, url and resolution, read from one JSON object and parsed from either
 * a streaming Jackson parser or a tree node. Each path fills a fresh Builder field by field and
 * passes it to the constructor, which wraps each nullable string in a Guava Optional. The public
 * parse methods open a ServiceTypesProxy trace around the matching private parseInternal and end
 * it in finally. Keys other than these two are ignored, JSON null leaves a field absent, and a
 * field that fails its string contract is reported and dropped while the other is still read.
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

public class TrickplayUrlInfo {

	public final Optional<String> resolution;
	public final Optional<String> url;

	/**
	 * Assignment order does not matter, because each field depends only on its own builder value;
	 * {"url":"u"} gives url Optional.of("u") and resolution absent.
	 */
	public TrickplayUrlInfo(Builder builder) {
		url = Optional.fromNullable(builder.url);
		resolution = Optional.fromNullable(builder.resolution);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if ( !(o instanceof TrickplayUrlInfo)) {
			return false;
		}
		final TrickplayUrlInfo other = (TrickplayUrlInfo) o;
		// Both url and resolution must match for two instances to be equal.
		return Objects.equal(this.url, other.url)
				&& Objects.equal(this.resolution, other.resolution);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, in the same order.
		return Arrays.hashCode(new Object[] { this.url, this.resolution });
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this)
				.add("url", url)
				.add("resolution", resolution);
		return stringHelper.toString();
	}

	/**
	 * Builder for {@link TrickplayUrlInfo}
	 */
	public static class Builder {
		public String resolution;
		/**
		 * Null until a parse path assigns it; the constructor reads it once.
		 */
		public String url;
	}

	/**
	 * JSON parser for {@link TrickplayUrlInfo}
	 */
	public static class Parser extends JacksonJsonParserBase<TrickplayUrlInfo> {

		private static final String PARSER_NAME = "TrickplayUrlInfo";

		private final SimpleParsers.StringParser mresolutionParser = SimpleParsers.StringParser.INSTANCE;
		/**
		 * Both fields share one string parser singleton, held under two names.
		 */
		private final SimpleParsers.StringParser murlParser = SimpleParsers.StringParser.INSTANCE;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		@Override
		public TrickplayUrlInfo parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The trace label here is "TrickplayUrlInfo:Parse"; the tree path uses
			// "TrickplayUrlInfo:ParseTree".
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":Parse");
			try {
				return parseInternal(p);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		@Override
		public TrickplayUrlInfo parse(final JsonNode node) throws IOException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":ParseTree");
			try {
				return parseInternal(node);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		private TrickplayUrlInfo parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
			// Fails fast on a non-object root, so nothing is built in that case.
			JsonParsingUtils.throwIfNotObject(rootNode, PARSER_NAME);
			final Builder builder = new Builder();

			// Parse each field out of the JSON node and update the builder
			final Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				final JsonNode child = rootNode.get(fieldName);
				try {
					switch(fieldName) {
						case("resolution"): {
							// Null short-circuits to unset, so the string parser only sees
							// non-null nodes.
							final String value = child.isNull() ? null : mresolutionParser.parse(child);
							builder.resolution = value;
							break;
						}
						case("url"): {
							// A failure here is caught below and leaves url absent, even if
							// resolution parsed.
							final String value = child.isNull() ? null : murlParser.parse(child);
							builder.url = value;
							break;
						}
						default: {
							// Unknown keys are dropped; tree children need no token skipping.
							break;
						}
					}
				} catch (final JsonContractException jce) {
					// Report the failure, drop this field and keep parsing the rest
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Construct a new base object from the builder
			return new TrickplayUrlInfo(builder);
		}

		private TrickplayUrlInfo parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();

			// The streaming path needs the parser on START_OBJECT; the next token is the first key
			// or the end of the object.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
			JsonToken token = p.nextToken();

			// Parse each field out of the JSON stream and update the builder
			while (JsonValidator.isInsideObject(token)) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = p.getCurrentName();
					// Moves from the key to its value before any parser or skipChildren reads it.
					p.nextToken();
					final JsonToken fieldValToken = p.getCurrentToken();
					try {
						switch (fieldName) {
							case("resolution"): {
								final String value = fieldValToken == JsonToken.VALUE_NULL ? null : mresolutionParser.parse(p);
								builder.resolution = value;
								break;
							}
							case("url"): {
								// For a repeated "url" key, the last value that parses wins.
								final String value = fieldValToken == JsonToken.VALUE_NULL ? null : murlParser.parse(p);
								builder.url = value;
								break;
							}
							default: {
								// Unknown values may be objects or arrays; skipChildren consumes
								// them whole, so the loop stays on this object's keys.
								p.skipChildren();
								break;
							}
						}
					} catch (final JsonContractException jce) {
						// Report the failure, drop this field and keep parsing the rest
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
					}

				}
				// Steps to the next key or to the token that ends the loop.
				token = p.nextToken();
			}

			//Construct a new base object from the builder
			return new TrickplayUrlInfo(builder);
		}

	}
}
