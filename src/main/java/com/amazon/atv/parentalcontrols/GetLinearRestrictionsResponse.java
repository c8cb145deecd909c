/*
 * Holds a channel's restriction data: an optional list of per-program restrictions, an optional
 * default restriction and optional response metadata. The Parser reads these from a Jackson tree
 * node or a streaming JsonParser into a Builder, handing each value to its own nested parser (the
 * program list goes through ListParser wrapping RestrictedProgram.Parser), and the private
 * constructor then wraps every field in Optional. No field is required, so a response is built
 * even from {} or when every field fails to parse; failures are reported through ServiceTypesProxy
 * and parsing carries on. Each public parse call is wrapped in a trace on the ServiceTypesProxy
 * singleton.
 */
package com.amazon.atv.parentalcontrols;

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

/** <p>Rating restrictions for the requested channel.</p> */
public class GetLinearRestrictionsResponse {
    /** The rating restrictions for each program. */
    public final Optional<ImmutableList<RestrictedProgram>> programs;
    /** The default restriction for the channel. */
    public final Optional<DefaultRestriction> defaultRestriction;
    /** Metadata which returned from a GetLinearRestrictions response. */
    public final Optional<GetLinearRestrictionsResponseMetadata> metadata;

    /**
     * Each builder field becomes an Optional through fromNullable, so a missing key, an explicit
     * null and a value that failed to parse all read back as absent. For example,
     * {"programs":[...]} alone gives present programs with absent defaultRestriction and metadata.
     */
    private GetLinearRestrictionsResponse(final Builder builder) {
        programs = Optional.fromNullable(builder.programs);
        defaultRestriction = Optional.fromNullable(builder.defaultRestriction);
        metadata = Optional.fromNullable(builder.metadata);
    }

    /**
     * Compares all three Optionals, so responses parsed from {} and from {"metadata":null} are
     * equal because both hold absent metadata.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLinearRestrictionsResponse)) {
            return false;
        }
        final GetLinearRestrictionsResponse other = (GetLinearRestrictionsResponse)obj;
        return Objects.equal(programs, other.programs) && Objects.equal(defaultRestriction, other.defaultRestriction) && Objects.equal(metadata, other.metadata);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in a fixed order, so equal responses
        // hash alike.
        return Arrays.hashCode(new Object[] {programs, defaultRestriction, metadata
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        ts.add("programs", programs);
        ts.add("defaultRestriction", defaultRestriction);
        ts.add("metadata", metadata);
        return ts.toString();
    }

    /** <p>Builder for the GetLinearRestrictionsResponse data fields.</p> */
    public static class Builder {
        /**
         * Null until the parser assigns a value; the constructor turns null into absent.
         */
        public ImmutableList<RestrictedProgram> programs;
        public DefaultRestriction defaultRestriction;
        public GetLinearRestrictionsResponseMetadata metadata;
    }

    /** <p>Parser for the GetLinearRestrictionsResponse data fields.</p> */
    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsResponse> {
        /**
         * The nested parsers are built once in the constructor from the shared ObjectMapper and
         * reused by both parse paths for every response this Parser reads.
         */
        private final ListParser<RestrictedProgram> mrestrictedProgramListParser;
        private final DefaultRestriction.Parser mDefaultRestrictionParser;
        private final GetLinearRestrictionsResponseMetadata.Parser mGetLinearRestrictionsResponseMetadataParser;

        /** <p>Constructor for the parser.</p> */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // ListParser.newParser adapts the single-item RestrictedProgram parser to a JSON
            // array, producing the ImmutableList that is stored in programs.
            mrestrictedProgramListParser = ListParser.newParser(new RestrictedProgram.Parser(objectMapper));
            mGetLinearRestrictionsResponseMetadataParser = new GetLinearRestrictionsResponseMetadata.Parser(objectMapper);
            mDefaultRestrictionParser = new DefaultRestriction.Parser(objectMapper);
        }

        @Override
        public GetLinearRestrictionsResponse parse(final JsonParser processor) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace started here is closed whether parseInternal
            // returns or throws.
            final Object metricsHandle = metrics.beginTrace("GetLinearRestrictionsResponse:Parse");
            try {
                return parseInternal(processor);
            } finally {
                metrics.endTrace(metricsHandle);
            }
        }

        @Override
        public GetLinearRestrictionsResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing gets its own ParseTree trace label, separate from the streaming one.
            final Object metricsHandle = metrics.beginTrace("GetLinearRestrictionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                metrics.endTrace(metricsHandle);
            }
        }

        /**
         * Tree path: rejects a node that is not an object, then matches each key against the three
         * known names and ignores all other keys. Because no field is required, nothing is checked
         * after the loop.
         */
        private GetLinearRestrictionsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetLinearRestrictionsResponse");
            final Builder rootBuilder = new Builder();
            for (final Iterator<String> fieldIter = node.fieldNames(); fieldIter.hasNext();)
            {
                final String fieldName = fieldIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "programs":
                            // A JSON null is stored as null rather than handed to the list parser,
                            // and becomes absent in the constructor.
                            if (!fieldNode.isNull()) {
                                final ImmutableList<RestrictedProgram> newValue = mrestrictedProgramListParser.parse(fieldNode);
                                rootBuilder.programs = newValue;
                            }
                            else {
                                rootBuilder.programs = null;
                            }
                            break;
                        case "defaultRestriction":
                            if (!fieldNode.isNull()) {
                                final DefaultRestriction newValue = mDefaultRestrictionParser.parse(fieldNode);
                                rootBuilder.defaultRestriction = newValue;
                            }
                            else {
                                rootBuilder.defaultRestriction = null;
                            }
                            break;
                        case "metadata":
                            if (!fieldNode.isNull()) {
                                final GetLinearRestrictionsResponseMetadata newValue = mGetLinearRestrictionsResponseMetadataParser.parse(fieldNode);
                                rootBuilder.metadata = newValue;
                            }
                            else {
                                rootBuilder.metadata = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetLinearRestrictionsResponse(rootBuilder);
        }

        /**
         * Streaming path: the parser must be on START_OBJECT; nextToken then drives the loop until
         * isInsideObject reports the end of the object.
         */
        private GetLinearRestrictionsResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder rootBuilder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                // Tokens that are not field names are passed over. For a field, nextToken steps
                // onto its value, so the null test and the nested parser both start at the value's
                // first token.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "programs":
                                // When the value is not VALUE_NULL, the list parser reads the
                                // array from the parser's current position; a repeated key
                                // overwrites the earlier list.
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final ImmutableList<RestrictedProgram> newValue = mrestrictedProgramListParser.parse(parser);
                                    rootBuilder.programs = newValue;
                                }
                                else {
                                    rootBuilder.programs = null;
                                }
                                break;
                            case "defaultRestriction":
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final DefaultRestriction newValue = mDefaultRestrictionParser.parse(parser);
                                    rootBuilder.defaultRestriction = newValue;
                                }
                                else {
                                    rootBuilder.defaultRestriction = null;
                                }
                                break;
                            case "metadata":
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    final GetLinearRestrictionsResponseMetadata newValue = mGetLinearRestrictionsResponseMetadataParser.parse(parser);
                                    rootBuilder.metadata = newValue;
                                }
                                else {
                                    rootBuilder.metadata = null;
                                }
                                break;
                            default:
                                // skipChildren steps over an unknown key's object or array as a
                                // whole, so its inner keys are not read as keys of this response;
                                // scalar values need no skipping.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLinearRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Built directly with no required-field checks, since every field is optional.
            return new GetLinearRestrictionsResponse(rootBuilder);
        }
    }
}
