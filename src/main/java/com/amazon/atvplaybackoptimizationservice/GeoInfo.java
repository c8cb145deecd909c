/*
 * Holds an optional set of location strings (asn, state, msa, region, zip, city, dma, country)
 * read from a JSON object, with value equality, hashing and a readable string form. A mutable
 * Builder collects the raw strings, and the private constructor wraps each one so that null
 * becomes absent. The nested Parser fills a Builder either from a Jackson tree node or from a
 * streaming JsonParser, and wraps each run in a trace begin/end pair. If one field's value fails
 * with a JsonContractException, the Parser reports it and skips that field instead of failing the
 * whole object.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import java.util.Arrays;
import java.util.Iterator;

/**
 * Instances do not change after construction: every field is final and set once from a Builder.
 * The constructor is private, so only code inside this class, including Parser, can create one.
 */
public class GeoInfo {
    
    /**
     * Each of the eight fields is absent when its JSON value was missing, explicitly null, or
     * failed to parse, and the three cases cannot be told apart afterwards.
     */
    public final Optional<String> asn;
    
    public final Optional<String> state;
    
    public final Optional<String> msa;
    
    public final Optional<String> region;
    
    public final Optional<String> zip;
    
    public final Optional<String> city;
    
    public final Optional<String> dma;
    
    public final Optional<String> country;

    /**
     * Optional.fromNullable maps a null Builder field to Optional.absent(), so an empty Builder
     * yields an instance with all eight fields absent. The Builder is only read here, so assigning
     * its fields later does not affect this instance.
     */
    private GeoInfo(final Builder builder) {
        this.asn = Optional.fromNullable(builder.asn);
        this.state = Optional.fromNullable(builder.state);
        this.msa = Optional.fromNullable(builder.msa);
        this.region = Optional.fromNullable(builder.region);
        this.zip = Optional.fromNullable(builder.zip);
        this.city = Optional.fromNullable(builder.city);
        this.dma = Optional.fromNullable(builder.dma);
        this.country = Optional.fromNullable(builder.country);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GeoInfo)) {
            return false;
        }
        final GeoInfo other = (GeoInfo)o;
        return (Objects.equal(this.asn, other.asn)
        && Objects.equal(this.state, other.state)
        && Objects.equal(this.msa, other.msa)
        && Objects.equal(this.region, other.region)
        && Objects.equal(this.zip, other.zip)
        && Objects.equal(this.city, other.city)
        && Objects.equal(this.dma, other.dma)
        && Objects.equal(this.country, other.country));
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps equal instances at equal
        // hash codes; adding a field means updating equals, hashCode and toString together.
        return Arrays.hashCode(new Object[]{ asn, state, msa, region, zip, city, dma, country } );
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("asn", this.asn);
        stringHelper.add("state", this.state);
        stringHelper.add("msa", this.msa);
        stringHelper.add("region", this.region);
        stringHelper.add("zip", this.zip);
        stringHelper.add("city", this.city);
        stringHelper.add("dma", this.dma);
        stringHelper.add("country", this.country);
        return stringHelper.toString();
    }

    /**
     * Mutable holder whose public fields the parsers assign directly, with null meaning not set.
     * It has no build method, so only code inside GeoInfo can turn it into an instance.
     */
    public static class Builder {
        
        public String asn;
        
        public String state;
        
        public String msa;
        
        public String region;
        
        public String zip;
        
        public String city;
        
        public String dma;
        
        public String country;

    }

    /**
     * The only per-instance state is the shared string parser, and each parse call starts from a
     * fresh Builder, so results from one call never leak into the next.
     */
    public static class Parser extends JacksonJsonParserBase<GeoInfo> {
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public GeoInfo parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("GeoInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public GeoInfo parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("GeoInfo:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private GeoInfo parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects anything that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GeoInfo");

            final Builder builder = new GeoInfo.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                // Each name comes from this node, so get finds a child here; a JSON null arrives
                // as a null node rather than a Java null, which the isNull checks below rely on.
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "asn":
                            builder.asn = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "state":
                            builder.state = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "msa":
                            builder.msa = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "region":
                            builder.region = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "zip":
                            builder.zip = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "city":
                            builder.city = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "dma":
                            builder.dma = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "country":
                            builder.country = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        // Unknown field names are ignored; the tree is already fully built, so
                        // nothing needs to be skipped.
                        default:break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GeoInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }

            return new GeoInfo(builder);
        }

        private GeoInfo parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new GeoInfo.Builder();

            // Precondition: the caller must leave the parser on the object's START_OBJECT token.
            // Each nextToken then walks the object's members until isInsideObject reports the end.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens other than field names are passed over, so each pass of the loop acts
                // only on a name and then reads that name's value.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentfieldName = parser.getCurrentName();
                // Moves onto the value so that currentToken can be checked for VALUE_NULL and the
                // string parser reads the value rather than the name.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (currentfieldName) {
                        case "asn":
                            // When a key repeats in the stream, the later value overwrites the
                            // earlier one in the Builder.
                            builder.asn = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "state":
                            builder.state = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "msa":
                            builder.msa = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "region":
                            builder.region = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "zip":
                            builder.zip = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "city":
                            builder.city = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "dma":
                            builder.dma = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "country":
                            builder.country = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        default:
                            // Consumes a whole nested object or array under an unknown key so the
                            // loop resumes after it instead of reading tokens from inside that
                            // value; for a scalar value this does nothing.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentfieldName + " failed to parse when parsing GeoInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }

            // Fields never seen stay null in the Builder and become absent here.
            return new GeoInfo(builder);
        }
    }
}
