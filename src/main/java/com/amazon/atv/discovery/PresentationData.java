/*
 * Models presentation metadata with a required version string, an optional template id enum and an
 * optional timestamp, and builds it from JSON through either a streaming Jackson parser or a
 * JsonNode tree. Both paths turn JSON nulls into Java nulls while filling the mutable Builder. The
 * private constructor then requires version and wraps the other two fields in Guava Optional.
 * Public parse calls are bracketed by trace begin/end on the ServiceTypesProxy singleton, and a
 * field that breaks its contract is reported there and left unset while parsing continues.
 */
package com.amazon.atv.discovery;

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
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PresentationData {
    public final String version;
    public final Optional<TemplateIdEnum> templateId;
    public final Optional<Date> time;

    private PresentationData(@Nonnull Builder pdb) {
        // A null version throws NullPointerException with this message; both parse paths also
        // check version after their loops, before reaching this constructor.
        this.version = Preconditions.checkNotNull(pdb.version, "Unexpected null field: version");
        // A missing, null or unparseable templateId or time becomes Optional.absent(), so callers
        // test isPresent rather than comparing against null.
        this.templateId = Optional.<TemplateIdEnum>fromNullable(pdb.templateId);
        this.time = Optional.<Date>fromNullable(pdb.time);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PresentationData)) return false;
        PresentationData rhs = (PresentationData) o;
        // Optional compares the wrapped values, so two instances are equal when their versions
        // match and their template ids and times are each equal or both absent.
        return (Objects.equal(version, rhs.version)) && (Objects.equal(templateId, rhs.templateId)) && (Objects.equal(time, rhs.time));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in the same order, keeping equal
        // objects on equal hashes.
        return Arrays.hashCode(new Object[]{version, templateId, time});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        helper.add("templateId", templateId);
        helper.add("time", time);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<PresentationData> {

        /**
         * The enum parser is built per Parser instance, while the date and string parsers are
         * shared INSTANCE objects; both parse paths use all three.
         */
        private final EnumParser<TemplateIdEnum> mTemplateIdEnumParser = new EnumParser<>(TemplateIdEnum.class);
        private final SimpleParsers.DateParser mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public PresentationData parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object tracerHandle = tracer.beginTrace("PresentationData:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tracer.endTrace(tracerHandle);
            }
        }

        @Nonnull
        @Override
        public PresentationData parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object tracerHandle = tracer.beginTrace("PresentationData:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                tracer.endTrace(tracerHandle);
            }
        }
        
        @Nonnull
        private PresentationData parseInternal(@Nullable JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PresentationData");
            final Builder builder = new Builder();

            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                // Unmatched field names fall out of the switch and are ignored, since the tree
                // needs no skipping.
                final JsonNode fieldNode = node.get(fieldName);

                try { switch(fieldName) {
                case "version":
                    // An explicit JSON null stores null without calling the parser; a repeated key
                    // overwrites the earlier value, so the last one wins.
                    builder.version = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                    continue;
                case "templateId":
                    builder.templateId = fieldNode.isNull() ? null : mTemplateIdEnumParser.parse(fieldNode);
                    continue;
                case "time":
                    builder.time = fieldNode.isNull() ? null : mTimestampParser.parse(fieldNode);
                    continue;
                }} catch (JsonContractException jce) {
                    // The failing field keeps whatever it held before, null if never set; a failed
                    // version therefore trips the version checks that follow the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // version is the only field checked here; templateId and time may stay null and become
            // absent Optionals in the constructor.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PresentationData(builder);
        }
        
        @Nonnull
        private PresentationData parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser to sit on START_OBJECT; the caller must position it there before
            // parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {

                // This is not a field value, so don't do anything with it
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Advances onto the value so the null test and the field parsers read the value
                // token rather than the name.
                jp.nextToken();
                currentToken = jp.getCurrentToken();
                try { switch(fieldName) {
                case "version":
                    // Reading the already-advanced token lets a JSON null be stored as null
                    // without invoking the string parser.
                    builder.version = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                    continue;
                case "templateId":
                    builder.templateId = currentToken == JsonToken.VALUE_NULL ? null : mTemplateIdEnumParser.parse(jp);
                    continue;
                case "time":
                    builder.time = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jp);
                    // continue restarts the while loop, bypassing the skipChildren call, which is
                    // left for names no case matched.
                    continue;
                }} catch (JsonContractException jce) {
                    // Per-field contract failures are reported and parsing resumes with the next
                    // token instead of failing the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
                // Unknown field: skip its value
                jp.skipChildren();
            }
            // A missing or failed version is caught here, after every field has been read.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PresentationData(builder);
        }
    }
    
    public static class Builder {
        public String version;
        public TemplateIdEnum templateId;
        public Date time;
    }
}
