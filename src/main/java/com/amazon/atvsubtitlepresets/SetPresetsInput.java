/*
 * Turns a JSON object into an immutable input holding an optional customer id, an optional
 * marketplace id and an optional map of named subtitle presets. Parser reads either a streaming
 * JsonParser or a JsonNode tree. Each public parse wraps a private parseInternal in a trace, fills
 * a mutable Builder field by field, and hands the Builder to the private constructor, which turns
 * each null into an absent Optional. A field that breaks its contract is reported and left unset
 * instead of aborting the parse, and unknown fields are ignored.
 */
package com.amazon.atvsubtitlepresets;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Service input type used for setting customized subtitle preferences for corresponding customer and marketplace.
 */
public class SetPresetsInput {
    /**
     * Absent when the JSON omitted the field, sent null, or held a value that failed to parse;
     * afterwards these three cases cannot be told apart.
     */
    public final Optional<String> customerId;
    public final Optional<String> marketplaceId;
    public final Optional<ImmutableMap<String, SubtitlePreset>> presets;

    /**
     * Reachable only through Parser; the Builder values are read once here, so reassigning Builder
     * fields afterwards does not affect this instance.
     */
    private SetPresetsInput(final Builder builder_) {
        this.customerId = Optional.fromNullable(builder_.customerId);
        this.marketplaceId = Optional.fromNullable(builder_.marketplaceId);
        this.presets = Optional.fromNullable(builder_.presets);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SetPresetsInput)) {
            return false;
        }
        final SetPresetsInput rhs = (SetPresetsInput) other;
        // The negated chain is true only when all three Optionals match; Objects.equal also treats
        // two absent values as equal.
        return !(!Objects.equal(customerId, rhs.customerId) || !Objects.equal(marketplaceId, rhs.marketplaceId) || !Objects.equal(presets, rhs.presets)) ;

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hashes.
        return Arrays.hashCode(new Object[]{customerId,marketplaceId,presets});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper_ = MoreObjects.toStringHelper(this);

        helper_.add("customerId", customerId);
        helper_.add("marketplaceId", marketplaceId);
        helper_.add("presets", presets);
        return helper_.toString();
    }

    /**
     * Mutable holder filled by both parseInternal paths; each field starts null and stays null
     * unless a matching JSON field parses.
     */
    public static class Builder {
        public String customerId;
        public String marketplaceId;
        public ImmutableMap<String, SubtitlePreset> presets;
    }

    public static class Parser extends JacksonJsonParserBase<SetPresetsInput> {
        /**
         * Built once per Parser: keys are read as plain strings and values are delegated to
         * SubtitlePreset.Parser using the same ObjectMapper.
         */
        private final MapParser<String, SubtitlePreset> mSubtitlePresetMapParser;
        private final SimpleParsers.StringParser mcustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;

        public Parser(ObjectMapper objectMapper_) {
            super(objectMapper_);

            this.mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mSubtitlePresetMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new SubtitlePreset.Parser(objectMapper_));
            
        }

        @Override
        public SetPresetsInput parse(final JsonParser jsonParser_) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj_ = serviceTypesProxy_.beginTrace("SetPresetsInput:Parse");

            // The finally block ends the trace even when parsing throws.
            try {
                return parseInternal(jsonParser_);
            }
            finally {
                serviceTypesProxy_.endTrace(traceObj_);
            }
        }

        @Override
        public SetPresetsInput parse(final JsonNode jsonNode_) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj_ = serviceTypesProxy_.beginTrace("SetPresetsInput:ParseTree");

            // The tree path uses its own trace label so the two entry points can be told apart.
            try {
                return parseInternal(jsonNode_);
            }
            finally {
                serviceTypesProxy_.endTrace(traceObj_);
            }
        }

        private SetPresetsInput parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser positioned on the object's opening token; any other
            // current token makes checkEqual reject the input.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken;
            // Tokens that are not field names are passed over, so each iteration that does work
            // starts at a field name.
            while (JsonValidator.isInsideObject(jsonToken = jp.nextToken())) {
                if (jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps onto the value so that both the null check and the field parser see the
                // value token rather than the name.
                jp.nextToken();
                final JsonToken nextToken = jp.getCurrentToken();

                try{
                    switch (fieldName) {
                        case "customerId": {
                            // An explicit JSON null leaves the Builder field null, which becomes
                            // an absent Optional; a repeated key overwrites the earlier value, so
                            // the last one wins.
                            builder.customerId = nextToken == JsonToken.VALUE_NULL ? null : this.mcustomerIdParser.parse(jp);
                            break;
                        }
                        case "marketplaceId": {
                            builder.marketplaceId = nextToken == JsonToken.VALUE_NULL ? null : this.mmarketplaceIdParser.parse(jp);
                            break;
                        }
                        case "presets": {
                            // Example: {"customerId":null,"presets":{"a":{...}}} yields an absent
                            // customerId, an absent marketplaceId (never sent) and presets holding
                            // one entry under "a".
                            builder.presets = nextToken == JsonToken.VALUE_NULL ? null : this.mSubtitlePresetMapParser.parse(jp);
                            break;
                        }
                        default: {
                            // For an unknown field, skipChildren passes over a nested object or
                            // array value so the loop resumes at the next sibling field; for a
                            // scalar value it does nothing.
                            jp.skipChildren();
                        }
                    }
                }
                catch (final JsonContractException jsonContractException_){
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException_, fieldName + " failed to parse when parsing SetPresetsInput so we may drop this " +
                                    "from the response (if field was required). Will try to continue parsing."
                    );
                    continue;
                }
            }

            // An empty object {} still produces an instance, with all three fields absent.
            return new SetPresetsInput(builder);
        }

        private SetPresetsInput parseInternal(final JsonNode jsonNode_) throws IOException, JsonContractException {
            // Rejects a root that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode_, "SetPresetsInput");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode_.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The tree path needs no token bookkeeping; each field's node is fetched by name.
                final JsonNode nextNode = jsonNode_.get(fieldName);

                try{
                    switch (fieldName) {
                        case "customerId": {
                            builder.customerId = nextNode.isNull() ? null : this.mcustomerIdParser.parse(nextNode);
                            break;
                        }
                        case "marketplaceId": {
                            builder.marketplaceId = nextNode.isNull() ? null : this.mmarketplaceIdParser.parse(nextNode);
                            break;
                        }
                        case "presets": {
                            builder.presets = nextNode.isNull() ? null : this.mSubtitlePresetMapParser.parse(nextNode);
                            break;
                        }
                        // There is nothing to skip in a tree, so unknown fields are simply
                        // ignored.
                        default: {
                        }
                    }
                }
                catch (final JsonContractException jsonContractException_){
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException_, fieldName + " failed to parse when parsing SetPresetsInput so we may drop this " +
                                    "from the response (if field was required). Will try to continue parsing."
                    );
                    continue;
                }
            }

            return new SetPresetsInput(builder);
        }

    }


}
