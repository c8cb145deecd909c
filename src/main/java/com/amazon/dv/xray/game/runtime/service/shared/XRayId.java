/*
 * Represents an identifier made of a required string id and a required XRayIdType, and builds it
 * from JSON given either as a token stream or as a tree. Each Parser entry point opens a trace
 * span and runs a private parseInternal, which sorts fields by name into a Builder, and then
 * closes the span. The type value goes through an EnumParser and the id value through the shared
 * string parser. A field that fails its contract is reported and skipped, while the checks after
 * the loop and in the constructor refuse to build an instance unless both fields are present.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class XRayId {
    public final String id;

    public final XRayIdType type;

    /**
     * The constructor checks type before id, so when both are missing the NullPointerException
     * names type.
     */
    private XRayId(Builder builder) {
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    /**
     * Two ids are equal only when both type and id match, each compared null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XRayId)) {
            return false;
        }
        XRayId rhs = (XRayId) obj;
        if (!Objects.equal(this.type, rhs.type)) {
            return false;
        }
        if (!Objects.equal(this.id, rhs.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes type and id, the same two fields that equals compares, so equal ids get equal
        // hash codes.
        return Arrays.hashCode(new Object[]{this.type, this.id});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("type", this.type);
        helper.add("id", this.id);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<XRayId> {
        /**
         * Turns a JSON value into an XRayIdType constant; each Parser builds its own from the enum
         * class.
         */
        private final EnumParser<XRayIdType> mXRayIdTypeParser;
        /**
         * A shared singleton, so every Parser uses the same string parser.
         */
        private final SimpleParsers.StringParser mStringValueParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mXRayIdTypeParser = new EnumParser<>(XRayIdType.class);
            this.mStringValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public XRayId parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the span even when parseInternal throws.
            Object trace = proxy.beginTrace("XRayId:Parse");
            try {
                XRayId parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public XRayId parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("XRayId:ParseTree");
            try {
                XRayId parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(trace);
            }
        }

        private XRayId parseInternal(JsonNode node) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "XRayId");
            Builder builder = new Builder();
            Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    // i records which field matched: 0 for type, 1 for id, and -1 for any other
                    // name. In each case the hash is compared first and equals confirms the match;
                    // both paths then leave the switch, so a name whose hash collides keeps i at
                    // -1.
                    int i = -1;
                    switch (fieldName.hashCode()) {
                        case 3355:
                            if (fieldName.equals("id")) {
                                i = 1;
                                break;
                            }
                            break;
                        case 3575610:
                            if (fieldName.equals("type")) {
                                i = 0;
                                break;
                            }
                            break;
                    }
                    // When i is -1 neither branch assigns anything, so unknown tree fields are
                    // ignored; for example, {"id":"x","extra":1} sets only id, and the type check
                    // after the loop then fails.
                    if (i != 0) {
                        String id = null;
                        if (i == 1) {
                            // An explicit null stores null, which the check after the loop
                            // rejects.
                            if (!fieldNode.isNull()) {
                                id = mStringValueParser.parse(fieldNode);
                            }
                            builder.id = id;
                        }
                    } else {
                        XRayIdType type = null;
                        if (!fieldNode.isNull()) {
                            type = mXRayIdTypeParser.parse(fieldNode);
                        }
                        builder.type = type;
                    }
                } catch (JsonContractException e) {
                    String message = GeneratedOutlineSupport.outline26(fieldName,
                            " failed to parse when parsing XRayId so we may drop this from the response (if field was required). Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, message);
                }
            }
            // These checks run once all fields are read, so a field that is missing, null or
            // failed to parse is caught here; type is checked before id.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new XRayId(builder);
        }

        private XRayId parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already be on START_OBJECT; the loop ends at the first token that
            // falls outside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // This moves the parser from the name onto the value, so sub-parsers and
                    // skipChildren start at the value's first token.
                    parser.nextToken();
                    JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        int i = -1;
                        switch (fieldName.hashCode()) {
                            case 3355:
                                if (fieldName.equals("id")) {
                                    i = 1;
                                    break;
                                }
                                break;
                            case 3575610:
                                if (fieldName.equals("type")) {
                                    i = 0;
                                    break;
                                }
                                break;
                        }
                        // type is handled when i is 0 and id when i is 1; any other value is
                        // skipped with skipChildren so that nested objects or arrays do not spill
                        // into the field loop.
                        if (i != 0) {
                            String id = null;
                            if (i != 1) {
                                parser.skipChildren();
                            } else {
                                // Each occurrence of a repeated key overwrites the builder, so the
                                // last one wins, and a later null wipes out an earlier valid id.
                                if (fieldToken != JsonToken.VALUE_NULL) {
                                    id = mStringValueParser.parse(parser);
                                }
                                builder.id = id;
                            }
                        } else {
                            XRayIdType xRayIdType = null;
                            // If the enum parser throws a JsonContractException, the catch below
                            // reports it and type keeps its previous value.
                            if (fieldToken != JsonToken.VALUE_NULL) {
                                xRayIdType = mXRayIdTypeParser.parse(parser);
                            }
                            builder.type = xRayIdType;
                        }
                    } catch (JsonContractException e) {
                        String message = GeneratedOutlineSupport.outline26(fieldName,
                                " failed to parse when parsing XRayId so we may drop this from the response (if field was required). Will try to continue parsing.");
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, message);
                    }
                }
            }
            // These are the same post-loop checks as in the tree path, with type checked before
            // id.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new XRayId(builder);
        }
    }

    /**
     * Mutable staging for Parser; its fields stay null until they are read, which is what the
     * post-loop checks detect.
     */
    public static class Builder {
        public String id;
        public XRayIdType type;
    }
}
