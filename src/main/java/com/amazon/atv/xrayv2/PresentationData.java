/*
 * Holds the top-level presentation result, a required schema version with an optional template id
 * and timestamp, and reads it from JSON. The nested Parser accepts either a streaming JsonParser
 * or a JsonNode tree. Both paths wrap the work in a trace begun and ended through
 * ServiceTypesProxy and fill a mutable Builder key by key. They then hand the Builder to the
 * private constructor, which wraps absent optionals and rejects a null version. A field whose own
 * parser throws JsonContractException is reported and skipped rather than aborting the whole
 * object.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The top level information of the presentation results.
 */
public class PresentationData {

    /**
     * The schema version.
     */
    @Nonnull
    public final String version;

    /**
     * The template to use, if any.
     */
    @Nonnull
    public final Optional<TemplateIdEnum> templateId;

    /**
     * The timestamp of this presentation result, if any.
     */
    @Nonnull
    public final Optional<Date> time;

    /**
     * Only the Parser can call this. The Builder's nulls become Optional.absent() for templateId
     * and time, while a null version throws NullPointerException from Preconditions.
     */
    private PresentationData(@Nonnull final Builder builder) {
        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        this.templateId = Optional.fromNullable(builder.templateId);
        this.time = Optional.fromNullable(builder.time);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PresentationData)) {
            return false;
        }
        final PresentationData cmp = (PresentationData) obj;
        // Compares all three fields, Optionals included, so two results with the same version are
        // not equal when only one of them has a time.
        return Objects.equal(version, cmp.version) && Objects.equal(templateId, cmp.templateId) && Objects.equal(time, cmp.time);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return java.util.Arrays.hashCode(new Object[] { version, templateId, time });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        helper.add("templateId", templateId);
        helper.add("time", time);
        return helper.toString();
    }

    /**
     * The {@code JacksonJsonParser} for {@link PresentationData}.
     */
    public static class Parser extends JacksonJsonParserBase<PresentationData> {

        /**
         * Each parser is created once per Parser instance and reused for every parse call.
         */
        private final EnumParser<TemplateIdEnum> mTemplateIdEnumParser = new EnumParser<>(TemplateIdEnum.class);
        private final SimpleParsers.DateParser mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructs a new Parser.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /*
         * Parsers for supporting the incoming json format:
         * { "version": NotNull(String), "templateId": String, "time": Date }
         */

        private PresentationData parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node up front. After that every key's value is fetched directly
            // from this node, so nested values never need skipping.
            JsonParsingUtils.throwIfNotObject(node, "PresentationData");

            final Builder builder = new Builder();
            String fieldName = null;
            Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                fieldName = fieldNameItr.next();

                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "version":
                        // An explicit JSON null clears the field instead of being passed to the
                        // string parser, so it ends the same as a missing key.
                        builder.version = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                        break;
                    case "templateId":
                        builder.templateId = fieldValue.isNull() ? null : mTemplateIdEnumParser.parse(fieldValue);
                        break;
                    case "time":
                        builder.time = fieldValue.isNull() ? null : mTimestampParser.parse(fieldValue);
                        break;
                    // Unknown keys are ignored, and in tree mode nothing has to be consumed to
                    // move past them.
                    default:
                    }
                } catch (final JsonContractException ex) {
                    // A JsonContractException from one field is reported and swallowed. The loop
                    // goes on, and that builder field keeps whatever it held before, which is null
                    // unless an earlier key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Version is the only required field and is checked after all keys are read, so its
            // position in the object does not matter. Without this step a missing version would
            // surface only as the constructor's NullPointerException.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PresentationData(builder);
        }

        @Override
        public PresentationData parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, so each beginTrace is
            // matched by one endTrace.
            Object traceKey = proxy.beginTrace("PresentationData:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceKey);
            }
        }

        @Override
        public PresentationData parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a different trace name from the streaming path, so the two entry points can be
            // told apart.
            Object traceKey = proxy.beginTrace("PresentationData:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceKey);
            }
        }

        private PresentationData parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            String fieldName = null;
            /* Starting of json object */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                // Tokens other than field names are passed over here, because value tokens are
                // normally consumed inside the switch.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                fieldName = jp.getCurrentName();
                // Moves from the key to its value, so the null test and the field parser both see
                // the value token.
                jp.nextToken();
                final JsonToken fieldValueToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "version":
                        // If a key repeats, the later occurrence overwrites the earlier one in the
                        // builder.
                        builder.version = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    case "templateId":
                        builder.templateId = fieldValueToken == JsonToken.VALUE_NULL ? null : mTemplateIdEnumParser.parse(jp);
                        break;
                    case "time":
                        builder.time = fieldValueToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jp);
                        break;
                    default:
                        // Skips the nested object or array of an unknown key as a whole, so its
                        // inner field names are not mistaken for keys of this object. For a scalar
                        // value this does nothing.
                        jp.skipChildren();
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PresentationData(builder);
        }
    }

    /**
     * Builder for {@link PresentationData}.
     */
    public static class Builder {

        @Nullable
        public String version;

        @Nullable
        public TemplateIdEnum templateId;

        @Nullable
        public Date time;

    }

}
