/*
 * Holds an immutable record pairing an AnalyzeRequest with an AnalyzeResponse and a string s3Key,
 * and reads it from JSON. The nested Parser fills a Builder from either a Jackson tree or a
 * streaming JsonParser. It hands the two nested objects to AnalyzeRequest.Parser and
 * AnalyzeResponse.Parser, both built on the same ObjectMapper. A field that fails to parse is
 * reported through ServiceTypesProxy and skipped. All three fields are required, so checks after
 * the loop and in the private constructor reject a result that lacks any of them.
 */
package com.amazon.pvsonaractionservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ReportWrapper {

	public final AnalyzeResponse analyzeReponse;
	public final AnalyzeRequest analyzeRequest;
	public final String s3Key;

	/**
	 * Each of the three fields must be non-null; a missing one throws NullPointerException naming
	 * the field.
	 */
	private ReportWrapper(Builder builder) {
		this.analyzeReponse =
				Preconditions.checkNotNull(builder.analyzeReponse, "Unexpected null field: analyzeReponse");
		this.analyzeRequest =
				Preconditions.checkNotNull(builder.analyzeRequest, "Unexpected null field: analyzeRequest");
		this.s3Key =
				Preconditions.checkNotNull(builder.s3Key, "Unexpected null field: s3Key");
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ReportWrapper)) {
			return false;
		}
		ReportWrapper obj = (ReportWrapper)other;
		// True only when all three fields are equal under Objects.equal, which relies on the
		// nested types' own equals.
		return !Objects.equal(analyzeReponse, obj.analyzeReponse) ||
				!Objects.equal(analyzeRequest, obj.analyzeRequest) ||
				!Objects.equal(s3Key, obj.s3Key)
				? false : true;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances hash alike.
		return Arrays.hashCode(new Object[] {
				analyzeReponse, analyzeRequest, s3Key
		});
	}

	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("analyzeReponse", analyzeReponse);
		helper.add("analyzeRequest", analyzeRequest);
		helper.add("s3Key", s3Key);
		return helper.toString();
	}

	/**
	 * Builder class for {@link ReportWrapper}
	 */
	public static class Builder {
		/**
		 * Public fields written directly by the parser; each starts null and stays null when its
		 * key is absent.
		 */
		public AnalyzeResponse analyzeReponse;
		public AnalyzeRequest analyzeRequest;
		public String s3Key;
	}

	public static class Parser extends JacksonJsonParserBase<ReportWrapper> {

		/**
		 * Nested parsers are created once per Parser and reused for every parse call.
		 */
		private final AnalyzeRequest.Parser mAnalyzeRequestParser;

		private final SimpleParsers.StringParser mStringParser;

		private final AnalyzeResponse.Parser mAnalyzeResponseParser;

		public Parser(ObjectMapper mapper) {
			super(mapper);
			this.mAnalyzeRequestParser = new AnalyzeRequest.Parser(mapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			this.mAnalyzeResponseParser = new AnalyzeResponse.Parser(mapper);
		}

		@Override
		public ReportWrapper parse(final JsonParser jsonParser) throws IOException, JsonParseException,
				JsonContractException {
			// The trace closes in finally, so it ends even if parsing throws.
			Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ReportWrapper:Parse");
			try {
				return parseInternal(jsonParser);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		@Override
		public ReportWrapper parse(final JsonNode node) throws IOException, JsonContractException {
			Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ReportWrapper:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		/**
		 * Tree path: the node must be an object. Each key is mapped to a slot from 0 to 2, and
		 * keys outside the three names are ignored.
		 */
		private ReportWrapper parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "ReportWrapper");
			ReportWrapper.Builder builder = new ReportWrapper.Builder();
			String fieldName;
			JsonNode fieldNode;
			int selectorState = -1;
			for (final Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
				fieldName = itr.next();
				fieldNode = node.get(fieldName);
				try {
					switch (fieldName) {
						// The key must be spelled analyzeReponse exactly, as the field is; any
						// other spelling falls to the default slot.
						case "analyzeReponse": selectorState = 0; break;
						case "analyzeRequest": selectorState = 1; break;
						case "s3Key": selectorState = 2; break;
						default: selectorState = -1;
					}
					switch (selectorState) {
						// A JSON null stores null without calling the nested parser, and the
						// required checks after the loop then catch it.
						case 0: builder.analyzeReponse = fieldNode.isNull() ? null : mAnalyzeResponseParser.parse(fieldNode); break;
						case 1: builder.analyzeRequest = fieldNode.isNull() ? null : mAnalyzeRequestParser.parse(fieldNode); break;
						case 2: builder.s3Key = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); break;
					}
				} catch (JsonContractException e) {
					// Report the broken field and keep parsing the rest of the object
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ReportWrapper so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// Runs after all keys are read, so a field that was missing, null or failed inside its
			// nested parser is detected here.
			JsonParsingUtils.checkNotNull(builder.analyzeReponse, this, "analyzeReponse");
			JsonParsingUtils.checkNotNull(builder.analyzeRequest, this, "analyzeRequest");
			JsonParsingUtils.checkNotNull(builder.s3Key, this, "s3Key");
			return new ReportWrapper(builder);
		}

		/**
		 * Streaming path: the parser must already be on this object's START_OBJECT token.
		 */
		private ReportWrapper parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException,
				JsonContractException {
			ReportWrapper.Builder builder = new ReportWrapper.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
			String fieldName;
			JsonToken token;
			JsonToken currentToken;
			int selectorState = -1;
			while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
				if (token != JsonToken.FIELD_NAME) {
					continue;
				}
				fieldName = jsonParser.getCurrentName();
				// Steps from the key onto its value, so the nested parser starts at the value's
				// first token.
				jsonParser.nextToken();
				currentToken = jsonParser.getCurrentToken();
				try {
					switch (fieldName) {
						case "analyzeReponse": selectorState = 0; break;
						case "analyzeRequest": selectorState = 1; break;
						case "s3Key": selectorState = 2; break;
						default: selectorState = -1;
					}
					switch (selectorState) {
						case 0: builder.analyzeReponse = currentToken == JsonToken.VALUE_NULL ? null : mAnalyzeResponseParser.parse(jsonParser); break;
						case 1: builder.analyzeRequest = currentToken == JsonToken.VALUE_NULL ? null : mAnalyzeRequestParser.parse(jsonParser); break;
						case 2: builder.s3Key = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser); break;
						// Skips the whole value of an unknown key, including nested objects and
						// arrays, so their inner keys are not read as keys of this object.
						default: jsonParser.skipChildren();
					}
				} catch (JsonContractException e) {
					// Report the broken field and keep parsing the rest of the object
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ReportWrapper so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// Same required checks as the tree path, run once the loop has left the object.
			JsonParsingUtils.checkNotNull(builder.analyzeReponse, this, "analyzeReponse");
			JsonParsingUtils.checkNotNull(builder.analyzeRequest, this, "analyzeRequest");
			JsonParsingUtils.checkNotNull(builder.s3Key, this, "s3Key");
			return new ReportWrapper(builder);
		}

	}

}
