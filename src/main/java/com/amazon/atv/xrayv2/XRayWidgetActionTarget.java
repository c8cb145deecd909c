/*
 * Holds a widget as the target of an action and builds it from JSON. Its Parser fills a Builder
 * with widget, version and type from either a streaming parser or a JsonNode tree. Fields that
 * fail their contract are reported through ServiceTypesProxy and passed over. The required type,
 * widget and version are then checked before the private constructor builds the object, and the
 * widget value itself is read by a Widget.Parser made from the same ObjectMapper.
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

/** Widget action target */
public class XRayWidgetActionTarget extends XRayActionTargetBase {

    public final Widget widget;

    // The primary constructor
    private XRayWidgetActionTarget(final Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message, so no instance
        // exists without a widget.
        this.widget = Preconditions.checkNotNull(builder.widget, "Unexpected null field: widget");
    } // end Primary Constructor

    /** A generic Builder class. */
    public static class Builder extends XRayActionTargetBase.Builder {
        public Widget widget;
    } // end Builder

    // A standard equal method
    @Override
    public boolean equals(final Object object) {

        if (object == this) {
            return true;
        }

        if (!(object instanceof XRayWidgetActionTarget)) {
            return false;
        }

        final XRayWidgetActionTarget other = (XRayWidgetActionTarget) object;

        // True only when the base class equality holds and the widgets are equal under
        // Objects.equal.
        return super.equals(object) && Objects.equal(widget, other.widget);
    }

    // A standard hashcode method
    @Override
    public int hashCode() {
        // Mixes the base hash with the widget's hash, keeping hashCode consistent with equals.
        return Arrays.hashCode(new Object[] {super.hashCode(), widget});
    }

    // A standard toString method
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        // Only the widget is added, so the values passed to super(builder) are not shown.
        h.add("widget", widget);
        return h.toString();
    }

    /**
     * A Parser class for {@link XRayWidgetActionTarget}.
     */
    public static class Parser extends JacksonJsonParserBase<XRayWidgetActionTarget> {
        /**
         * Built once in the constructor and reused for every widget value this parser reads.
         */
        private final Widget.Parser mWidgetParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mWidgetParser = new Widget.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public XRayWidgetActionTarget parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closed in the finally block below, so the trace ends even when parsing fails.
            Object callTrace = proxy.beginTrace("XRayWidgetActionTarget:Parse");

            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(callTrace);
            }
        }

        @Override
        public XRayWidgetActionTarget parse(JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object callTrace = proxy.beginTrace("XRayWidgetActionTarget:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(callTrace);
            }
        }

        /**
         * Starts on the object's START_OBJECT token and reads field by field. A repeated field
         * name keeps its last value, and a value that fails its contract leaves the builder field
         * as it was.
         */
        private XRayWidgetActionTarget parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The builder.
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Steps from the name to its value token, which both the null checks and
                        // Widget.Parser start from.
                        jp.nextToken();
                        final JsonToken currentToken = jp.getCurrentToken();

                        try {
                            switch (fieldName) {
                                case "widget":
                                    // A JSON null widget skips Widget.Parser and leaves widget
                                    // null for the required-field check after the loop.
                                    builder.widget = (currentToken == JsonToken.VALUE_NULL ? null : mWidgetParser.parse(jp));
                                    break;
                                case "version":
                                    // An explicit null version is a contract error; the catch
                                    // below logs it and version keeps any value an earlier entry
                                    // set.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                    break;
                                case "type":
                                    builder.type = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                    break;
                                default:
                                    // Skips a nested object or array of an unknown field, so the
                                    // loop's next token is the following field name; on a scalar
                                    // value this does nothing.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            // Only contract failures are logged here, while IOException and
                            // JsonParseException still end the parse.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                    fieldName + " failed to parse when parsing XRayWidgetActionTarget so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Check required fields.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // The constructor's Guava check on widget repeats the widget check above.
            return new XRayWidgetActionTarget(builder);
        }

        /**
         * Visits every field of the node, and unknown names need no skipping because the tree is
         * already built. For {"type":"a","widget":null,"version":1}, widget stays null and reaches
         * the widget check below as null.
         */
        private XRayWidgetActionTarget parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "XRayWidgetActionTarget");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // An explicit JSON null arrives as a node whose isNull() is true, not as a Java
                // null.
                final JsonNode field = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "widget":
                            builder.widget = (field.isNull() ? null : mWidgetParser.parse(field));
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
                        default:
                            // ignore
                            break;
                    }
                } catch (final JsonContractException e) {
                    // As in the streaming path, the failure is logged and the remaining fields are
                    // still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayWidgetActionTarget so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Check required fields.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new XRayWidgetActionTarget(builder);
        }
    }
} // end Class
