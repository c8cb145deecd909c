/*
 * Models the second pagination action variant, which adds an optional PaginationType to the base
 * fields, and reads it from JSON either as a token stream or as a parsed tree. Both public parse
 * methods wrap the matching parseInternal in a ServiceTypesProxy trace that is closed in a finally
 * block. Each parseInternal fills a fresh Builder, logs any field whose value breaks the JSON
 * contract and keeps going, then checks api, type and version before the private constructor hands
 * the builder to PaginationActionBase and Action.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The constructor is private, so in this code instances are made only by the nested Parser.
 */
public class PaginationActionV2 extends PaginationActionBase {

    /** optional {@link PaginationType} */
    public final Optional<PaginationType> paginationType;

    private PaginationActionV2(final Builder builder) {
        super(builder);
        // This runs after the superclass constructors have set and checked the base fields. A
        // missing or null paginationType becomes Optional.absent().
        paginationType = Optional.fromNullable(builder.paginationType);
    }
    /**
     * Builder
     */
    public static class Builder extends PaginationActionBase.Builder {

        /** optional {@link PaginationType} */
        public PaginationType paginationType;
    }

    /**
     * Only another PaginationActionV2 can be equal to this object. A PaginationAction with the
     * same base fields is rejected by the instanceof check before the field comparison runs.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if ( ! (obj instanceof PaginationActionV2)) {
            return false;
        }

        final PaginationActionV2 other = (PaginationActionV2)obj;
        return  super.equals(obj) &&
                Objects.equal(paginationType, other.paginationType);
    }

    /**
     * Arrays.hashCode over two elements gives 31 * (31 + super.hashCode()) + the paginationType
     * hash; for example, a base hash of 10 and a paginationType hash of 5 give 31 * 41 + 5 = 1276.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            paginationType
        });
    }

    /**
     * Only paginationType is added to the helper, so the inherited fields do not appear in the
     * string.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("paginationType", paginationType);
        return helper.toString();
    }

    /** JSON parser for type: PaginationActionV2 */
    public static class Parser extends JacksonJsonParserBase<PaginationActionV2> {
        /**
         * Each sub-parser is built once per Parser and reused for every object it reads.
         */
        private final EnumParser<ActionType> mActionTypeParser;
        private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<PaginationType> mPaginationTypeParser;
        private final SimpleParsers.StringParser mStringParser;

        /** @see {@link JacksonJsonParserBase} */
        public Parser(final ObjectMapper om) {
            super(om);
            mActionTypeParser = new EnumParser<>(ActionType.class);
            mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(om));
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(om);
            // paginationType is read through an EnumParser over PaginationType, whose constants
            // carry the strings widgets and items.
            mPaginationTypeParser = new EnumParser<>(PaginationType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the stream to be positioned on START_OBJECT, and loops while JsonValidator
         * reports the next token as still inside the object. A repeated field keeps its later
         * value, because each case overwrites the builder field.
         */
        private PaginationActionV2 parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new PaginationActionV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (JsonValidator.isInsideObject(p.nextToken())) {
                // Tokens that are not field names are passed over, so the switch runs only on
                // names.
                if (JsonToken.FIELD_NAME != p.getCurrentToken()) {
                    continue;
                }
                String field = p.getCurrentName();
                // Moves onto the value so that each sub-parser starts on its first token, and so
                // that a JSON null can be detected from currentToken alone.
                p.nextToken();
                final JsonToken currentToken = p.getCurrentToken();
                try {
                    switch (field) {
                        case "parameters":
                            // A JSON null leaves the builder value null, which the base
                            // constructor turns into Optional.absent() for parameters and
                            // substitutionParameters.
                            builder.parameters = currentToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(p);
                            break;
                        case "substitutionParameters":
                            builder.substitutionParameters = currentToken == JsonToken.VALUE_NULL ? null : mSubstitutionParameterListParser.parse(p);
                            break;
                        case "text":
                            // text, analytics, type and version are builder fields inherited from
                            // Action.Builder.
                            builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "analytics":
                            builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(p);
                            break;
                        case "api":
                            builder.api = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL ? null : mActionTypeParser.parse(p);
                            break;
                        case "paginationType":
                            // An unrecognised enum string surfaces from the EnumParser as it
                            // reports it. If that is a JsonContractException, it is logged by the
                            // catch below and paginationType stays unset.
                            builder.paginationType = currentToken == JsonToken.VALUE_NULL ? null : mPaginationTypeParser.parse(p);
                            break;
                        case "version":
                            // The message marks version as primitive, so a JSON null throws here.
                            // The catch below logs it, and version is left unassigned by this
                            // field.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(p);
                            break;

                        default:
                            // skipChildren steps over a nested object or array belonging to an
                            // unknown field, so the next nextToken reaches the following field
                            // name. On a scalar value it does nothing.
                            p.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing PaginationActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked once all fields are read, so their order within the
            // object does not matter.
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PaginationActionV2(builder);
        }

        /**
         * The finally block ends the trace even if parseInternal throws.
         */
        @Override
        public PaginationActionV2 parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PaginationActionV2:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Applies the same field mapping to a tree node after passing the node to
         * throwIfNotObject. Unknown fields need no skip step here, because reading a node consumes
         * no stream tokens.
         */
        private PaginationActionV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PaginationActionV2");
            final Builder builder = new PaginationActionV2.Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String field = it.next();
                final JsonNode fieldNode = node.get(field);
                try {
                    switch (field) {
                        case "parameters":
                            builder.parameters = fieldNode.isNull() ? null : mStringMapParser.parse(fieldNode);
                            break;
                        case "substitutionParameters":
                            builder.substitutionParameters = fieldNode.isNull() ? null : mSubstitutionParameterListParser.parse(fieldNode);
                            break;
                        case "text":
                            builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "analytics":
                            builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                            break;
                        case "api":
                            builder.api = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "type":
                            builder.type = fieldNode.isNull() ? null : mActionTypeParser.parse(fieldNode);
                            break;
                        case "paginationType":
                            builder.paginationType = fieldNode.isNull() ? null : mPaginationTypeParser.parse(fieldNode);
                            break;
                        case "version":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;

                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing PaginationActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new PaginationActionV2(builder);
        }

        /**
         * The ParseTree label separates tree parses from streaming parses in traces.
         */
        @Override
        public PaginationActionV2 parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PaginationActionV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
