/*
 * Represents a Sye error that adds no fields of its own, and builds it from its JSON form. The
 * nested Parser has a tree entry (JsonNode) and a streaming entry (JsonParser). Each entry opens a
 * trace segment, delegates to a matching parseInternal that fills a Builder from the one
 * recognised key, "message", and closes the segment in a finally block. The private constructor
 * passes the Builder to the superclass, so outside this class instances come only from the parser.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SyeAssetNotSupportedException extends SyeException {
    private SyeAssetNotSupportedException(final Builder builder) {
        super(builder);
    }

    /**
     * Once the other object is known to be of this type, equality rests wholly on the superclass
     * comparison, because this class holds no state of its own.
     */
    @Override
    public boolean equals(final Object otherObj) {
        if (otherObj == this) {
            return true;
        }
        if (!(otherObj instanceof SyeAssetNotSupportedException)) {
            return false;
        }
        final SyeAssetNotSupportedException other = (SyeAssetNotSupportedException)otherObj;
        return super.equals(otherObj);
    }

    @Override
    public int hashCode() {
        // Wrapping the superclass hash in a one-element array gives 31 + super.hashCode(); for
        // example, a superclass hash of 10 yields 41.
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is only the simple class name with
        // empty braces, SyeAssetNotSupportedException{}, and the message does not appear.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    /**
     * Builder is used to construct instances of SyeAssetNotSupportedException.
     */
    public static class Builder extends SyeException.Builder {
    }

    /**
     * Parser responsible for converting json into an instance of SyeAssetNotSupportedException.
     */
    public static class Parser extends JacksonJsonParserBase<SyeAssetNotSupportedException> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public SyeAssetNotSupportedException parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy sw = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The segment from beginTrace is closed in the finally block, so it ends even when
            // parsing throws.
            final Object segment = sw.beginTrace("SyeAssetNotSupportedException:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                sw.endTrace(segment);
            }
        }

        private SyeAssetNotSupportedException parseInternal(final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "SyeAssetNotSupportedException");
            final Builder builder = new Builder();

            // Keys other than "message" go to the default branch and are ignored; a JSON null sets
            // the message to null without calling the string parser.
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = fieldNode.isNull() ? null : mSyeErrorMessageParser.parse(fieldNode);
                            break;
                        default:
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // A field that breaks its contract is reported and then skipped, leaving the
                    // builder's value as it was, so one bad field does not fail the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyeAssetNotSupportedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeAssetNotSupportedException(builder);
        }

        @Override
        public SyeAssetNotSupportedException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy sw = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object segment = sw.beginTrace("SyeAssetNotSupportedException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                sw.endTrace(segment);
            }
        }

        private SyeAssetNotSupportedException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave jp on the object's opening brace; the loop then advances one
            // token at a time until the validator reports that the token is no longer inside the
            // object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves from the field name to its value, so the null check and the string parser
                // both see the value token.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "message":
                            // If "message" appears twice, the later value overwrites the earlier
                            // one; if the later one fails to parse, the earlier value stays.
                            builder.message = token == JsonToken.VALUE_NULL ? null : mSyeErrorMessageParser.parse(jp);
                            break;
                        default:
                            // skipChildren steps over a whole nested object or array under an
                            // unknown key, so its inner names are not read as keys of this object;
                            // on a scalar it does nothing.
                            jp.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyeAssetNotSupportedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeAssetNotSupportedException(builder);
        }

        /**
         * One shared string parser instance serves both entry points.
         */
        private final SimpleParsers.StringParser mSyeErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
    }
}
