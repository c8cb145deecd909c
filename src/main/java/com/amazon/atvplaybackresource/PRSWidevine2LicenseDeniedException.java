/*
 * Models a license-denied dependency failure as a PRSDependencyException subtype with no fields of
 * its own, and reads it from JSON. Parser has two entry points, a streaming JsonParser and a
 * JsonNode tree, and each wraps its work in a begin/end trace. Both paths fill the base Builder's
 * downstreamReason, errorCode, message and type fields, then call build(). A field whose value
 * fails to parse is reported and passed over rather than aborting the object, so a caller may
 * receive an exception with some of those fields null.
 */
package com.amazon.atvplaybackresource;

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

public class PRSWidevine2LicenseDeniedException extends PRSDependencyException {
    /**
     * Protected, so instances come from Builder.build(); this class declares no state, so
     * everything it carries lives in the base class.
     */
    protected PRSWidevine2LicenseDeniedException(final Builder builder) {
        super(builder);
    }

    /**
     * Adds nothing to the base builder; the parser assigns the inherited downstreamReason,
     * errorCode, message and type fields directly before calling build().
     */
    public static class Builder extends PRSDependencyException.Builder {
        public Builder() {
            super();
        }

        /**
         * Builds this subtype from the fields set on the shared base builder.
         */
        public PRSWidevine2LicenseDeniedException build() {
            return new PRSWidevine2LicenseDeniedException(this);
        }
    }

    /**
     * Identity returns true first. An object that is not this type returns false even when the
     * base class would match it. Otherwise the result depends only on the base class comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof PRSWidevine2LicenseDeniedException)) { return false; }

        PRSWidevine2LicenseDeniedException other = (PRSWidevine2LicenseDeniedException) obj;
        return super.equals(obj);
    }

    /**
     * Hashing a one-element array yields 31 + super.hashCode(); for a base hash of 5 the result is
     * 36. Equal objects therefore still hash equally.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * All four fields use the one shared StringParser.INSTANCE; merrorMessageParser is the same
     * object, used only for the message field.
     */
    public static class Parser extends JacksonJsonParserBase<PRSWidevine2LicenseDeniedException> {
        private final SimpleParsers.StringParser mstringTargetParser;
        private final SimpleParsers.StringParser merrorMessageParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            merrorMessageParser = mstringTargetParser;
        }

        /**
         * The trace is closed in finally, so it ends even when parsing throws IOException or
         * JsonContractException.
         */
        @Override
        public PRSWidevine2LicenseDeniedException parse(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Object _localTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PRSWidevine2LicenseDeniedException:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_localTrace);
            }
        }

        /**
         * Traced under a separate label, so tree parses and stream parses show up apart.
         */
        @Override
        public PRSWidevine2LicenseDeniedException parse(JsonNode jsonNode) throws IOException, JsonContractException {
            final Object _localTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PRSWidevine2LicenseDeniedException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_localTrace);
            }
        }

        private PRSWidevine2LicenseDeniedException parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Anything but a JSON object, such as an array or a bare string, is rejected before
            // any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PRSWidevine2LicenseDeniedException");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String nodeName = fieldNames.next();
                final JsonNode node = jsonNode.get(nodeName);
                // The try sits inside the loop, so one bad value is reported and the remaining
                // fields are still read. For example, an object given where errorCode expects a
                // string fails only that field.
                try {
                    switch (nodeName) {
                        case "downstreamReason":
                            // A JSON null is stored as null without calling the string parser.
                            final String _local_downstreamReason = node.isNull() ? null : mstringTargetParser.parse(node);
                            builder.downstreamReason = _local_downstreamReason;
                            break;
                        case "errorCode":
                            final String _local_errorCode = node.isNull() ? null : mstringTargetParser.parse(node);
                            builder.errorCode = _local_errorCode;
                            break;
                        case "message":
                            final String _local_message = node.isNull() ? null : merrorMessageParser.parse(node);
                            builder.message = _local_message;
                            break;
                        case "type":
                            final String _local_type = node.isNull() ? null : mstringTargetParser.parse(node);
                            builder.type = _local_type;
                            break;
                        // Unknown keys are ignored; the tree is already fully built, so nothing
                        // needs skipping.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nodeName + " failed to parse when parsing PRSWidevine2LicenseDeniedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        private PRSWidevine2LicenseDeniedException parseInternal(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already be positioned on START_OBJECT, because this
            // method checks the current token and does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken tok;
            while (JsonValidator.isInsideObject(tok = p.nextToken())) {
                // Only field names start an entry; any other token seen here is passed over.
                if (tok != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = p.getCurrentName();
                // Moves onto the value, so each string parser starts at the value token and a null
                // is detected here without reading further.
                tok = p.nextToken();
                try {
                    switch (fieldName) {
                        case "downstreamReason":
                            final String _local_downstreamReason = tok == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(p);
                            builder.downstreamReason = _local_downstreamReason;
                            break;
                        case "errorCode":
                            final String _local_errorCode = tok == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(p);
                            builder.errorCode = _local_errorCode;
                            break;
                        case "message":
                            final String _local_message = tok == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(p);
                            builder.message = _local_message;
                            break;
                        case "type":
                            final String _local_type = tok == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(p);
                            builder.type = _local_type;
                            break;
                        // skipChildren consumes a whole nested object or array under an unknown
                        // key, so its inner FIELD_NAME tokens are not taken for fields of this
                        // object; for a scalar it does nothing.
                        default:
                            p.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PRSWidevine2LicenseDeniedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Each assignment overwrites the last, so a key repeated in the stream keeps its final
            // value.
            return builder.build();
        }
    }
}
