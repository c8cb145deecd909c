/*
 * Holds the metadata part of a Widevine license response and parses it from JSON: optional
 * constraints, required key id info and a required list of key metadata. Parser has two entry
 * points, one over a Jackson tree node and one over a streaming JsonParser, and each is wrapped in
 * a trace. Each path fills a Builder field by field, and the constructor then copies the Builder
 * into final fields. A field whose value fails its contract is reported and skipped so the rest of
 * the object can still be read. The required fields are checked only after every field has been
 * seen.
 */
package com.amazon.atvplaybackresource.widevine;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class WidevineLicenseMetadata
{
    /**
     * Absent when the JSON omits constraints or gives it as null, because the constructor turns a
     * null builder value into Optional.absent().
     */
    @Deprecated
    public final Optional<WidevineLicenseConstraints> constraints;
    @Deprecated
    public final WidevineLicenseKeyIdInfo keyIds;
    public final ImmutableList<WidevineKeyMetadata> keyMetadata;

    /**
     * The null checks on keyIds and keyMetadata throw NullPointerException here, so a Builder
     * filled by hand must set both; only constraints may stay null.
     */
    public WidevineLicenseMetadata(final Builder builder_) {
        constraints = Optional.fromNullable(builder_.constraints);
        keyIds = Preconditions.checkNotNull(builder_.keyIds, "Unexpected null field: keyIds");
        keyMetadata = Preconditions.checkNotNull(builder_.keyMetadata, "Unexpected null field: keyMetadata");
    }

    @Override
    public boolean equals(final Object other_) {
        if (other_ == this) {
            return true;
        }
        if (!(other_ instanceof WidevineLicenseMetadata)) {
            return false;
        }

        final WidevineLicenseMetadata other = (WidevineLicenseMetadata) other_;
        // The negated disjunction is a plain conjunction: all three fields must match. Two objects
        // that both lack constraints compare equal because each holds Optional.absent().
        return !(!Objects.equal(constraints, other.constraints)
                || !Objects.equal(keyIds, other.keyIds)
                || !Objects.equal(keyMetadata, other.keyMetadata)
        );
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects give equal hashes.
        return Arrays.hashCode(new Object[] {constraints, keyIds, keyMetadata});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("constraints", constraints);
        helper.add("keyIds", keyIds);
        helper.add("keyMetadata", keyMetadata);
        return helper.toString();
    }

    // =================================================================================================================

    public static class Builder
    {
        /**
         * The parsers fill these Builder fields one at a time. A null here means the field was
         * missing, was JSON null, or failed to parse.
         */
        @Deprecated
        public WidevineLicenseConstraints constraints;
        @Deprecated
        public WidevineLicenseKeyIdInfo keyIds;
        public ImmutableList <WidevineKeyMetadata> keyMetadata;
    }

    public static class Parser extends JacksonJsonParserBase<WidevineLicenseMetadata>
    {
        /**
         * The child parsers are built once per Parser and reused on every parse call, and all
         * share the ObjectMapper passed in.
         */
        private final WidevineLicenseConstraints.Parser mWidevineLicenseConstraintsParser;
        private final ListParser <WidevineKeyMetadata> mWidevineKeyMetadataListParser;
        private final WidevineLicenseKeyIdInfo.Parser mWidevineLicenseKeyIdInfoParser;

        /**
         * Creates a new JacksonJsonParserBase
         */
        public Parser(final ObjectMapper objectMapper_) {
            super(objectMapper_);
            mWidevineLicenseConstraintsParser = new WidevineLicenseConstraints.Parser(objectMapper_);
            // keyMetadata is a JSON array, so the element parser is wrapped in a ListParser to
            // read the list.
            mWidevineKeyMetadataListParser = ListParser.newParser(new WidevineKeyMetadata.Parser(objectMapper_));
            mWidevineLicenseKeyIdInfoParser = new WidevineLicenseKeyIdInfo.Parser(objectMapper_);
        }

        @Override
        public WidevineLicenseMetadata parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy metric = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally, so the trace is closed even when parsing throws.
            Object traceId = metric.beginTrace("WidevineLicenseMetadata:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                metric.endTrace(traceId);
            }
        }

        private WidevineLicenseMetadata parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "WidevineLicenseMetadata");
            final WidevineLicenseMetadata.Builder builder = new WidevineLicenseMetadata.Builder();
            Iterator <String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode subNode = node.get(fieldName);
                try {
                    // Names not listed fall through the switch and are ignored. An explicit JSON
                    // null stores null instead of calling the child parser, which leaves it to the
                    // required-field checks below.
                    switch (fieldName) {
                        case "constraints": {
                            builder.constraints = subNode.isNull() ? null : mWidevineLicenseConstraintsParser.parse(subNode);
                            break;
                        }
                        case "keyIds": {
                            builder.keyIds = subNode.isNull() ? null : mWidevineLicenseKeyIdInfoParser.parse(subNode);
                            break;
                        }
                        case "keyMetadata": {
                            builder.keyMetadata = subNode.isNull() ? null : mWidevineKeyMetadataListParser.parse(subNode);
                            break;
                        }
                    }
                }
                catch(JsonContractException ex_) {
                    // Only JsonContractException is caught. The failed field keeps whatever the
                    // builder already held, which is null unless it was set earlier, and the loop
                    // moves to the next name; IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex_, fieldName + " failed to parse when parsing WidevineLicenseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These run after the whole object is read, so field order in the JSON does not
            // matter. A missing, null or failed keyIds or keyMetadata is caught here; constraints
            // has no such check.
            JsonParsingUtils.checkNotNull(builder.keyIds, this, "keyIds");
            JsonParsingUtils.checkNotNull(builder.keyMetadata, this, "keyMetadata");

            return new WidevineLicenseMetadata(builder);
        }

        @Override
        public WidevineLicenseMetadata parse(JsonParser streamParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy metric = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceId = metric.beginTrace("WidevineLicenseMetadata:Parse");
            try {
                return parseInternal(streamParser);
            }
            finally {
                metric.endTrace(traceId);
            }
        }

        private WidevineLicenseMetadata parseInternal(JsonParser streamParser) throws IOException, JsonParseException, JsonContractException {
            final WidevineLicenseMetadata.Builder builder = new WidevineLicenseMetadata.Builder();

            // The caller must leave the parser on this object's START_OBJECT token. The loop then
            // advances one token at a time for as long as JsonValidator.isInsideObject accepts it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, streamParser.getCurrentToken(), streamParser);
            while (JsonValidator.isInsideObject(streamParser.nextToken())) {
                if (streamParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = streamParser.getCurrentName();
                    // Moves onto the value so each child parser starts at the value's first token,
                    // for example START_ARRAY for keyMetadata.
                    streamParser.nextToken();
                    final JsonToken token = streamParser.getCurrentToken();
                    try {
                        // If a name appears twice, the later value overwrites the earlier one in
                        // the builder, including with null.
                        switch (fieldName) {
                            case "constraints": {
                                builder.constraints = token == JsonToken.VALUE_NULL ? null : mWidevineLicenseConstraintsParser.parse(streamParser);
                                break;
                            }
                            case "keyIds": {
                                builder.keyIds = token == JsonToken.VALUE_NULL ? null : mWidevineLicenseKeyIdInfoParser.parse(streamParser);
                                break;
                            }
                            case "keyMetadata": {
                                builder.keyMetadata = token == JsonToken.VALUE_NULL ? null : mWidevineKeyMetadataListParser.parse(streamParser);
                                break;
                            }
                            default: {
                                // skipChildren consumes a nested object or array under an unknown
                                // name, so the next nextToken lands on the following field name
                                // and not inside the skipped value. For a scalar it leaves the
                                // parser where it is.
                                streamParser.skipChildren();
                            }
                        }
                    }
                    catch(JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing WidevineLicenseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The same required-field rule as the tree path applies, checked once the object is
            // fully consumed.
            JsonParsingUtils.checkNotNull(builder.keyIds, this, "keyIds");
            JsonParsingUtils.checkNotNull(builder.keyMetadata, this, "keyMetadata");

            return new WidevineLicenseMetadata(builder);
        }
    }
}
