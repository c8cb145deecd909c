/*
 * Holds a single required text string and builds it from JSON. Parser reads a streaming JsonParser
 * or a JsonNode tree into a mutable Builder and ignores every key other than text. After the loop
 * it checks that text was set, then calls the private constructor. A failure while parsing text is
 * reported through ServiceTypesProxy rather than thrown out of the loop. Each public parse call is
 * wrapped in a begin/end trace pair.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public class Crumb {

    /**
     * Private, so instances come only from Parser. Preconditions.checkNotNull throws
     * NullPointerException with the quoted message when text is null, so every built Crumb has
     * text.
     */
    private Crumb(@Nonnull final Builder builder) {
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    @Nonnull
    public final String text;

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Crumb)) {
            return false;
        }
        Crumb that = (Crumb) obj;
        // Two crumbs are equal exactly when their text strings are equal.
        return Objects.equal(this.text, that.text)
                ;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + text.hashCode(); for text "a" that is 31 +
        // 97 = 128.
        return java.util.Arrays.hashCode(new Object[] {text});
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", text);
        return helper.toString();
    }

    public static class Builder {

        @Nullable
        public String text;
    }

    /**
     * Jackson parser for Crumb
     */
    public static class Parser extends JacksonJsonParserBase<Crumb> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser on START_OBJECT. Each loop pass reads one key, steps onto its value,
         * and either parses text or skips the value.
         */
        @Nonnull
        private Crumb parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser
                    .nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                        case "text":
                            // A JSON null stores null, which the check after the loop then finds.
                            // A repeated text key keeps the last value.
                            builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Moves past the nested object or array of any other key so the loop
                            // resumes at the next field name.
                            parser.skipChildren();
                            break;
                        }
                    }
                    catch (JsonContractException ex)
                    {
                        // The error is logged and parsing continues. Because the assignment never
                        // ran, builder.text keeps its earlier value, or null if text was not seen
                        // before.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Crumb so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs after the loop, so text may appear anywhere among the keys.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new Crumb(builder);
        }

        private Crumb parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Crumb");

            final Builder builder = new Builder();

            // Copies the field names into a list first, then reads each value with get. Keys other
            // than text fall through to the empty default.
            for (String fieldName : ImmutableList.copyOf(node.fieldNames())) {
                final JsonNode fieldNode = node.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                    case "text":
                        builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    default:
                        break;
                    }
                }
                catch (JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Crumb so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new Crumb(builder);
        }

        @Nonnull
        @Override
        public Crumb parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // endTrace in finally closes the trace even when parseInternal throws. The Parse and
            // ParseTree labels tell streaming calls apart from tree calls.
            Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Crumb:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        @Override
        public Crumb parse(final JsonNode node) throws IOException, JsonContractException {
            Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Crumb:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }
    }

}
