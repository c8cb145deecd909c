/*
 * Holds three optional acquisition groups, named prime, SVOD and TVOD, and builds that value from
 * JSON. A mutable Builder collects whichever groups the input supplies, and the private
 * constructor freezes them into Optional fields. A group that was missing, null or failed to parse
 * therefore ends up as Optional.absent(). The nested Parser has two entry points, one reading a
 * streaming JsonParser and one reading a JsonNode tree. Each opens a trace, delegates to a
 * matching parseInternal, and hands each known field to the child parser built for that group's
 * type.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Acquisition {

    @Nonnull
    public final Optional<PrimeAcquisitions> primeAcquisitions;

    @Nonnull
    public final Optional<SvodAcquisitions> svodAcquisitions;

    @Nonnull
    public final Optional<TvodAcquisitions> tvodAcquisitions;

    /**
     * Plain mutable holder that the parsers fill field by field; any field still null when the
     * object is built becomes absent, and the builder is not read again afterwards.
     */
    public static class Builder {

        public PrimeAcquisitions primeAcquisitions;

        public SvodAcquisitions svodAcquisitions;

        public TvodAcquisitions tvodAcquisitions;

    }

    /**
     * Wraps each builder field with Optional.fromNullable, so the three public fields are
     * themselves never null and only their contents can be missing.
     */
    private Acquisition(@Nonnull final Builder builder) {
        this.primeAcquisitions = Optional.fromNullable(builder.primeAcquisitions);
        this.svodAcquisitions = Optional.fromNullable(builder.svodAcquisitions);
        this.tvodAcquisitions = Optional.fromNullable(builder.tvodAcquisitions);
    }

    /**
     * Two instances are equal when all three Optionals are equal, which defers to the wrapped
     * groups' own equals; two absent groups count as equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Acquisition)) { return false;
}
        final Acquisition other = (Acquisition) obj;
        return Objects.equal(primeAcquisitions, other.primeAcquisitions)
                && Objects.equal(svodAcquisitions, other.svodAcquisitions)
                && Objects.equal(tvodAcquisitions, other.tvodAcquisitions);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects always get equal
        // hashes.
        return Arrays.hashCode(new Object[] { primeAcquisitions, svodAcquisitions, tvodAcquisitions });
    }

    @Override
    public String toString() {
        // Each Optional is printed as it stands, so a missing group shows as absent instead of
        // being left out.
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("primeAcquisitions", primeAcquisitions);
        result.add("svodAcquisitions", svodAcquisitions);
        result.add("tvodAcquisitions", tvodAcquisitions);
        return result.toString();
    } 

    public static class Parser extends JacksonJsonParserBase<Acquisition> {

        private final PrimeAcquisitions.Parser mPrimeAcquisitionsParser;

        private final SvodAcquisitions.Parser mSvodAcquisitionsParser;

        private final TvodAcquisitions.Parser mTvodAcquisitionsParser;

        /**
         * All three child parsers share the caller's ObjectMapper and are created once per Parser,
         * then reused for every object it reads.
         */
        public Parser(@Nonnull final ObjectMapper json) {
            super(json);
            mSvodAcquisitionsParser = new SvodAcquisitions.Parser(json);
            mTvodAcquisitionsParser = new TvodAcquisitions.Parser(json);
            mPrimeAcquisitionsParser = new PrimeAcquisitions.Parser(json);
        }

        @Nonnull
        @Override
        public Acquisition parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes whether parsing returns or throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Acquisition:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Nonnull
        private Acquisition parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builderObj = new Builder();
            // Validate JSON start of object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Walks the tokens of this object for as long as JsonValidator.isInsideObject accepts
            // them; only FIELD_NAME tokens start any work.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                  final String fieldName = jp.getCurrentName();
                  // Moves from the field name onto its value token; a JSON null is a single token,
                  // so it needs no further consumption before the loop advances.
                  jp.nextToken();
                  JsonToken fieldValue = jp.getCurrentToken();
                  try {
                      switch (fieldName) {
                        case "primeAcquisitions":
                        {
                            // Example: {"primeAcquisitions": null} leaves the builder field null,
                            // which the constructor turns into Optional.absent(); any other value
                            // goes to the child parser, which starts from the current value token.
                            final PrimeAcquisitions parsedValue = (fieldValue != JsonToken.VALUE_NULL) 
                                ? mPrimeAcquisitionsParser.parse(jp) 
                                : null;
                            // A repeated key overwrites the earlier value; if the child parser
                            // throws, this assignment is skipped and any earlier value stays.
                            builderObj.primeAcquisitions = parsedValue;
                            break;
                        }
                        case "svodAcquisitions":
                        {
                            final SvodAcquisitions parsedValue = (fieldValue != JsonToken.VALUE_NULL) 
                                ? mSvodAcquisitionsParser.parse(jp) 
                                : null;
                            builderObj.svodAcquisitions = parsedValue;
                            break;
                        }
                        case "tvodAcquisitions":
                        {
                            final TvodAcquisitions parsedValue = (fieldValue != JsonToken.VALUE_NULL) 
                                ? mTvodAcquisitionsParser.parse(jp) 
                                : null;
                            builderObj.tvodAcquisitions = parsedValue;
                            break;
                        }
                        default:
                            // Unknown fields are skipped; skipChildren jumps past a whole nested
                            // object or array and leaves a scalar as the current token for the
                            // loop to step over.
                            jp.skipChildren();
                      }
                  } catch (final JsonContractException e) {
                      // Only JsonContractException is caught, once per field, so one bad group is
                      // logged and left unset while the rest of the object still parses;
                      // IOException and JsonParseException still propagate.
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Acquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                  }
                }
            }
            return new Acquisition(builderObj);
        }

        @Nonnull
        @Override
        public Acquisition parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Acquisition:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Nonnull
        private Acquisition parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException { 
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Acquisition");
            Builder builderObj = new Builder();
            
            Iterator<String> fieldsIter = node.fieldNames();
            while(fieldsIter.hasNext()) {
                final String fieldName = fieldsIter.next();
                final JsonNode fieldAsNode = node.get(fieldName);
                try {
                    // No default branch is needed because unknown fields in a tree need no
                    // skipping; they are simply ignored.
                    switch (fieldName) {
                        
                        case "primeAcquisitions":
                        {
                            // The field always exists here because its name came from the node
                            // itself, so isNull only separates an explicit JSON null from a real
                            // value.
                            final PrimeAcquisitions parsedValue = (fieldAsNode.isNull())
                                ?null
                                : mPrimeAcquisitionsParser.parse(fieldAsNode);
                            builderObj.primeAcquisitions = parsedValue;
                            break;
                        }
                        case "svodAcquisitions":
                        {
                            final SvodAcquisitions parsedValue = (fieldAsNode.isNull())
                                ?null
                                : mSvodAcquisitionsParser.parse(fieldAsNode);
                            builderObj.svodAcquisitions = parsedValue;
                            break;
                        }
                        case "tvodAcquisitions":
                        {
                            final TvodAcquisitions parsedValue = (fieldAsNode.isNull())
                                ?null
                                : mTvodAcquisitionsParser.parse(fieldAsNode);
                            builderObj.tvodAcquisitions = parsedValue;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Acquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new Acquisition(builderObj);
        }
    }
}
