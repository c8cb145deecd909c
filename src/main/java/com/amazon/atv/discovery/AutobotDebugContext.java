/*
 * Models a debug context with five optional values (a quick-view string, a branch-info mode,
 * branch and sub-branch strings, and a timestamp) and parses it from JSON. The nested Parser
 * accepts either a streaming JsonParser or an already-built JsonNode tree. Both paths walk the
 * object's fields, fill a mutable Builder, and hand it to the private constructor, which wraps
 * each value in an Optional. Each public parse entry point opens a trace span on the
 * ServiceTypesProxy singleton and closes it in a finally block. Unknown fields are ignored, and a
 * field that fails with JsonContractException is reported and left unset while parsing continues.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class AutobotDebugContext {
    /**
     * A field is absent when its key was missing, was an explicit JSON null, or failed to parse;
     * these three cases cannot be told apart after construction.
     */
    public final Optional<String> quickView;
    public final Optional<Mode> debugAttributeBranchInfoMode;
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    public final Optional<String> debugAttributeBranchInfoBranch;
    public final Optional<Date> timestamp;

    /**
     * Mutable holder for the values from which an AutobotDebugContext is constructed.
     */
    public static class Builder {
        /**
         * A field left null here becomes an absent Optional in the built instance.
         */
        public String quickView;
        public Mode debugAttributeBranchInfoMode;
        public String debugAttributeBranchInfoSubBranch;
        public String debugAttributeBranchInfoBranch;
        public Date timestamp;
    }

    /**
     * Initialize an AutobotDebugContext instance with the values in the supplied builder.
     * @param b the builder to use as a source of the values with which to initialize every field.
     */
    private AutobotDebugContext(final AutobotDebugContext.Builder b) {
        // Optional.fromNullable maps a null builder value to Optional.absent(), so the instance
        // fields themselves are never null.
        this.quickView = Optional.fromNullable(b.quickView);
        this.debugAttributeBranchInfoMode = Optional.fromNullable(b.debugAttributeBranchInfoMode);
        this.debugAttributeBranchInfoSubBranch = Optional.fromNullable(b.debugAttributeBranchInfoSubBranch);
        this.debugAttributeBranchInfoBranch = Optional.fromNullable(b.debugAttributeBranchInfoBranch);
        this.timestamp = Optional.fromNullable(b.timestamp);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AutobotDebugContext)) {
            return false;
        }

        AutobotDebugContext other = (AutobotDebugContext) obj;
        // Equality compares all five Optional fields, so two absent values match, and two present
        // values match when their contents are equal.
        return Objects.equal(this.quickView, other.quickView)
                && Objects.equal(this.debugAttributeBranchInfoMode, other.debugAttributeBranchInfoMode)
                && Objects.equal(this.debugAttributeBranchInfoSubBranch, other.debugAttributeBranchInfoSubBranch)
                && Objects.equal(this.debugAttributeBranchInfoBranch, other.debugAttributeBranchInfoBranch)
                && Objects.equal(this.timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, in a fixed order, so equal instances
        // always have equal hash codes.
        return Arrays.hashCode(new Object[] {
                this.quickView,
                this.debugAttributeBranchInfoMode,
                this.debugAttributeBranchInfoSubBranch,
                this.debugAttributeBranchInfoBranch,
                this.timestamp
        });
    }

    @Override
    public String toString() {
        // Optional's own toString is used, so absent fields print as Optional.absent() rather than
        // being left out.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("quickView", this.quickView);
        helper.add("debugAttributeBranchInfoMode", this.debugAttributeBranchInfoMode);
        helper.add("debugAttributeBranchInfoSubBranch", this.debugAttributeBranchInfoSubBranch);
        helper.add("debugAttributeBranchInfoBranch", this.debugAttributeBranchInfoBranch);
        helper.add("timestamp", this.timestamp);
        return helper.toString();
    }

    /**
     * The parser for this model. The parser is a nested static class so that it is closely related to
     * the AutobotDebugContext class and yet can also be used independently.
     */
    public static class Parser extends JacksonJsonParserBase<AutobotDebugContext> {
        /**
         * Both parse paths share these three value parsers; the string parser serves quickView,
         * branch and sub-branch alike.
         */
        private final SimpleParsers.DateParser mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<Mode> mModeParser =
                new EnumParser<>(Mode.class);

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public AutobotDebugContext parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The span is ended in the finally block, so it closes whether parseInternal returns
            // or throws.
            final Object span = serviceTypesProxy.beginTrace("AutobotDebugContext:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }

        @Override
        public AutobotDebugContext parse(final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // This path uses a different trace name from the streaming path, so tree parsing can
            // be told apart in traces.
            final Object span = serviceTypesProxy.beginTrace("AutobotDebugContext:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }

        /**
         * Reads fields in the order they appear in the input; a key that appears twice is assigned
         * twice, so the later value wins.
         */
        private AutobotDebugContext parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final AutobotDebugContext.Builder builder = new AutobotDebugContext.Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token, or the
            // validator rejects it before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token. Tokens that are not field names are passed over by the
            // check below, so only a key starts a field read.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldname = parser.getCurrentName();
                // Moves from the key to its value, so the null check and the value parser below
                // both see the value token.
                parser.nextToken();

                JsonToken propertyToken = parser.getCurrentToken();

                try {
                    switch(fieldname) {
                        // A JSON null is checked before the value parser runs, so null leaves the
                        // field unset instead of being handed to the parser.
                        case "timestamp":
                            builder.timestamp =
                                    (propertyToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mTimestampParser.parse(parser)
                            ;
                            break;
                        case "quickView":
                            builder.quickView =
                                    (propertyToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(parser)
                            ;
                            break;
                        case "debugAttributeBranchInfoMode":
                            builder.debugAttributeBranchInfoMode =
                                    (propertyToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mModeParser.parse(parser)
                            ;
                            break;
                        case "debugAttributeBranchInfoSubBranch":
                            builder.debugAttributeBranchInfoSubBranch =
                                    (propertyToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(parser)
                            ;
                            break;
                        case "debugAttributeBranchInfoBranch":
                            builder.debugAttributeBranchInfoBranch =
                                    (propertyToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(parser)
                            ;
                            break;
                        // skipChildren jumps over a whole nested object or array value and does
                        // nothing for a scalar, so an unknown field of any shape does not derail
                        // the loop.
                        default:
                            // Consume and ignore any other fields
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here. The field keeps whatever the
                    // builder held before, which is null unless an earlier duplicate key set it,
                    // and the loop moves on. Other IOExceptions escape to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldname + " failed to parse when parsing AutobotDebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"quickView":"a","timestamp":null,"x":[1,2]} gives quickView
            // Optional.of("a") and every other field absent, with "x" skipped.
            return new AutobotDebugContext(builder);
        }

        private AutobotDebugContext parseInternal(final JsonNode tree) throws IOException,
                JsonContractException {

            // The tree must be an object node; otherwise the method throws before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(tree, "AutobotDebugContext");

            final Builder builder = new Builder();

            // Iterates the keys the tree holds. Unlike the streaming path, no token positioning is
            // needed because the whole value is already in memory.
            final Iterator<String> fieldnameIterator = tree.fieldNames();

            while (fieldnameIterator.hasNext()) {
                final String fieldname = fieldnameIterator.next();
                // node.isNull() below is true only for an explicit JSON null, which leaves the
                // field unset just as a missing key does.
                final JsonNode node = tree.get(fieldname);
                try {
                    switch(fieldname) {
                        case "timestamp":
                            builder.timestamp =
                                    node.isNull()
                                            ? null
                                            : mTimestampParser.parse(node)
                            ;
                            break;
                        case "quickView":
                            builder.quickView =
                                    node.isNull()
                                            ? null
                                            : mStringParser.parse(node)
                            ;
                            break;
                        case "debugAttributeBranchInfoMode":
                            builder.debugAttributeBranchInfoMode =
                                    node.isNull()
                                            ? null
                                            : mModeParser.parse(node)
                            ;
                            break;
                        case "debugAttributeBranchInfoSubBranch":
                            builder.debugAttributeBranchInfoSubBranch =
                                    node.isNull()
                                            ? null
                                            : mStringParser.parse(node)
                            ;
                            break;
                        case "debugAttributeBranchInfoBranch":
                            builder.debugAttributeBranchInfoBranch =
                                    node.isNull()
                                            ? null
                                            : mStringParser.parse(node)
                            ;
                            break;
                        // Here continue resumes the while loop directly, and nothing needs
                        // skipping because unknown subtrees are simply never visited.
                        default:
                            // Ignore any other fields
                            continue;
                    }
                } catch (JsonContractException e) {
                    // Uses the same recovery as the streaming path: the failed field stays unset
                    // and the remaining keys are still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldname + " failed to parse when parsing AutobotDebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AutobotDebugContext(builder);
        }
    }
}
