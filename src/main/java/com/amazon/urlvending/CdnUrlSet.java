/*
 * Holds one set of delivery URLs, a protocol and a cdn string as an immutable value, and reads it
 * from JSON. Parser has two entry points: one reads a streaming Jackson JsonParser and one reads
 * an already built JsonNode tree. Each entry point wraps its parseInternal in a begin/end trace,
 * fills a fresh Builder, and hands it to the private constructor, which turns null fields into
 * absent Optionals. A key that is missing, set to JSON null, or fails its contract check ends up
 * absent, so callers can't tell these cases apart.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ProtocolType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class CdnUrlSet {
    /**
     * Never null: each field is absent whenever the builder left it unset.
     */
    public final Optional<ImmutableList<String>> urls;
    public final Optional<ProtocolType> protocol;
    public final Optional<String> cdn;

    /**
     * Scratch holder filled only while parsing; a null field here means not seen, JSON null, or
     * failed to parse.
     */
    public static class Builder {
        public ImmutableList<String> urls;
        public ProtocolType protocol;
        public String cdn;
    }

    /**
     * Private, so instances come only through the nested Parser; fromNullable maps each null
     * builder field to Optional.absent().
     */
    private CdnUrlSet(Builder builder) {
        this.urls = Optional.fromNullable(builder.urls);
        this.protocol = Optional.fromNullable(builder.protocol);
        this.cdn = Optional.fromNullable(builder.cdn);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CdnUrlSet)) {
            return false;
        }
        
        CdnUrlSet that = (CdnUrlSet)obj;
        // Optional compares by contents, so two sets with the same urls, protocol and cdn are
        // equal, and two absent fields count as equal.
        return Objects.equal(this.urls, that.urls) &&
            Objects.equal(this.protocol, that.protocol) && 
            Objects.equal(this.cdn, that.cdn);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal sets share a hash code.
        return Arrays.hashCode(new Object[] {urls, protocol, cdn});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("urls", urls);
        helper.add("protocol", protocol);
        helper.add("cdn", cdn);
        return helper.toString();
    }
  
  
    public static class Parser extends JacksonJsonParserBase<CdnUrlSet> {
        public Parser(final ObjectMapper mapper) {
             super(mapper);
             // Sub-parsers are built once per Parser and reused by every parse call; the list
             // elements and cdn both go through the same StringParser.INSTANCE.
             this.mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
             this.mStringParser = SimpleParsers.StringParser.INSTANCE;
             this.mProtocolTypeParser = new EnumParser<ProtocolType>(ProtocolType.class);
        }
        
        @Override
        public CdnUrlSet parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it is ended even when parsing throws, for example
            // when the current token is not START_OBJECT.
            final Object trace = serviceProxy.beginTrace("CdnUrlSet:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceProxy.endTrace(trace);
            }
        }

        private CdnUrlSet parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must have positioned the parser on the object's opening
            // brace, and reading starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Loops until the token stream leaves this object; tokens that are not field names are
            // passed over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (JsonToken.FIELD_NAME == parser.getCurrentToken()) {
                    final String fieldName = parser.getCurrentName();
                    // Advances onto the value so each sub-parser starts at its first token, and so
                    // the token can be checked for JSON null.
                    final JsonToken token = parser.nextToken();
    
                    try {
                        switch (fieldName) {
                            case "urls":
                                // A JSON null skips the sub-parser and leaves urls null, which
                                // becomes absent; a repeated key overwrites the earlier value.
                                builder.urls = token != JsonToken.VALUE_NULL ? mStringListParser.parse(parser) : null;
                                break;
                            case "protocol":
                                builder.protocol = token != JsonToken.VALUE_NULL ? mProtocolTypeParser.parse(parser) : null;
                                break;
                            case "cdn":
                                builder.cdn = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            default:
                                // Unknown keys are skipped whole, so the field names of a nested
                                // object or array under them don't leak into this loop; for a
                                // scalar value this does nothing.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing CdnUrlSet so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            
            return new CdnUrlSet(builder);
        }
        
        @Override
        public CdnUrlSet parse(final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceProxy.beginTrace("CdnUrlSet:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceProxy.endTrace(trace);
            }
        }

        private CdnUrlSet parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "CdnUrlSet");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            
            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "urls":
                            builder.urls = !node.isNull() ? mStringListParser.parse(node) : null;
                            break;
                        case "protocol":
                            builder.protocol = !node.isNull() ? mProtocolTypeParser.parse(node) : null;
                            break;
                        case "cdn":
                            builder.cdn = !node.isNull() ? mStringParser.parse(node) : null;
                            break;
                        default:
                            // Unknown keys are simply ignored, because the tree is already built
                            // and nothing needs skipping.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path: the failed field keeps what the builder
                    // already held, which is null unless the key appeared earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing CdnUrlSet so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            
            return new CdnUrlSet(builder);
        }

        /**
         * Set once in the constructor; each parse call builds its own Builder and stores nothing
         * in these fields.
         */
        private final ListParser<String> mStringListParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<ProtocolType> mProtocolTypeParser;
    }
}
