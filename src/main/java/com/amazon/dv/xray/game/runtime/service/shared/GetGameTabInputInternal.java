/*
 * Holds one required GetGameTabInputPayload and reads it from JSON, either from a streaming
 * JsonParser or from an already built JsonNode tree. Each Parser entry point wraps a private
 * parseInternal in a begin/end trace. That method fills a mutable Builder field by field and hands
 * it to the private constructor, which rejects a null payload. Unknown JSON fields are ignored, a
 * JsonContractException from one field is reported and parsing goes on, and the required payload
 * is checked only after all fields are read. The nested payload is parsed by a
 * GetGameTabInputPayload.Parser that this Parser creates once and reuses.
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
import javax.annotation.Nullable;

/**
<!-- Start of class documentation -->

<table width="100%">
  <tbody>
    <tr><td colspan="2"><span style="font-weight: bold;">Structure</span></td></tr>
    <tr>
      <td align="right" valign="top"><span style="font-feature-settings:'tnum'">&bull;</span></td>
      <td>payload <em style="color: purple; font-family: monospace; text-decoration: underline;">GetGameTabInputPayload</em>
        <em style="color: grey; font-size: smaller; font-weight: bold;">Required.</em>
      </td>
    </tr>
  </tbody>
</table>

<!-- End of class documentation -->

*/
public class GetGameTabInputInternal {
    /**
     * Cannot be null once an instance exists, because the constructor checks it, and being final
     * it cannot be swapped for another payload afterwards.
     */
    @Nonnull
    public final GetGameTabInputPayload payload;

    /**
     * @param builder Builder to construct from
     */
    private GetGameTabInputInternal(@Nonnull final Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message when the Builder
        // still has no payload, so a half-filled Builder never produces an instance.
        this.payload = Preconditions.checkNotNull(builder.payload,
                "Unexpected null field: payload");
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        // Uses instanceof, so null gives false and an instance of a subclass with an equal payload
        // also counts as equal.
        if (!(o instanceof GetGameTabInputInternal)) {
            return false;
        }
        final GetGameTabInputInternal other = (GetGameTabInputInternal) o;
        return Objects.equal(payload, other.payload);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over a one-element array gives 31 + payload.hashCode(); for example a
        // payload hash of 10 yields 41. It stays consistent with equals because both depend only
        // on payload.
        return Arrays.hashCode(new Object[]{payload});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("payload", payload);
        return helper.toString();
    }

    /**
     * Mutable holder that Parser fills one field at a time; its field may be null while parsing,
     * and only the constructor enforces the non-null rule.
     */
    public static class Builder {
        @Nullable
        public GetGameTabInputPayload payload;
    }

    public static class Parser extends JacksonJsonParserBase<GetGameTabInputInternal> {
        /**
         * Built once in the constructor from the same ObjectMapper and reused for every payload
         * this Parser reads.
         */
        private final GetGameTabInputPayload.Parser mGetGameTabInputPayloadParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mGetGameTabInputPayloadParser = new GetGameTabInputPayload.Parser(mapper);
        }

        @Nullable
        @Override
        public GetGameTabInputInternal parse(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The id returned by beginTrace is handed back to endTrace in the finally block, so
            // the trace is closed even when parseInternal throws.
            final Object id = serviceTypes
                    .beginTrace("GetGameTabInputInternal:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes
                        .endTrace(id);
            }
        }

        @Nullable
        @Override
        public GetGameTabInputInternal parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing pattern as the streaming overload, under a different label.
            final Object id = serviceTypes
                    .beginTrace("GetGameTabInputInternal:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypes
                        .endTrace(id);
            }
        }

        @Nonnull
        @SuppressWarnings("deprecation")
        private GetGameTabInputInternal parseInternal(@Nonnull final JsonParser parser) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token; otherwise this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Advances one token at a time and stops once the token is no longer inside this
            // object, that is, at the object's closing token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token
                    = parser.nextToken()) {
                // Only a field name starts a field; any other token reaching here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so the nested parser or skipChildren
                // below starts at the value's first token, for example START_OBJECT in
                // {"payload":{...}}.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "payload":
                            // A JSON null leaves payload null, which the check after the loop then
                            // meets as missing; a repeated "payload" key overwrites the earlier
                            // value, so the last one wins.
                            builder.payload = fieldValueToken == JsonToken.VALUE_NULL
                                    ? null : mGetGameTabInputPayloadParser.parse(parser);
                            break;
                        default:
                            // For an unknown field whose value is an object or array, skipChildren
                            // moves to its matching end token so the loop's next nextToken lands
                            // on the following field name; for a scalar value it leaves the parser
                            // where it is.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; the field keeps whatever value it had
                    // before, while IOException and JsonParseException still propagate to the
                    // caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetGameTabInputInternal "
                                    + "so we may drop this from the response (if field was "
                                    + "required). Will try to continue parsing.");
                }
            }

            // Runs after every field has been seen, so key order in the input does not matter; a
            // payload that was absent, null or failed to parse all reach this point as null.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");

            // The constructor repeats the null check, so a missing payload cannot yield an
            // instance even on this path.
            return new GetGameTabInputInternal(builder);
        }

        @Nonnull
        private GetGameTabInputInternal parseInternal(@Nonnull final JsonNode node) throws
                IOException,
                JsonContractException {
            // The tree form needs no token position; instead the node itself must be a JSON
            // object.
            JsonParsingUtils.throwIfNotObject(node, "GetGameTabInputInternal");

            final Builder builder = new Builder();

            // Values in a tree are already fully read, so unknown fields need no skipping and the
            // default branch below does nothing.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "payload":
                            // child.isNull() is true only for an explicit JSON null; the nested
                            // parser is given the child node, not this one.
                            builder.payload = child.isNull() ? null
                                    : mGetGameTabInputPayloadParser.parse(child);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetGameTabInputInternal "
                                    + "so we may drop this from the response (if field was "
                                    + "required). Will try to continue parsing.");
                }
            }
            // Same required check as the streaming path, so both entry points accept and reject
            // the same inputs for payload.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            return new GetGameTabInputInternal(builder);
        }
    }
}
