/*
 * Models a JSON object with two required strings, itemId and source, and parses it either from a
 * streaming JsonParser or from a JsonNode tree. Each public parse brackets its private
 * parseInternal with a trace on the ServiceTypesProxy singleton. Both readers collect nullable
 * strings into a Builder and log any field whose parser throws JsonContractException, then
 * continue. They then run JsonParsingUtils.checkNotNull on each required field before calling the
 * private constructor, which checks both fields again with Preconditions.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
public class Explanation {
    /**
     * Never null on a built instance, because the constructor enforces it.
     */
    public final String itemId;
    public final String source;

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Explanation)) {
            return false;
        }

        final Explanation that = (Explanation) obj;
        // Objects.equal tolerates nulls, though the constructor already rules them out.
        return Objects.equal(this.itemId, that.itemId) && Objects.equal(this.source, that.source);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { itemId, source });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("itemId", itemId);
        helper.add("source", source);
        return helper.toString();
    }

    @SuppressWarnings("checkstyle:MemberName")
    public static class Builder {
        public String itemId;
        public String source;
    }

    private Explanation(final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with this message when the value
        // is null. Any Builder reaching the constructor is covered by this, not only one coming
        // from the parser.
        this.itemId = Preconditions.checkNotNull(builder.itemId, "Unexpected null field: itemId");
        this.source = Preconditions.checkNotNull(builder.source, "Unexpected null field: source");
    }

    @SuppressWarnings("PMD.UseVarargs")
    public static class Parser extends JacksonJsonParserBase<Explanation> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private Explanation parseInternal(final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must be on START_OBJECT, or checkEqual rejects it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null test and the string
                    // parser below see the value token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch(currentName) {
                            case "itemId":
                                // A JSON null is stored as null, which then fails the
                                // required-field checks after the loop.
                                builder.itemId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "source":
                                builder.source = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Skips an unknown value along with any nested content, so the
                                // next field name is read correctly.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing Explanation so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Checks itemId before source. If either check lets a null pass, the constructor's
            // Preconditions call still throws NullPointerException, so no instance ever holds a
            // null.
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.source, this, "source");
            return new Explanation(builder);
        }

        @Override
        public Explanation parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("Explanation:Parse");

            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Tree counterpart of the streaming reader: throwIfNotObject rejects a node that is not an
         * object, and unknown names fall to the empty default case.
         */
        private Explanation parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "Explanation");
            final Builder builder = new Builder();
            final Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "itemId":
                            // A field name taken from the iterator is always present, so isNull
                            // here means an explicit JSON null, which is stored as null.
                            builder.itemId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "source":
                            builder.source = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Explanation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same two required-field checks as the streaming path, so both readers reject the
            // same incomplete input.
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.source, this, "source");
            return new Explanation(builder);
        }

        @Override
        public Explanation parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The separate trace name lets tree parses be told apart from streaming parses, and
            // the finally below always ends the trace.
            final Object token = proxy.beginTrace("Explanation:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
