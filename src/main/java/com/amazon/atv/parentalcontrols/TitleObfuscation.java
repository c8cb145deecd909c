package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

public class TitleObfuscation {

    public static class Parser extends JacksonJsonParserBase<TitleObfuscation> {
        
        /**
         * Built once, with the same ObjectMapper given to this parser, and reused for every
         * artwork value in every object this parser reads.
         */
        private final ArtworkObfuscation.Parser mArtworkObfuscationParser;

        public Parser(final ObjectMapper om) {
            super(om);
            mArtworkObfuscationParser = new ArtworkObfuscation.Parser(om);
        }

        @Override
        public TitleObfuscation parse(final JsonNode node) throws IOException, JsonContractException {
            // beginTrace returns a handle that endTrace closes in the finally block, so the trace
            // ends even when parsing throws.
            final Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TitleObfuscation:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        private TitleObfuscation parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is a JSON object before any field name is read from it.
            JsonParsingUtils.throwIfNotObject(node, "TitleObfuscation");
            final Builder bldr = new Builder();
            final Iterator<String> it = node.fieldNames();

            while (it.hasNext()) {
                final String name = it.next();
                final JsonNode child = node.get(name);

                try {
                    // Keys other than the three below match no case and are ignored; the tree is
                    // already built, so nothing has to be skipped. For example
                    // {"synopsisHidden":true,"extra":[1]} sets only synopsisHidden.
                    switch (name) {
                        case "artwork":
                            // A JSON null leaves artwork null, which the constructor turns into an
                            // absent Optional; any other value is handed to the artwork parser.
                            bldr.artwork = child.isNull() ? null : mArtworkObfuscationParser.parse(child);
                            break;
                        case "synopsisHidden":
                            if (child.isNull()) {
                                // A null cannot be stored in the primitive flag, so it is raised
                                // as a contract failure; the catch below reports it and the flag
                                // keeps its Builder default of false.
                                throw new JsonContractException("primitive field synopsisHidden can't be null");
                            }
                            bldr.synopsisHidden = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "sharingPrevented":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field sharingPrevented can't be null");
                            }
                            bldr.sharingPrevented = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failing field through the proxy and carries on with the next
                    // key, so one bad value does not abort the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TitleObfuscation so we may drop "
                            + "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(bldr.synopsisHidden, this, "synopsisHidden");
            JsonParsingUtils.checkNotNull(bldr.sharingPrevented, this, "sharingPrevented");
            return new TitleObfuscation(bldr);
        }

        @Override
        public TitleObfuscation parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TitleObfuscation:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        private TitleObfuscation parseInternal(final JsonParser jp) throws IOException, JsonParseException, 
                JsonContractException {
            final Builder bldr = new Builder();

            // The streaming path needs the parser to be sitting on START_OBJECT already; this is
            // checked before the loop moves past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = null;
            // Each nextToken call moves one token forward; the loop runs while the token is still
            // inside this object, and only FIELD_NAME tokens start a field.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    // Steps from the key to its value, so each value parser below starts on the
                    // value's first token.
                    jp.nextToken();
                    final JsonToken current = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "artwork":
                                bldr.artwork = current == JsonToken.VALUE_NULL ? null : mArtworkObfuscationParser.parse(jp);
                                break;
                            case "synopsisHidden":
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field synopsisHidden can't be null");
                                }
                                bldr.synopsisHidden = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "sharingPrevented":
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field sharingPrevented can't be null");
                                }
                                bldr.sharingPrevented = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            default:
                                // Unlike the tree path, unknown keys must be stepped over here:
                                // skipChildren jumps past a nested object or array so the next
                                // nextToken lands on the following key. On a scalar value it does
                                // nothing.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TitleObfuscation so we may drop "
                                + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(bldr.synopsisHidden, this, "synopsisHidden");
            JsonParsingUtils.checkNotNull(bldr.sharingPrevented, this, "sharingPrevented");
            return new TitleObfuscation(bldr);
        }

    }

    /**
     * Absent when the key is missing, is JSON null, or failed to parse.
     */
    public final Optional<ArtworkObfuscation> artwork;

    /**
     * Whether the synopsis should be hidden.
     */
    public final boolean synopsisHidden;

    /**
     * Whether sharing is prevented.
     */
    public final boolean sharingPrevented;

    /**
     * Private, so instances come only from code inside this class, namely the Parser. The artwork
     * value, which may be null, is wrapped here.
     */
    private TitleObfuscation(final Builder bldr) {
        this.artwork = Optional.fromNullable(bldr.artwork);
        this.synopsisHidden = bldr.synopsisHidden;
        this.sharingPrevented = bldr.sharingPrevented;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof TitleObfuscation)) {
            return false;
        }
        final TitleObfuscation that = (TitleObfuscation) object;
        // Objects.equal autoboxes the two booleans and compares them by value.
        return Objects.equal(this.artwork, that.artwork)
            && Objects.equal(this.synopsisHidden, that.synopsisHidden)
            && Objects.equal(this.sharingPrevented, that.sharingPrevented);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        // Uses the usual 31-multiplier mix in int arithmetic, where overflow wraps. With artwork
        // hash a and both flags false the result is ((31 + a) * 31 + 1237) * 31 + 1237, since
        // Boolean.FALSE hashes to 1237 and TRUE to 1231.
        hash = hash * prime + artwork.hashCode();
        hash = hash * prime + Boolean.valueOf(synopsisHidden).hashCode();
        hash = hash * prime + Boolean.valueOf(sharingPrevented).hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("artwork", artwork)
            .add("synopsisHidden", synopsisHidden)
            .add("sharingPrevented", sharingPrevented)
            .toString();
    }

    /**
     * Mutable holder filled by the Parser. Fields left untouched keep Java defaults: null for
     * artwork and false for both flags.
     */
    public static class Builder {
        public ArtworkObfuscation artwork;
        public boolean synopsisHidden;
        public boolean sharingPrevented;
    }

}
