/*
 * Builds an immutable TitleRestriction from a JSON object whose reason, action and type keys are
 * each read by a parser bound to one enum class. Parser has a tree-node entry and a streaming
 * entry, and each runs a private parseInternal inside a trace. Both collect values into a Builder,
 * report and skip fields that fail, and hand the Builder to the private constructor. All three
 * fields are required: the constructor throws NullPointerException for any field still null, so a
 * built restriction always carries every value.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.util.Iterator;

/**
 * TitleRestriction represents the restriction applied to an asset.
 */
public class TitleRestriction {

    public static class Parser extends JacksonJsonParserBase<TitleRestriction> {

        /**
         * One EnumParser per enum type, created once per Parser and reused for every object
         * parsed; each is bound to the enum class passed to it.
         */
        private final EnumParser<RestrictionReason> mrestrictionReasonParser;
        private final EnumParser<TitleRestrictionType> mtitleRestrictionTypeParser;
        private final EnumParser<RestrictableAction> mrestrictableActionParser;

        public Parser(final ObjectMapper om) {
            super(om);
            mrestrictionReasonParser = new EnumParser<>(RestrictionReason.class);
            mtitleRestrictionTypeParser = new EnumParser<>(TitleRestrictionType.class);
            mrestrictableActionParser = new EnumParser<>(RestrictableAction.class);
        }

        @Override
        public TitleRestriction parse(final JsonNode node) throws IOException, JsonContractException {
            // The trace handle is closed in finally, so it ends even when parseInternal throws.
            final Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TitleRestriction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        private TitleRestriction parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "TitleRestriction");
            final Builder bldr = new Builder();
            final Iterator<String> it = node.fieldNames();

            while (it.hasNext()) {
                final String name = it.next();
                final JsonNode child = node.get(name);

                try {
                    // Only reason, action and type are read; any other key matches no case and is
                    // dropped. A JSON null stores null, which the required-field checks after the
                    // loop then meet.
                    switch (name) {
                            case "reason":
                                bldr.reason = child.isNull() ? null : mrestrictionReasonParser.parse(child);
                                break;
                            case "action":
                                bldr.action = child.isNull() ? null : mrestrictableActionParser.parse(child);
                                break;
                            case "type":
                                bldr.type = child.isNull() ? null : mtitleRestrictionTypeParser.parse(child);
                                break;
                    }
                } catch (JsonContractException e) {
                    // Reports the field that failed and continues the loop, leaving that Builder
                    // field null for the checks below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TitleRestriction so we may drop "
                            + "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run only after the loop, so required keys may come in any order. They
            // act on a field left null by absence, by JSON null or by a failed parse.
            JsonParsingUtils.checkNotNull(bldr.reason, this, "reason");
            JsonParsingUtils.checkNotNull(bldr.action, this, "action");
            JsonParsingUtils.checkNotNull(bldr.type, this, "type");
            return new TitleRestriction(bldr);
        }

        @Override
        public TitleRestriction parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TitleRestriction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        private TitleRestriction parseInternal(final JsonParser jp) throws IOException, JsonParseException, 
                JsonContractException {
            final Builder bldr = new Builder();

            // The parser must already be on the object's START_OBJECT token when this method is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = null;
            // Advances one token per pass and stops once the token is no longer inside this
            // object; only FIELD_NAME tokens are handled.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken current = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "reason":
                                // A VALUE_NULL token is not passed to the enum parser; the field
                                // stays null and meets the required checks below.
                                bldr.reason = current == JsonToken.VALUE_NULL ? null : mrestrictionReasonParser.parse(jp);
                                break;
                            case "action":
                                bldr.action = current == JsonToken.VALUE_NULL ? null : mrestrictableActionParser.parse(jp);
                                break;
                            case "type":
                                bldr.type = current == JsonToken.VALUE_NULL ? null : mtitleRestrictionTypeParser.parse(jp);
                                break;
                            default:
                                // Steps over an unknown key's value, including any nested object
                                // or array, so the next token read is the following key.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TitleRestriction so we may drop "
                                + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(bldr.reason, this, "reason");
            JsonParsingUtils.checkNotNull(bldr.action, this, "action");
            JsonParsingUtils.checkNotNull(bldr.type, this, "type");
            return new TitleRestriction(bldr);
        }

    }

    /**
     * RestrictionReason describes why the asset was restricted
     */
    public final RestrictionReason reason;

    /**
     * The action that is restricted.
     */
    public final RestrictableAction action;

    /**
     * The type of restriction applied.
     */
    public final TitleRestrictionType type;

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when its value
     * is null. Checks run in order reason, action, type, so a payload missing both reason and type
     * fails with 'Unexpected null field: reason'.
     */
    private TitleRestriction(final Builder bldr) {
        this.reason = Preconditions.checkNotNull(bldr.reason, "Unexpected null field: reason");
        this.action = Preconditions.checkNotNull(bldr.action, "Unexpected null field: action");
        this.type = Preconditions.checkNotNull(bldr.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof TitleRestriction)) {
            return false;
        }
        final TitleRestriction that = (TitleRestriction) object;
        // Enum constants are singletons, so Objects.equal here amounts to an identity comparison.
        return Objects.equal(this.reason, that.reason)
            && Objects.equal(this.action, that.action)
            && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        // The constructor guarantees non-null fields, so these calls cannot throw. Enum hash codes
        // are identity-based, so the result can differ between JVM runs.
        hash = hash * prime + reason.hashCode();
        hash = hash * prime + action.hashCode();
        hash = hash * prime + type.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .add("action", action)
            .add("type", type)
            .toString();
    }

    /**
     * Filled by the Parser; all three fields start null and must be set before the constructor
     * accepts the Builder.
     */
    public static class Builder {
        public RestrictionReason reason;
        public RestrictableAction action;
        public TitleRestrictionType type;
    }

}
