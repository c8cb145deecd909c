/*
 * Represents an action that changes an existing target through a type-specific
 * XRayActionTargetBase, and builds it from JSON. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree into a mutable Builder, field by field. It then checks the
 * required fields and hands the Builder to the private constructor, which rejects a null target.
 * Each public parse call wraps the work in a ServiceTypesProxy trace, and a field that fails its
 * contract is reported through the proxy and passed over so the remaining fields are still read.
 */
package com.amazon.atv.xrayv2;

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

/** Action to update an existing Widget */
public class XRayUpdateAction extends XRayBaseAction {

    /** Type-specific definition for the parameters through which the action modifies the target widget */
    public final XRayActionTargetBase target;

    // The primary constructor
    private XRayUpdateAction(final Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message, so no
        // XRayUpdateAction exists without a target; the inherited builder fields are taken by
        // super(builder) before this check.
        this.target = Preconditions.checkNotNull(builder.target, "Unexpected null field: target");
    } // end Primary Constructor

    /** A generic Builder class. */
    public static class Builder extends XRayBaseAction.Builder {
        /** Type-specific definition for the parameters through which the action modifies the target widget */
        public XRayActionTargetBase target;
    } // end Builder

    // A standard equal method
    @Override
    public boolean equals(final Object object) {

        if (object == this) {
            return true;
        }

        if (!(object instanceof XRayUpdateAction)) {
            return false;
        }

        final XRayUpdateAction other = (XRayUpdateAction) object;

        // Both the base class equality and an equal target are needed; Objects.equal also counts
        // two null targets as equal.
        return super.equals(object) && Objects.equal(target, other.target);
    }

    // A standard hashcode method
    @Override
    public int hashCode() {
        // Mixes the base hash with the target's hash, so objects that are equal under equals get
        // the same hash code.
        return Arrays.hashCode(new Object[] {super.hashCode(), target});
    }

    // A standard toString method
    @Override
    public String toString() {
        // Only target is added, so the string carries none of the values passed to super(builder).
        final MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        h.add("target", target);
        return h.toString();
    }

    /**
     * The target value is handed to XRayActionTargetBase.Parser and the string fields to the
     * shared StringParser instance.
     */
    public static class Parser extends JacksonJsonParserBase<XRayUpdateAction> {
        private final XRayActionTargetBase.Parser mXRayActionTargetBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            // The nested target parser is built once from the same ObjectMapper and reused for
            // every parse call.
            mXRayActionTargetBaseParser = new XRayActionTargetBase.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public XRayUpdateAction parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in the finally block, so it ends even when
            // parseInternal throws.
            Object callTrace = proxy.beginTrace("XRayUpdateAction:Parse");

            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(callTrace);
            }
        }

        @Override
        public XRayUpdateAction parse(JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object callTrace = proxy.beginTrace("XRayUpdateAction:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(callTrace);
            }
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token and walks tokens while
         * JsonValidator.isInsideObject accepts them. For each FIELD_NAME it advances to the value
         * and dispatches on the name; if a name repeats, the later value overwrites the earlier
         * one in the builder.
         */
        private XRayUpdateAction parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The builder.
            final Builder builder = new Builder();

            // Fails before anything is read if the caller has not yet moved the parser onto the
            // object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Moves onto the value token, so the null checks and the sub-parsers below
                        // start from the value and not from the name.
                        jp.nextToken();
                        final JsonToken currentToken = jp.getCurrentToken();

                        try {
                            switch (fieldName) {
                                case "target":
                                    // A JSON null leaves target null without calling the
                                    // sub-parser, so it meets the required-field check after the
                                    // loop as null.
                                    builder.target = (currentToken == JsonToken.VALUE_NULL ? null : mXRayActionTargetBaseParser.parse(jp));
                                    break;
                                case "version":
                                    // version is read as a primitive int, so an explicit null is a
                                    // contract error; the catch below logs it and version keeps
                                    // whatever an earlier entry set.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                    break;
                                case "type":
                                    builder.type = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                    break;
                                case "parentTargetId":
                                    builder.parentTargetId = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                    break;
                                case "targetId":
                                    builder.targetId = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                    break;
                                default:
                                    // An unknown field's nested object or array is skipped whole,
                                    // so the next nextToken lands on the following field name; on
                                    // a scalar value this does nothing.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            // Only contract failures are logged and passed over here, while
                            // IOException and JsonParseException still abort the parse. A field
                            // that failed keeps its earlier builder value and is then judged by
                            // the required-field checks.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                    fieldName + " failed to parse when parsing XRayUpdateAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Check required fields.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");

            // The constructor repeats the non-null check on target with Guava's Preconditions.
            return new XRayUpdateAction(builder);
        }

        /**
         * Tree counterpart of the streaming parseInternal with the same per-field rules. It
         * iterates the node's field names instead of tokens, so unknown fields need no skipping.
         * For example, {"version": null} is reported through the proxy and leaves builder.version
         * untouched.
         */
        private XRayUpdateAction parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object, such as an array or a bare string, before
            // any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "XRayUpdateAction");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // An explicit JSON null comes back from get as a node whose isNull() is true, not
                // as a Java null, which is why the cases below test isNull.
                final JsonNode field = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "target":
                            builder.target = (field.isNull() ? null : mXRayActionTargetBaseParser.parse(field));
                            break;
                        case "version":
                            if (field.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(field);
                            break;
                        case "type":
                            builder.type = (field.isNull() ? null : mStringParser.parse(field));
                            break;
                        case "parentTargetId":
                            builder.parentTargetId = (field.isNull() ? null : mStringParser.parse(field));
                            break;
                        case "targetId":
                            builder.targetId = (field.isNull() ? null : mStringParser.parse(field));
                            break;
                        default:
                            // ignore
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayUpdateAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Check required fields.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");

            return new XRayUpdateAction(builder);
        }
    }
} // end Class
