/*
 * Holds two required strings, clientCacheKey and gameTabWidgetId, and reads them from a JSON
 * object via the nested Parser, either token by token or from a JsonNode tree. Each entry point
 * opens a trace, calls parseInternal and closes the trace in finally. parseInternal reads both
 * strings through one StringParser, ignores unknown keys, logs a JsonContractException for a
 * single field and continues, then checks both strings after the object ends. The private
 * constructor rejects a null string, so a built instance always has both.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
<!-- Start of class documentation -->

<table width="100%">
  <tbody>
    <tr><td colspan="2"><span style="font-weight: bold;">Structure</span></td></tr>
    <tr>
      <td align="right" valign="top"><span style="font-feature-settings:'tnum'">&bull;</span></td>
      <td>clientCacheKey <em style="color: purple; font-family: monospace; text-decoration: underline;">String</em>
        <em style="color: grey; font-size: smaller; font-weight: bold;">Required.</em>
      </td>
    </tr>
    <tr>
      <td align="right" valign="top"><span style="font-feature-settings:'tnum'">&bull;</span></td>
      <td>gameTabWidgetId <em style="color: purple; font-family: monospace; text-decoration: underline;">String</em>
        <em style="color: grey; font-size: smaller; font-weight: bold;">Required.</em>
      </td>
    </tr>
  </tbody>
</table>

<!-- End of class documentation -->

*/
public class NavigationalParams {
    /**
     * Final and checked non-null in the constructor, so every instance carries both strings.
     */
    @Nonnull
    public final String clientCacheKey;
    @Nonnull
    public final String gameTabWidgetId;

    /**
     * @param builder Builder to construct from
     */
    private NavigationalParams(@Nonnull final Builder builder) {
        // Checked before gameTabWidgetId, so if both are missing the NullPointerException names
        // clientCacheKey.
        this.clientCacheKey =
                Preconditions.checkNotNull(builder.clientCacheKey,
                "Unexpected null field: clientCacheKey");
        this.gameTabWidgetId =
                Preconditions.checkNotNull(builder.gameTabWidgetId,
                "Unexpected null field: gameTabWidgetId");
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NavigationalParams)) {
            return false;
        }
        final NavigationalParams other = (NavigationalParams) o;
        // Compares the two strings in order with Objects.equal, stopping at the first mismatch;
        // instanceof lets a subclass instance compare equal too.
        return Objects.equal(clientCacheKey, other.clientCacheKey)
                && Objects.equal(gameTabWidgetId, other.gameTabWidgetId);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives (31 + h1) * 31 + h2; for string hashes 1 and 2 that is 32 * 31 + 2
        // = 994.
        return Arrays.hashCode(new Object[]{clientCacheKey, gameTabWidgetId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("clientCacheKey", clientCacheKey);
        helper.add("gameTabWidgetId", gameTabWidgetId);
        return helper.toString();
    }

    /**
     * Mutable holder filled by Parser; both strings may be null until the constructor checks them.
     */
    public static class Builder {
        @Nullable
        public String clientCacheKey;
        @Nullable
        public String gameTabWidgetId;
    }

    /**
     * Unlike the other parsers in this package, this one has no nested object parsers, only a
     * single string parser used for both fields.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalParams> {
        private final SimpleParsers.StringParser mStringValueParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Taken from the static INSTANCE rather than built from the mapper, so the mapper
            // passed in is only handed to the base class.
            mStringValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nullable
        @Override
        public NavigationalParams parse(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The id from beginTrace is passed to endTrace in finally, so the trace ends even if
            // parsing throws.
            final Object id = serviceTypes
                    .beginTrace("NavigationalParams:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes
                        .endTrace(id);
            }
        }

        @Nullable
        @Override
        public NavigationalParams parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing uses its own trace label and otherwise mirrors the streaming overload.
            final Object id = serviceTypes
                    .beginTrace("NavigationalParams:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypes
                        .endTrace(id);
            }
        }

        @Nonnull
        @SuppressWarnings("deprecation")
        private NavigationalParams parseInternal(@Nonnull final JsonParser parser) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already be on this object's START_OBJECT token, as
            // left by the enclosing parser after moving onto the "navigationalParams" value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Steps through this object's tokens until the closing one; values are consumed by the
            // string parser or skipChildren, so only this object's field names are inspected.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token
                    = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so the string parser reads the value token itself, for
                // example the string in "gameTabWidgetId":"w1".
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "clientCacheKey":
                            // An explicit JSON null stores null without calling the string parser,
                            // and the field is then missing at the checks below; a repeated key
                            // overwrites, so the last value wins.
                            builder.clientCacheKey = fieldValueToken == JsonToken.VALUE_NULL
                                    ? null : mStringValueParser.parse(parser);
                            break;
                        case "gameTabWidgetId":
                            builder.gameTabWidgetId = fieldValueToken == JsonToken.VALUE_NULL
                                    ? null : mStringValueParser.parse(parser);
                            break;
                        default:
                            // An unknown key's object or array value is skipped up to its end
                            // token so the loop continues with the next key; a scalar value needs
                            // no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, so a value the string parser rejects
                    // leaves that field null and parsing of the other field goes on; IOException
                    // and JsonParseException propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing NavigationalParams so "
                                    + "we may drop this from the response (if field was required"
                                    + "). Will try to continue parsing.");
                }
            }

            // Both strings are checked only after the whole object is read, clientCacheKey first.
            JsonParsingUtils.checkNotNull(builder.clientCacheKey, this, "clientCacheKey");
            JsonParsingUtils.checkNotNull(builder.gameTabWidgetId, this, "gameTabWidgetId");

            return new NavigationalParams(builder);
        }

        @Nonnull
        private NavigationalParams parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            // The tree form requires the node to be an object before looking at any field.
            JsonParsingUtils.throwIfNotObject(node, "NavigationalParams");

            final Builder builder = new Builder();

            // Iterates the node's field names; values are already in the tree, so unknown keys
            // need no skipping.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "clientCacheKey":
                            // Each value is parsed from its own child node; an explicit JSON null
                            // stores null and is later treated as missing.
                            builder.clientCacheKey = child.isNull() ? null
                                    : mStringValueParser.parse(child);
                            break;
                        case "gameTabWidgetId":
                            builder.gameTabWidgetId = child.isNull() ? null
                                    : mStringValueParser.parse(child);
                            break;
                        default:
                            // Unknown keys are ignored, matching skipChildren on the streaming
                            // path.
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing NavigationalParams so "
                                    + "we may drop this from the response (if field was required"
                                    + "). Will try to continue parsing.");
                }
            }
            // Same required checks in the same order as the streaming path, so both entry points
            // accept the same inputs.
            JsonParsingUtils.checkNotNull(builder.clientCacheKey, this, "clientCacheKey");
            JsonParsingUtils.checkNotNull(builder.gameTabWidgetId, this, "gameTabWidgetId");
            return new NavigationalParams(builder);
        }
    }
}
