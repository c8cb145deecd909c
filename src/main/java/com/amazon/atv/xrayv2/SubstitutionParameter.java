/*
 * Holds an immutable pair of strings, a parameter key and the type of its value, and reads it from
 * JSON. The nested Parser has two readers, one walking a streaming JsonParser and one walking an
 * already parsed JsonNode tree. Both fill a mutable Builder field by field, log and skip a field
 * whose value fails with JsonContractException, and check that both fields are present before
 * handing the Builder to the private constructor. Each public parse call wraps the work in a
 * begin/end trace pair.
 */
package com.amazon.atv.xrayv2;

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

import javax.annotation.Nonnull;

/** Mapping template parameters to values. */
public class SubstitutionParameter {
	/**
	 * Type of the value of the parameter.
	 *
	 */
	@Nonnull
	public final String paramValueType;

	/**
	 * Key of the parameter.
	 *
	 */
	@Nonnull
	public final String paramKey;

	/**
	 * Guava's checkNotNull throws NullPointerException with the given message, so a Builder
	 * missing either field can never yield an instance.
	 */
	private SubstitutionParameter(@Nonnull SubstitutionParameter.Builder builder) {
		this.paramValueType =
				Preconditions.checkNotNull(builder.paramValueType, "Unexpected null field: paramValueType");
		this.paramKey = Preconditions.checkNotNull(builder.paramKey, "Unexpected null field: paramKey");
	}

	@Override
	public boolean equals(final Object obj) {
	    if (obj == this) {
	        return true;
	    } else if (!(obj instanceof SubstitutionParameter)) {
	        return false;
        } else {
    		final SubstitutionParameter other = (SubstitutionParameter)obj;
    	    if (!Objects.equal(paramValueType, other.paramValueType)) {
    	        return false;
            }
    	    if (!Objects.equal(paramKey, other.paramKey)) {
    	        return false;
    	    }
            return true;
        }
	}

	/**
	 * Mixes the same two fields that equals compares, so equal objects hash alike; Arrays.hashCode
	 * is order-sensitive, so key and type are not interchangeable.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { paramValueType,paramKey, });
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
		sb.add("paramValueType", paramValueType);
		sb.add("paramKey", paramKey);

		return sb.toString();
	}

	/**
	 * A Parser for JSON.
	 */
	public static class Parser extends JacksonJsonParserBase<SubstitutionParameter> {
		@Nonnull
		private final SimpleParsers.StringParser mStringParser =
			      SimpleParsers.StringParser.INSTANCE;

		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		@Nonnull
		private SubstitutionParameter parseInternal(
				@Nonnull final JsonNode node)
						throws IOException, JsonContractException {
			// Rejects a node that is not a JSON object, such as an array or a bare string, before
			// any field is read.
			JsonParsingUtils.throwIfNotObject(node, "SubstitutionParameter");

			final SubstitutionParameter.Builder builder = new SubstitutionParameter.Builder();
			// The tree is already fully parsed, so unknown names fall to the empty default case
			// and need no skipping.
			for (final Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
				final String fieldName_ = itr.next();
				final JsonNode fieldNode_ = node.get(fieldName_);
				try {
					switch (fieldName_) {
					case "paramValueType": {
						// A JSON null leaves the field null, which the presence check after the
						// loop then reports.
						builder.paramValueType =
								fieldNode_.isNull() ?
										null :
								mStringParser.parse(fieldNode_);
					} break;
					case "paramKey": {
						builder.paramKey =
								fieldNode_.isNull() ?
										null :
								mStringParser.parse(fieldNode_);
					} break;
					default: {}
					}
				} catch (JsonContractException e) {
					// Only JsonContractException is caught: the failing field is logged, left at
					// its previous value and the loop moves on, while IOException still
					// propagates.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
							fieldName_ + " failed to parse when parsing SubstitutionParameter "
							+ "so we may drop this from the response (if field was required). "
							+ "Will try to continue parsing.");
				}
				// If the field parsing succeeded, continue parsing other fields.
			}

			// These checks run after the loop so field order in the JSON does not matter, e.g.
			// paramKey may arrive before paramValueType.
			JsonParsingUtils.checkNotNull(builder.paramValueType, this, "paramValueType");
			JsonParsingUtils.checkNotNull(builder.paramKey, this, "paramKey");
			return new SubstitutionParameter(builder);
		}

		@Nonnull
		@Override
		public SubstitutionParameter parse(
				@Nonnull final JsonParser parser)
						throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, keeping begin and end
            // paired.
            Object traceMarker_ = serviceTypesProxy.beginTrace("SubstitutionParameter:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceMarker_);
            }
		}

		@Nonnull
		@Override
		public SubstitutionParameter parse(
				@Nonnull final JsonNode node)
						throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceMarker_ = serviceTypesProxy.beginTrace("SubstitutionParameter:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceMarker_);
            }
		}

		@Nonnull
		private SubstitutionParameter parseInternal(
				@Nonnull final JsonParser parser)
						throws IOException, JsonParseException, JsonContractException {
			final SubstitutionParameter.Builder builder = new SubstitutionParameter.Builder();
			// The caller must leave the parser on the object's START_OBJECT token; tokens are then
			// read until JsonValidator.isInsideObject reports false.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			for (JsonToken token_ = parser.nextToken(); JsonValidator.isInsideObject(token_); token_ = parser.nextToken()) {
				if (token_ != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName_ = parser.getCurrentName();
				// Moves from the field name to its value, so fieldTk_ and the value parsers see
				// the value token.
				parser.nextToken();
				final JsonToken fieldTk_ = parser.getCurrentToken();
				try {
					switch (fieldName_) {
					case "paramValueType": {
						// A repeated field name overwrites the earlier value, so the last
						// occurrence in the stream wins.
						builder.paramValueType =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mStringParser.parse(parser);
					} break;
					case "paramKey": {
						builder.paramKey =
								fieldTk_ == JsonToken.VALUE_NULL ?
										null :
								mStringParser.parse(parser);
					} break;
					default: {
						// For {"extra":{"a":1},"paramKey":"k"} the parser sits on the START_OBJECT
						// of extra; skipChildren jumps to its matching END_OBJECT, so the next
						// nextToken lands on paramKey rather than on "a". On a scalar value it
						// does nothing.
						parser.skipChildren();
					}
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
							fieldName_ + " failed to parse when parsing SubstitutionParameter "
							+ "so we may drop this from the response (if field was required). "
							+ "Will try to continue parsing.");
				}
				// If the field parsing succeeded, continue parsing other fields.
			}

			JsonParsingUtils.checkNotNull(builder.paramValueType, this, "paramValueType");
			JsonParsingUtils.checkNotNull(builder.paramKey, this, "paramKey");
			return new SubstitutionParameter(builder);
		}

	}

	/**
	 * A Builder for SubstitutionParameter
	 */
	public static class Builder {
		public String paramValueType;
		public String paramKey;

		public Builder() {
		}
	}
}
