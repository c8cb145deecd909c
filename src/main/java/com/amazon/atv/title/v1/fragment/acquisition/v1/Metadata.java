/*
 * Builds an immutable Metadata value from a JSON object: optional offer type, quality and family
 * enums, plus a preorder flag that is a plain boolean. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree into a mutable Builder, using one EnumParser per enum field. The
 * private constructor wraps the three enum fields in Optional and copies the boolean directly. A
 * field that breaks its contract, including a null preorder, is reported through ServiceTypesProxy
 * and skipped, and parsing continues with the next key. Each public parse call runs inside a
 * begin/end trace.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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
import java.util.Iterator;

public class Metadata {

    public final Optional<OfferType> offerType;
    public final Optional<Quality> quality;
    /**
     * Primitive, so it can never be absent: a missing, null or failing preorder key leaves the
     * Builder value, which is false unless an earlier duplicate key set it.
     */
    public final boolean preorder;
    public final Optional<Family> family;

    /**
     * Null enum fields in the Builder become absent Optionals; preorder is copied as is.
     */
    private Metadata(Metadata.Builder builder) {
        this.preorder = builder.preorder;
        this.offerType = Optional.fromNullable(builder.offerType);
        this.quality = Optional.fromNullable(builder.quality);
        this.family = Optional.fromNullable(builder.family);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Metadata)) {
            return false;
        } else {
            Metadata o = (Metadata) obj;
            // Objects.equal boxes the boolean before comparing it; the four fields match those
            // hashed in hashCode, keeping the two consistent.
            return Objects.equal(this.preorder, o.preorder) &&
                    Objects.equal(this.offerType, o.offerType) &&
                    Objects.equal(this.quality, o.quality) &&
                    Objects.equal(this.family, o.family);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() { return Arrays.hashCode(new Object[] { this.preorder, this.offerType, this.quality, this.family}); }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper builder = com.google.common.base.MoreObjects.toStringHelper(this);
        // preorder is a plain boolean and is always printed,
        // including when false.
        builder.add("preorder", this.preorder);
        builder.add("offerType", this.offerType);
        builder.add("quality", this.quality);
        builder.add("family", this.family);
        return builder.toString();
    }

    /**
     * A new Builder starts with the three enum fields null and preorder false, which is exactly
     * what the result holds for keys that never appear.
     */
    public static class Builder {
        public OfferType offerType;
        public Quality quality;
        public boolean preorder;
        public Family family;

        public Builder() {
        }
    }

    public static class Parser extends JacksonJsonParserBase<Metadata> {
        /**
         * Each enum has its own EnumParser, built once in the constructor and reused for every
         * object.
         */
        private final EnumParser<Quality> mQualityParser;
        private final EnumParser<OfferType> mOfferTypeParser;
        private final EnumParser<Family> mFamilyParser;

        public Parser(ObjectMapper om) {
            super(om);
            mQualityParser = new EnumParser<>(Quality.class);
            mOfferTypeParser = new EnumParser<>(OfferType.class);
            mFamilyParser = new EnumParser<>(Family.class);
        }

        private Metadata parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder structBuilder = new Builder();
            // Precondition: jp must be positioned on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the key to its value token before the switch inspects it.
                    jp.nextToken();
                    token = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "preorder":
                                // A primitive cannot hold null, so a null value is turned into a
                                // contract failure. The catch below reports it and leaves preorder
                                // unchanged. For example, {"preorder":null,"quality":...} yields
                                // preorder false while quality is still parsed.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field preorder can't be null");
                                }
                                structBuilder.preorder = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "offerType":
                                // JSON null leaves the enum field null, which becomes absent;
                                // otherwise the EnumParser reads the value token.
                                structBuilder.offerType = (token == JsonToken.VALUE_NULL) ? null : mOfferTypeParser.parse(jp);
                                break;
                            case "quality":
                                structBuilder.quality = (token == JsonToken.VALUE_NULL) ? null : mQualityParser.parse(jp);
                                break;
                            case "family":
                                structBuilder.family = (token == JsonToken.VALUE_NULL) ? null : mFamilyParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are skipped: nested objects and arrays are jumped
                                // over to their closing token, and scalars need no skipping.
                                jp.skipChildren();
                                break;
                        }
                    }catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Metadata(structBuilder);
        }

        @Override
        public Metadata parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // endTrace in the finally block closes this trace whether parseInternal returns or
            // throws.
            final Object traceKey = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Metadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceKey);
            }
        }

        @Override
        public Metadata parse(JsonNode jn) throws IOException, JsonContractException {
            // Separate trace label for the tree path, so streaming and tree parses can be told
            // apart.
            final Object traceKey = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Metadata:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceKey);
            }
        }

        /**
         * Tree version of the streaming parser with the same four keys, null rules and per-field
         * recovery, reading values by name from a JsonNode.
         */
        private Metadata parseInternal(JsonNode jn) throws IOException, JsonContractException {
            // A node that is not a JSON object is checked here, before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "Metadata");
            Builder structBuilder = new Builder();
            Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode node = jn.get(fieldName);
                try {
                    // No default branch: names outside the four listed are ignored.
                    switch (fieldName) {
                        case "preorder":
                            // Same rule as the streaming path: a null preorder is reported through
                            // the catch and leaves the flag false.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field preorder can't be null");
                            }
                            structBuilder.preorder = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        case "offerType":
                            structBuilder.offerType = (node.isNull()) ? null : mOfferTypeParser.parse(node);
                            break;
                        case "quality":
                            structBuilder.quality = (node.isNull()) ? null : mQualityParser.parse(node);
                            break;
                        case "family":
                            structBuilder.family = (node.isNull()) ? null : mFamilyParser.parse(node);
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Metadata(structBuilder);
        }
    }

}
