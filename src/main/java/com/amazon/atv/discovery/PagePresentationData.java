/*
 * Turns a JSON object into an immutable PagePresentationData holding a required version string and
 * an optional logo image and template id. Parsing can start from an already-built Jackson tree or
 * from a streaming JsonParser; both paths fill the mutable Builder one field at a time and then
 * pass it to the private constructor. A field that fails its contract is reported through
 * ServiceTypesProxy and left unset, so the rest of the object still parses. The version presence
 * check runs only after every field has been read.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A Java object for the PagePresentationData type.
 */
public class PagePresentationData {
    /**
     * Required: the constructor rejects a builder whose version is null with a
     * NullPointerException from Preconditions.checkNotNull.
     */
    @Nonnull
    public final String version;
    @Nonnull
    public final Optional<LogoImage> logoImage;
    @Nonnull
    public final Optional<String> templateId;

    /**
     * Reads each builder field once at construction, so changing the builder afterwards does not
     * alter this instance.
     */
    private PagePresentationData(@Nonnull final PagePresentationData.Builder builder) {
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        logoImage = Optional.fromNullable(builder.logoImage);
        templateId = Optional.fromNullable(builder.templateId);
    }

    /**
     * A builder for creating a PagePresentationData.
     */
    public static class Builder {
        /**
         * Public mutable slots filled by the parsers; null here means the key was missing, was
         * JSON null, or failed to parse.
         */
        public String version;
        public LogoImage logoImage;
        public String templateId;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PagePresentationData)) {
            return false;
        }
        final PagePresentationData that = (PagePresentationData) other;
        // Compares the Optional wrappers, so two instances that both lack a logo image are still
        // equal.
        return Objects.equal(this.version, that.version) && Objects.equal(this.logoImage, that.logoImage) && Objects.equal(this.templateId, that.templateId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{version, logoImage, templateId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        helper.add("logoImage", logoImage);
        helper.add("templateId", templateId);
        return helper.toString();
    }

    /**
     * Parser for PagePresentationData.
     */
    public static class Parser extends JacksonJsonParserBase<PagePresentationData> {
        /**
         * Created once per Parser with the same ObjectMapper and reused for every logoImage value.
         */
        private final LogoImage.Parser mLogoImageParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mLogoImageParser = new LogoImage.Parser(mapper);
        }

        private PagePresentationData parseInternal(final JsonNode root)
            throws IOException, JsonContractException {
            // Rejects a non-object root before any field is read, so the loop below can assume
            // named fields.
            JsonParsingUtils.throwIfNotObject(root, "PagePresentationData");
            final PagePresentationData.Builder result =  new PagePresentationData.Builder();
            final Iterator<String> itr = root.fieldNames();
            while(itr.hasNext()) {
                final String name = itr.next();
                final JsonNode value = root.get(name);
                // Each field gets its own try block, so a contract failure in one field leaves
                // only that builder slot null and the loop goes on.
                try {
                    switch(name) {
                        case "version":
                            // An explicit JSON null is stored as null and later becomes an absent
                            // or rejected value, never a parse error here.
                            result.version = (value.isNull() ? null : mStringParser.parse(value));
                            break;
                        case "logoImage":
                            result.logoImage = (value.isNull() ? null : mLogoImageParser.parse(value));
                            break;
                        case "templateId":
                            result.templateId = (value.isNull() ? null : mStringParser.parse(value));
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PagePresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the loop so a version that was missing, null or failed to parse is caught
            // in one place.
            JsonParsingUtils.checkNotNull(result.version, this, "version");

            return new PagePresentationData(result);
        }

        /**
         * Parse a PagePresentationData from Jackson JsonNode.
         */
        @Override
        public PagePresentationData parse(final JsonNode root)
            throws IOException, JsonContractException {
            // The trace token is closed in the finally block, so it is ended even when parsing
            // throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PagePresentationData:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Parse a PagePresentationData from a Jackson JsonParser.
         */
        @Override
        public PagePresentationData parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PagePresentationData:Parse");
            try {
                // Callers must position the parser on the object's START_OBJECT token before
                // calling this.
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private PagePresentationData parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final PagePresentationData.Builder result = new PagePresentationData.Builder();
            // Fails unless the current token is START_OBJECT; the tree path makes the same demand
            // through throwIfNotObject.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = null;
            // Reads tokens until the object ends; any token that is not a field name is passed
            // over by the continue.
            while(JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) continue;
                final String name = parser.getCurrentName();
                // Moves onto the value so that valueToken is its first token and each sub-parser
                // receives the parser sitting on that value.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch(name) {
                        case "version":
                            // A repeated key is parsed again and overwrites the earlier value, so
                            // the last occurrence wins.
                            result.version = (valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "logoImage":
                            result.logoImage = (valueToken == JsonToken.VALUE_NULL ? null : mLogoImageParser.parse(parser));
                            break;
                        case "templateId":
                            result.templateId = (valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        default:
                            // Unknown fields must be consumed, or their nested tokens would be
                            // read as fields of this object. For
                            // {"version":"2","x":[1,2],"templateId":null}, skipChildren jumps past
                            // the array, version becomes "2" and templateId ends up absent.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PagePresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(result.version, this, "version");

            return new PagePresentationData(result);
        }
    }
}
