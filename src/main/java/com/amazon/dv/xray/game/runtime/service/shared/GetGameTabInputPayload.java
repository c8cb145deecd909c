/*
 * Holds three required parts of a game-tab request, publishedUserState, navigationalParams and
 * xrayId, and reads them from JSON through the nested Parser. The Parser owns one child parser per
 * part, built in its constructor from the shared ObjectMapper and reused across calls. Both the
 * streaming and the tree entry point open a trace, delegate to parseInternal and close the trace
 * in a finally block. parseInternal fills a mutable Builder in whatever order keys arrive, ignores
 * unknown keys, logs a JsonContractException from any one part and keeps going, then checks all
 * three parts before building. The private constructor rejects any part still null.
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
      <td>publishedUserState <em style="color: purple; font-family: monospace; text-decoration: underline;">PublishedUserState</em>
        <em style="color: grey; font-size: smaller; font-weight: bold;">Required.</em>
      </td>
    </tr>
    <tr>
      <td align="right" valign="top"><span style="font-feature-settings:'tnum'">&bull;</span></td>
      <td>navigationalParams <em style="color: purple; font-family: monospace; text-decoration: underline;">NavigationalParams</em>
        <em style="color: grey; font-size: smaller; font-weight: bold;">Required.</em>
          <div style="padding-left: 10px;">
            <span style="font-weight: bold;">Navigational information, like widget id and client local cache key</span>
          </div>
      </td>
    </tr>
    <tr>
      <td align="right" valign="top"><span style="font-feature-settings:'tnum'">&bull;</span></td>
      <td>xrayId <em style="color: purple; font-family: monospace; text-decoration: underline;">XRayId</em>
        <em style="color: grey; font-size: smaller; font-weight: bold;">Required.</em>
      </td>
    </tr>
  </tbody>
</table>

<!-- End of class documentation -->

*/
public class GetGameTabInputPayload {
    /**
     * All three fields are final and checked non-null by the constructor, so a built instance
     * always has every part set.
     */
    @Nonnull
    public final PublishedUserState publishedUserState;
    @Nonnull
    public final NavigationalParams navigationalParams;
    @Nonnull
    public final XRayId xrayId;

    /**
     * @param builder Builder to construct from
     */
    private GetGameTabInputPayload(@Nonnull final Builder builder) {
        // Checks run in field order, so when several parts are missing the NullPointerException
        // names publishedUserState first, then navigationalParams, then xrayId.
        this.publishedUserState =
                Preconditions.checkNotNull(builder.publishedUserState,
                "Unexpected null field: publishedUserState");
        this.navigationalParams =
                Preconditions.checkNotNull(builder.navigationalParams,
                "Unexpected null field: navigationalParams");
        this.xrayId = Preconditions.checkNotNull(builder.xrayId,
                "Unexpected null field: xrayId");
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetGameTabInputPayload)) {
            return false;
        }
        final GetGameTabInputPayload other = (GetGameTabInputPayload) o;
        // The && chain stops at the first unequal part, comparing in field order; a subclass
        // instance can also compare equal because of the instanceof test above.
        return Objects.equal(publishedUserState, other.publishedUserState)
                && Objects.equal(navigationalParams, other.navigationalParams)
                && Objects.equal(xrayId, other.xrayId);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode folds the three hashes as ((31 + h1) * 31 + h2) * 31 + h3; for hashes 1,
        // 2 and 3 that is (32 * 31 + 2) * 31 + 3 = 994 * 31 + 3 = 30817.
        return Arrays.hashCode(new Object[]{publishedUserState, navigationalParams, xrayId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("publishedUserState", publishedUserState);
        helper.add("navigationalParams", navigationalParams);
        helper.add("xrayId", xrayId);
        return helper.toString();
    }

    /**
     * Mutable holder filled by Parser; any field may stay null during parsing, and only the
     * constructor turns missing parts into an error.
     */
    public static class Builder {
        @Nullable
        public PublishedUserState publishedUserState;
        @Nullable
        public NavigationalParams navigationalParams;
        @Nullable
        public XRayId xrayId;
    }

    /**
     * Holds one child parser per part; the state shared across calls is just these three parsers,
     * each built once from the same ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<GetGameTabInputPayload> {
        private final PublishedUserState.Parser mPublishedUserStateParser;
        private final NavigationalParams.Parser mNavigationalParamsParser;
        private final XRayId.Parser mXRayIdParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mPublishedUserStateParser = new PublishedUserState.Parser(mapper);
            mXRayIdParser = new XRayId.Parser(mapper);
            mNavigationalParamsParser = new NavigationalParams.Parser(mapper);
        }

        @Nullable
        @Override
        public GetGameTabInputPayload parse(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace id from beginTrace goes back to endTrace in finally, so the trace closes
            // whether parseInternal returns or throws.
            final Object id = serviceTypes
                    .beginTrace("GetGameTabInputPayload:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes
                        .endTrace(id);
            }
        }

        @Nullable
        @Override
        public GetGameTabInputPayload parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing is traced under its own label but otherwise mirrors the streaming
            // overload.
            final Object id = serviceTypes
                    .beginTrace("GetGameTabInputPayload:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypes
                        .endTrace(id);
            }
        }

        @Nonnull
        @SuppressWarnings("deprecation")
        private GetGameTabInputPayload parseInternal(@Nonnull final JsonParser parser) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must sit on this object's START_OBJECT token, which is
            // where the enclosing parser leaves it after moving onto the "payload" value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Loops until the token is no longer inside this object; nested objects are consumed
            // by the child parsers or skipChildren, so the loop only sees this object's own field
            // names and its closing token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token
                    = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value so each child parser starts at its own first token, for
                // example START_OBJECT for "navigationalParams":{...}.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "publishedUserState":
                            // An explicit JSON null stores null and skips the child parser; the
                            // part then counts as missing at the checks after the loop. A repeated
                            // key overwrites, so the last occurrence wins.
                            builder.publishedUserState = fieldValueToken == JsonToken.VALUE_NULL
                                    ? null : mPublishedUserStateParser.parse(parser);
                            break;
                        case "navigationalParams":
                            builder.navigationalParams = fieldValueToken == JsonToken.VALUE_NULL
                                    ? null : mNavigationalParamsParser.parse(parser);
                            break;
                        case "xrayId":
                            builder.xrayId = fieldValueToken == JsonToken.VALUE_NULL
                                    ? null : mXRayIdParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped whole: an object or array value is passed
                            // over to its end token, a scalar value is left as is, so the next
                            // nextToken finds the next key.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // One bad part does not stop the others; if, say, xrayId throws
                    // JsonContractException, publishedUserState and navigationalParams are still
                    // read, but xrayId stays null and reaches the checks below as missing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetGameTabInputPayload "
                                    + "so we may drop this from the response (if field was "
                                    + "required). Will try to continue parsing.");
                }
            }

            // Required checks run only after the whole object has been read, in the order
            // publishedUserState, navigationalParams, xrayId.
            JsonParsingUtils.checkNotNull(builder.publishedUserState, this, "publishedUserState");
            JsonParsingUtils.checkNotNull(builder.navigationalParams, this, "navigationalParams");
            JsonParsingUtils.checkNotNull(builder.xrayId, this, "xrayId");

            return new GetGameTabInputPayload(builder);
        }

        @Nonnull
        private GetGameTabInputPayload parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            // The tree form checks the node's type instead of a token position; a non-object node
            // is rejected before any field is looked at.
            JsonParsingUtils.throwIfNotObject(node, "GetGameTabInputPayload");

            final Builder builder = new Builder();

            // Walks the node's own field names; values are already in the tree, so nothing needs
            // skipping for unknown keys.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "publishedUserState":
                            // Each child parser gets its own sub-node; an explicit JSON null
                            // stores null and later counts as missing.
                            builder.publishedUserState = child.isNull() ? null
                                    : mPublishedUserStateParser.parse(child);
                            break;
                        case "navigationalParams":
                            builder.navigationalParams = child.isNull() ? null
                                    : mNavigationalParamsParser.parse(child);
                            break;
                        case "xrayId":
                            builder.xrayId = child.isNull() ? null
                                    : mXRayIdParser.parse(child);
                            break;
                        default:
                            // Unknown keys are ignored, matching the streaming path's
                            // skipChildren.
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetGameTabInputPayload "
                                    + "so we may drop this from the response (if field was "
                                    + "required). Will try to continue parsing.");
                }
            }
            // Same three required checks, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.publishedUserState, this, "publishedUserState");
            JsonParsingUtils.checkNotNull(builder.navigationalParams, this, "navigationalParams");
            JsonParsingUtils.checkNotNull(builder.xrayId, this, "xrayId");
            return new GetGameTabInputPayload(builder);
        }
    }
}
