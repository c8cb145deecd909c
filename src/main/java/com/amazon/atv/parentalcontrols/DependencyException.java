/*
 * Represents a retryable error of the DependencyException kind and reads it from JSON, where the
 * only field taken is "message". It adds no state of its own to RetryableException. Instances are
 * made through Builder.build, which hands the builder to the superclass constructor, and equality
 * and hashing defer to the superclass. The nested Parser has a streaming path and a tree path, and
 * both fill the inherited message field on a Builder. A field that throws JsonContractException is
 * reported to ServiceTypesProxy and left unset instead of aborting the parse.
 */
package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DependencyException extends RetryableException {

	private DependencyException(final Builder builder) {
		super(builder);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof DependencyException)) {
			return false;
		}
		final DependencyException o = (DependencyException) other;
		// Once the type check above has passed, equality is settled by RetryableException's
		// comparison alone.
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		// Wrapping the superclass hash in a one-element array gives 31 + h, so a superclass hash
		// of 5 yields 36; equal objects still get equal hashes.
		return Arrays.hashCode(new Object[] {
				super.hashCode()
		});
	}

	@Override
	public String toString() {
		// No fields are added to the helper, so the output is just the class name with empty
		// braces and does not include the message.
		final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
		return builder.toString();
	}

	/**
	 * The message field is inherited from RetryableException.Builder; build is the only way to
	 * create an instance, because the constructor is private.
	 */
	public static class Builder extends RetryableException.Builder {

		public DependencyException build() {
			return new DependencyException(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<DependencyException> {

		private final SimpleParsers.StringParser merrorMessageParser;

		public Parser(final ObjectMapper pObjectMapper) {
			super(pObjectMapper);
			// Uses the shared StringParser instance; the ObjectMapper is only passed up to the
			// base class.
			merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Override
		public DependencyException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			// endTrace runs in the finally block, so the trace opened here is closed even if
			// parseInternal throws.
			Object metricToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DependencyException:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricToken);
			}
		}

		@Override
		public DependencyException parse(final JsonNode node) throws IOException, JsonContractException {
			Object metricToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DependencyException:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricToken);
			}
		}

		private DependencyException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder b = new Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					String jsonName = jp.getCurrentName();
					jp.nextToken();
					token = jp.getCurrentToken();
					try {
						switch (jsonName) {
							case "message":
								// A JSON null leaves message null without invoking the string
								// parser; every other key goes to skipChildren, so nested values
								// are passed over whole.
								b.message = (token == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(jp);
								break;
							default:
								jp.skipChildren();
								break;
						}
					} catch (final JsonContractException jce) {
						// After logging, the loop continues with the next token and message keeps
						// its prior value.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
								jsonName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return b.build();
		}

		private DependencyException parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "DependencyException");
			final Builder b = new Builder();
			Iterator<String> fieldsIterator = node.fieldNames();
			while (fieldsIterator.hasNext()) {
				String jsonName = fieldsIterator.next();
				JsonNode currentElement = node.get(jsonName);
				try {
					switch (jsonName) {
						case "message":
							if (!currentElement.isNull()) {
								// A JSON null node sets message to null explicitly, which matches
								// the streaming path.
								b.message = merrorMessageParser.parse(currentElement);
							} else {
								b.message = null;
							}
							break;
						default:
							break;
					}
				} catch (JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
							jsonName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return b.build();
		}
	}
}
