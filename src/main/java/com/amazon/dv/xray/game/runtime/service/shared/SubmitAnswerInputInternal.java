/*
 * Wraps a single required SubmitAnswerInputPayload and reads it from a JSON object with a
 * "payload" field. The constructor rejects a null payload with a Preconditions check, so every
 * built instance holds a non-null payload. Parser decodes the field through
 * SubmitAnswerInputPayload.Parser, from either a streaming JsonParser or a JsonNode tree. After
 * the fields have been read, both routes check the payload with JsonParsingUtils before
 * constructing the instance.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import javax.annotation.Nonnull;

/**
 * <p>
 * Wraps the required payload of a submitted answer.
 * </p>
 */
public class SubmitAnswerInputInternal {

    /**
     * Never null in a constructed instance, because the constructor refuses a null builder value.
     */
    public final SubmitAnswerInputPayload payload;

    public SubmitAnswerInputInternal(@Nonnull final Builder builder) {
        SubmitAnswerInputPayload payload = builder.payload;
        // Throws NullPointerException with the given message when the builder's payload is null,
        // for example a Builder created and passed on without setting payload.
        Preconditions.checkNotNull(payload, "Unexpected null field: payload");
        this.payload = payload;
    }

    /**
     * Equality and hashing depend only on payload, so they follow SubmitAnswerInputPayload's own
     * equals and hashCode.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubmitAnswerInputInternal)) {
            return false;
        }
        SubmitAnswerInputInternal val = (SubmitAnswerInputInternal)obj;
        return Objects.equal(this.payload, val.payload);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            this.payload
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("payload", this.payload);
        return helper.toString();
    }

    /**
     * The payload field must be set to a non-null value before the builder is passed to the
     * constructor.
     */
    public static class Builder {

        public SubmitAnswerInputPayload payload;

        public Builder() {
        }
    }

    public static class Parser extends JacksonJsonParserBase<SubmitAnswerInputInternal> {

        private final SubmitAnswerInputPayload.Parser mSubmitAnswerInputPayloadParser;

        public Parser(@Nonnull ObjectMapper objMapper) {
            super(objMapper);
            // The nested payload parser is built with the same ObjectMapper and reused for every
            // parse call.
            this.mSubmitAnswerInputPayloadParser = new SubmitAnswerInputPayload.Parser(objMapper);
        }

        /**
         * Opens a named trace around the streaming parse and closes it in finally, so the trace is
         * ended even when the payload check fails.
         */
        @Override
        public SubmitAnswerInputInternal parse(@Nonnull final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy STP = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object TH = STP.beginTrace("SubmitAnswerInputInternal:Parse");
            try {
                return this.parseInternal(xpp);
            } finally {
                STP.endTrace(TH);
            }
        }

        @Override
        public SubmitAnswerInputInternal parse(@Nonnull final JsonNode xpp) throws IOException, JsonContractException {
            ServiceTypesProxy STP = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object TH = STP.beginTrace("SubmitAnswerInputInternal:ParseTree");
            try {
                return this.parseInternal(xpp);
            } finally {
                STP.endTrace(TH);
            }
        }

        /**
         * Starts at the object's START_OBJECT token and walks its fields. Only "payload" is kept;
         * other fields are skipped.
         */
        private SubmitAnswerInputInternal parseInternal(@Nonnull final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            SubmitAnswerInputInternal.Builder builder = new SubmitAnswerInputInternal.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, xpp.getCurrentToken(), xpp);
            while (true) {
                JsonToken tok = xpp.nextToken();
                if (JsonValidator.isInsideObject(tok)) {
                    switch (tok) {
                        case FIELD_NAME:
                            String nm = xpp.getCurrentName();
                            tok = xpp.nextToken();
                            try {
                                switch (nm) {
                                    case "payload":
                                        // A literal null leaves payload null; otherwise the nested
                                        // parser consumes the whole payload object from the
                                        // current token.
                                        builder.payload =
                                            tok == JsonToken.VALUE_NULL ? null : this.mSubmitAnswerInputPayloadParser.parse(xpp);
                                        break;
                                    default:
                                        // Skips the value of any other field, including nested
                                        // structures, so the loop stays aligned on this object's
                                        // field names.
                                        xpp.skipChildren();
                                        break;
                                }
                            } catch (JsonContractException e) {
                                // A payload that fails with JsonContractException is only reported
                                // here, so payload stays null and the check after the loop deals
                                // with it.
                                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nm + " failed to parse when parsing SubmitAnswerInputInternal so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                    }
                } else {
                    // Runs after the closing token. For input such as {"payload": null} or
                    // {"other": 1}, payload is still null when this check runs, and that happens
                    // before the constructor's Preconditions check would see it.
                    JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
                    return new SubmitAnswerInputInternal(builder);
                }
            }
        }

        /**
         * Tree route: rejects a non-object node, then reads "payload" by name and ignores every
         * other field.
         */
        private SubmitAnswerInputInternal parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "SubmitAnswerInputInternal");
            SubmitAnswerInputInternal.Builder builder = new SubmitAnswerInputInternal.Builder();
            Iterator<String> fieldNameItr = tree.fieldNames();
            while (fieldNameItr.hasNext()) {
                String nm = fieldNameItr.next();
                JsonNode node = tree.get(nm);
                try {
                    switch (nm) {
                        case "payload":
                            builder.payload =
                                node.isNull() ? null : this.mSubmitAnswerInputPayloadParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nm + " failed to parse when parsing SubmitAnswerInputInternal so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the streaming route, an absent, null or unparsable payload is checked here
            // before the constructor runs.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            return new SubmitAnswerInputInternal(builder);
        }
    }
}
