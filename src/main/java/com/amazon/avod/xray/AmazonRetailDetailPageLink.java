/*
 * Models a link to a retail detail page as an immutable pair of a required url and an exit-warning
 * flag, and reads it from JSON. Both parse entry points open a trace through the shared
 * ServiceTypesProxy singleton, delegate to a matching parseInternal, and close the trace in
 * finally. Each parseInternal fills a mutable Builder field by field, reports and skips any field
 * whose value breaks the contract, checks url and then builds the instance, whose constructor
 * rejects a null url.
 */
package com.amazon.avod.xray;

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

public class AmazonRetailDetailPageLink {
    public final String url;

    public final boolean shouldShowExitWarning;

    public AmazonRetailDetailPageLink(final Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message, so an instance can
        // never hold a null url.
        url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        shouldShowExitWarning = builder.shouldShowExitWarning;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AmazonRetailDetailPageLink)) {
            return false;
        }
        final AmazonRetailDetailPageLink rhs = (AmazonRetailDetailPageLink)other;
        // The boolean is boxed for Objects.equal and compared by value, so two links with the same
        // url and flag are equal.
        return Objects.equal(url, rhs.url) && Objects.equal(shouldShowExitWarning, rhs.shouldShowExitWarning);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] { url, shouldShowExitWarning });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        sb.add("url", url);
        sb.add("shouldShowExitWarning", shouldShowExitWarning);
        return sb.toString();
    }

    /**
     * Mutable holder that the parsers fill before construction; shouldShowExitWarning stays false
     * when the JSON omits it or its value fails to parse.
     */
    public static class Builder {
        public String url;
        public boolean shouldShowExitWarning;
    }

    public static class Parser extends JacksonJsonParserBase<AmazonRetailDetailPageLink> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper om) {
            super(om);
        }

        @Override
        public AmazonRetailDetailPageLink parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy maodProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = maodProxy.beginTrace("AmazonRetailDetailPageLink:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                // Runs on return and on every exception, so each beginTrace token is matched by an
                // endTrace.
                maodProxy.endTrace(traceToken);
            }
        }

        @Override
        public AmazonRetailDetailPageLink parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final ServiceTypesProxy maodProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = maodProxy.beginTrace("AmazonRetailDetailPageLink:ParseTree");
            try {
                return this.parseInternal(jsonTree);
            }
            finally {
                maodProxy.endTrace(traceToken);
            }
        }

        private AmazonRetailDetailPageLink parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the object's opening brace; the loop below begins by
            // advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
                // Value tokens are consumed by the parse calls in the switch, so only a field name
                // starts real work in an iteration.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the field name to its value, so the null checks and the value parsers
                // see the value token.
                jp.nextToken();
                currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "url": {
                            builder.url = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        }
                        case "shouldShowExitWarning": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // A JSON null can't fit a primitive boolean; this is caught below,
                                // and the builder keeps false.
                                throw new JsonContractException("primitive field shouldShowExitWarning can't be null");
                            }
                            builder.shouldShowExitWarning = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        }
                        default: {
                            // Consumes a nested object or array of an unknown field whole, so the
                            // loop resumes at the next sibling field instead of inside it; on a
                            // scalar value it does nothing.
                            jp.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException e) {
                    // A per-field failure is reported and swallowed, so one bad field doesn't
                    // abort the whole object; a url that failed here stays null for the check
                    // after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AmazonRetailDetailPageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The required field is checked only after every field is read, because fields can
            // arrive in any order.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return new AmazonRetailDetailPageLink(builder);
        }

        private AmazonRetailDetailPageLink parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "AmazonRetailDetailPageLink");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode childNode = jsonNode.get(fieldName);
                try {
                    // There is no default case because the tree is already fully read, so unknown
                    // fields are simply passed over.
                    switch (fieldName) {
                        case "url": {
                            builder.url = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;
                        }
                        case "shouldShowExitWarning": {
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field shouldShowExitWarning can't be null");
                            }
                            builder.shouldShowExitWarning = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        }
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AmazonRetailDetailPageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return new AmazonRetailDetailPageLink(builder);
        }
    }
}
