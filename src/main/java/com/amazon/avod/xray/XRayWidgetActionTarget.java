/*
 * Models an X-Ray action target that carries a Widget on top of the base target fields, and reads
 * it from JSON either as a token stream or as a tree. Both public parse methods open a trace
 * through the shared ServiceTypesProxy singleton, delegate to a matching parseInternal and close
 * the trace in finally. Each parseInternal fills a Builder field by field, reports per-field
 * contract failures and keeps going, then hands the builder to the constructor, which refuses a
 * null widget.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Widget;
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

/**
 * Immutable once built: widget is final, and equality and hashing combine it with the base class's
 * own result.
 */
public class XRayWidgetActionTarget extends XRayActionTargetBase {
    /**
     * Mutable holder the parsers fill before construction; widget is public so parseInternal
     * assigns it directly, alongside the inherited type and version.
     */
    public static class Builder extends XRayActionTargetBase.Builder {
        public Widget widget;
    }
    
    /**
     * Parses one JSON object into an XRayWidgetActionTarget; the sub-parsers are built once per
     * instance and reused for every call.
     */
    public static class Parser extends JacksonJsonParserBase<XRayWidgetActionTarget> {
        private final SimpleParsers.StringParser mStringParser;
        private final Widget.Parser mWidgetParser;
        
        /**
         * The given ObjectMapper is passed both to the base parser and to the nested
         * Widget.Parser, so they work from the same mapper.
         */
        public Parser(final ObjectMapper parser) {
            super(parser);
            mWidgetParser = new Widget.Parser(parser);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Override
        public XRayWidgetActionTarget parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Tracing wraps the whole parse so its span also covers failures; the finally block
            // ends the trace whether parseInternal returns or throws.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("XRayWidgetActionTarget:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private XRayWidgetActionTarget parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            XRayWidgetActionTarget.Builder builder = new XRayWidgetActionTarget.Builder();
            // Precondition: the caller has already moved the stream onto this object's
            // START_OBJECT token, so the loop below starts from inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            
            while (true) {
                JsonToken token = jsonParser.nextToken();
                // Exit once the token is no longer inside this object, which leaves the stream at
                // the object's end for the caller.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // Advance from the field name onto its value so the null test and the
                    // sub-parsers see the value token.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    
                    try {
                        byte index;
                        // The name's hash code picks a candidate case and equals then confirms it,
                        // because different strings can share a hash; any other name gets index
                        // -1.
                        switch (fieldName.hashCode()) {
                            case -788047292:
                                if (fieldName.equals("widget")) {
                                    index = 2;
                                } else {
                                    index = -1;
                                }
                                break;
                            case 3575610:
                                if (fieldName.equals("type")) {
                                    index = 0;
                                } else {
                                    index = -1;
                                }
                                break;
                            case 351608024:
                                if (fieldName.equals("version")) {
                                    index = 1;
                                } else {
                                    index = -1;
                                }
                                break;
                            default:
                                index = -1;
                        }
                        
                        switch (index) {
                            case 0:
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case 1:
                                // version is a primitive, so a JSON null cannot be stored;
                                // throwing here sends control to the catch below, which reports it
                                // and leaves version at its builder default.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case 2:
                                builder.widget = currentToken == JsonToken.VALUE_NULL ? null : this.mWidgetParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown field: skipChildren steps over a nested object or array
                                // value so the next nextToken lands on the following field name
                                // rather than inside that value.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayWidgetActionTarget so we may drop this from " + "the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // After the loop each of the three fields is checked by name; a field that was absent,
            // or whose parse failed above, reaches these checks unset.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            // The constructor re-checks widget with Preconditions, so a missing widget ends in
            // NullPointerException even if the checks above let it through.
            return new XRayWidgetActionTarget(builder);
        }
        
        @Override
        public XRayWidgetActionTarget parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("XRayWidgetActionTarget:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private XRayWidgetActionTarget parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree form: the node must be a JSON object, and since there is no stream position to
            // manage, unknown names need no skipping and simply fall out of the switch.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayWidgetActionTarget");
            XRayWidgetActionTarget.Builder builder = new XRayWidgetActionTarget.Builder();
            
            // fieldNames yields each key once and get fetches its value node; the two switches
            // below mirror the streaming version.
            for (Iterator fields = jsonNode.fieldNames(); fields.hasNext(); ) {
                String fieldName = (String) fields.next();
                JsonNode node = jsonNode.get(fieldName);
                
                try {
                    byte index;
                    switch (fieldName.hashCode()) {
                        case -788047292:
                            if (fieldName.equals("widget")) {
                                index = 2;
                            } else {
                                index = -1;
                            }
                            break;
                        case 3575610:
                            if (fieldName.equals("type")) {
                                index = 0;
                            } else {
                                index = -1;
                            }
                            break;
                        case 351608024:
                            if (fieldName.equals("version")) {
                                index = 1;
                            } else {
                                index = -1;
                            }
                            break;
                        default:
                            index = -1;
                    }
                    
                    switch (index) {
                        case 0:
                            // An explicit JSON null leaves type null, which the later check
                            // reports, instead of calling the string parser on a null node.
                            builder.type = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        case 1:
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            
                            builder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case 2:
                            builder.widget = node.isNull() ? null : this.mWidgetParser.parse(node);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayWidgetActionTarget so we may drop this from " + "the response (if field was required). Will try to continue parsing.");
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            return new XRayWidgetActionTarget(builder);
            
        }
    }
    
    /**
     * Never null after construction.
     */
    public final Widget widget;
    
    public XRayWidgetActionTarget(final XRayWidgetActionTarget.Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message when widget is null,
        // and otherwise returns it for the final field.
        this.widget = Preconditions.checkNotNull(builder.widget, "Unexpected null field: widget");
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof XRayWidgetActionTarget)) {
            return false;
        } else {
            XRayWidgetActionTarget other = (XRayWidgetActionTarget) o;
            // Base fields are compared first; widget is compared only when they match.
            return !super.equals(o) ? false : Objects.equal(this.widget, other.widget);
        }
    }
    
    @Override
    public int hashCode() {
        // Hashes the base hash together with widget, so objects equal under equals get equal
        // hashes.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.widget});
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only widget is printed; the inherited fields are left out of this string.
        helper.add("widget", this.widget);
        return helper.toString();
    }
}
