/*
 * Carries a title identifier and a list of per-profile challenge details, and reads both from
 * JSON. Parsing runs either over a streaming JsonParser positioned on the object's start or over a
 * JsonNode tree. Both paths fill a mutable Builder, and the private constructor then wraps each
 * field in an Optional. The list is read by a ListParser that hands each element to
 * ProfileToChallengeDetails.Parser. A field whose parse throws JsonContractException is logged
 * through ServiceTypesProxy and left unset, so the title can come back with that field absent.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DownloadRestrictedTitle {

	/*
	 * The title identifier requiring a parental controls challenge to download.
	 */
	public final Optional<String> identifier;

	/**
	 * Absent when the key is missing, is JSON null, or fails to parse.
	 */
	public final Optional<ImmutableList<ProfileToChallengeDetails>> profileToChallengeDetails;

	/**
	 * Optional.fromNullable maps each null builder field to Optional.absent().
	 */
	private DownloadRestrictedTitle(final Builder builder) {
		identifier = Optional.fromNullable(builder.identifier);
		profileToChallengeDetails = Optional.fromNullable(builder.profileToChallengeDetails);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof DownloadRestrictedTitle)) {
			return false;
		}
		final DownloadRestrictedTitle o = (DownloadRestrictedTitle) other;
		// List equality is order-sensitive, so the same details in a different order make two
		// titles unequal.
		return Objects.equal(identifier, o.identifier) &&
				Objects.equal(profileToChallengeDetails, o.profileToChallengeDetails);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {
				identifier, profileToChallengeDetails
		});
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
		builder.add("identifier", identifier);
		builder.add("profileToChallengeDetails", profileToChallengeDetails);
		return builder.toString();
	}

	/**
	 * Mutable holder filled by both parse paths; unset fields stay null until the constructor
	 * wraps them.
	 */
	public static class Builder {
		 public ImmutableList<ProfileToChallengeDetails> profileToChallengeDetails;
		 public String identifier;
	}

	public static class Parser extends JacksonJsonParserBase<DownloadRestrictedTitle> {

		private final SimpleParsers.StringParser midentifierParser;
		private final ListParser<ProfileToChallengeDetails> mprofileToChallengeDetailsListParser;

		public Parser(final ObjectMapper pObjectMapper) {
			super(pObjectMapper);
			midentifierParser = SimpleParsers.StringParser.INSTANCE;
			// A single ListParser, built around one ProfileToChallengeDetails.Parser, is reused
			// for every list this Parser reads.
			mprofileToChallengeDetailsListParser = ListParser.newParser(new ProfileToChallengeDetails.Parser(pObjectMapper));
		}

		@Override
		public DownloadRestrictedTitle parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			// endTrace in the finally block closes this trace even when parsing throws.
			Object metricToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DownloadRestrictedTitle:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricToken);
			}
		}

		@Override
		public DownloadRestrictedTitle parse(final JsonNode node) throws IOException, JsonContractException {
			Object metricToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DownloadRestrictedTitle:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricToken);
			}
		}

		private DownloadRestrictedTitle parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder b = new Builder();
			// The stream must already be on START_OBJECT; each pass of the loop then reads one
			// field name and moves onto its value.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					String jsonName = jp.getCurrentName();
					jp.nextToken();
					token = jp.getCurrentToken();
					try {
						switch (jsonName) {
							case "identifier":
								b.identifier = (token == JsonToken.VALUE_NULL) ? null : midentifierParser.parse(jp);
								break;
							case "profileToChallengeDetails":
								// A null value stores null; otherwise the list parser consumes the
								// array starting at the current token. A repeated key overwrites
								// the earlier value.
								b.profileToChallengeDetails = (token == JsonToken.VALUE_NULL) ? null : mprofileToChallengeDetailsListParser.parse(jp);
								break;
							default:
								// skipChildren passes over an unknown object or array value in
								// full, so its inner fields are not read as this title's fields.
								jp.skipChildren();
								break;
						}
					} catch (final JsonContractException jce) {
						// The failed field keeps its prior value, and parsing resumes with the
						// next token.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
								jsonName + " failed to parse when parsing DownloadRestrictedTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return new DownloadRestrictedTitle(b);
		}

		private DownloadRestrictedTitle parseInternal(final JsonNode node) throws IOException, JsonContractException {
			// A non-object node is rejected before any field is read.
			JsonParsingUtils.throwIfNotObject(node, "DownloadRestrictedTitle");
			final Builder b = new Builder();
			Iterator<String> fieldsIterator = node.fieldNames();
			while (fieldsIterator.hasNext()) {
				String jsonName = fieldsIterator.next();
				JsonNode currentElement = node.get(jsonName);
				try {
					switch (jsonName) {
						case "identifier":
							if (!currentElement.isNull()) {
								b.identifier = midentifierParser.parse(currentElement);
							} else {
								b.identifier = null;
							}
							break;
						case "profileToChallengeDetails":
							if (!currentElement.isNull()) {
								// The list parser reads the array node directly, with no token
								// stream involved.
								b.profileToChallengeDetails = mprofileToChallengeDetailsListParser.parse(currentElement);
							} else {
								b.profileToChallengeDetails = null;
							}
							break;
						default:
							break;
					}
				} catch (JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
							jsonName + " failed to parse when parsing DownloadRestrictedTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// Keys not matched above are ignored, and an instance is built even when every field
			// was missing or failed, which leaves both fields absent.
			return new DownloadRestrictedTitle(b);
		}
	}
}
