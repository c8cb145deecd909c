/*
 * Holds one CDN set entry: a rank string, a Cdn enum value and a list of TrickplayUrlInfo, each
 * optional. Its Parser is the element parser that TrickplayUrls.Parser applies to every list
 * entry. It reads either a streaming Jackson parser or a JsonNode tree and fills a mutable
 * Builder, which the package-private constructor turns into Optionals. The three field parsers are
 * created once per Parser and shared by both paths. Contract failures are reported per field,
 * leaving that field absent while the other fields still parse.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.Cdn;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

import javax.annotation.Nonnull;

/**
 * TrickplayUrlsCdnSet
 */
public class TrickplayUrlsCdnSet {
    /**
     * Kept as the raw string that the StringParser returns; nothing here converts it to a number
     * or checks its form.
     */
    @Nonnull
    public final Optional<String> cdnWeightsRank;

    /**
     * Absent for a missing key, for JSON null, or when the enum parser throws a
     * JsonContractException for the value.
     */
    @Nonnull
    public final Optional<Cdn> cdn;

    /**
     * The nested list of URL entries, parsed element by element with a TrickplayUrlInfo.Parser.
     */
    @Nonnull
    public final Optional<ImmutableList<TrickplayUrlInfo>> trickplayUrlInfoList;

    /**
     * Each builder field is wrapped on its own, so any mix of present and absent fields is valid.
     */
    TrickplayUrlsCdnSet(@Nonnull Builder builder) {
        cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        cdn = Optional.fromNullable(builder.cdn);
        trickplayUrlInfoList = Optional.fromNullable(builder.trickplayUrlInfoList);
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrlsCdnSet> {
        /**
         * A shared INSTANCE rather than a new object, since this parser is built without an
         * ObjectMapper.
         */
        private final SimpleParsers.StringParser mcdnWeightsRankParser;
        /**
         * Bound to Cdn.class, so the JSON value is matched against that enum's constants.
         */
        private final EnumParser<Cdn> mcdnParser;
        /**
         * Wraps a TrickplayUrlInfo.Parser built on the same ObjectMapper, so nested entries are
         * read with the mapper this Parser received.
         */
        private final ListParser<TrickplayUrlInfo> mTrickplayUrlInfoListParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mcdnWeightsRankParser = SimpleParsers.StringParser.INSTANCE;
            mcdnParser = new EnumParser<>(Cdn.class);
            mTrickplayUrlInfoListParser = ListParser.newParser(new TrickplayUrlInfo.Parser(objectMapper));
        }

        /**
         * The finally block closes the trace opened here even when parsing throws, so traces stay
         * balanced.
         */
        @Override
        @Nonnull
        public TrickplayUrlsCdnSet parse(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy cummerbund = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = cummerbund.beginTrace("TrickplayUrlsCdnSet:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                cummerbund.endTrace(traceToken);
            }
        }

        /**
         * Tree-model counterpart with its own trace label; it uses the same three field parsers as
         * the streaming path.
         */
        @Override
        @Nonnull
        public TrickplayUrlsCdnSet parse(@Nonnull JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy cummerbund = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = cummerbund.beginTrace("TrickplayUrlsCdnSet:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                cummerbund.endTrace(traceToken);
            }
        }

        @Nonnull
        private TrickplayUrlsCdnSet parseInternal(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final TrickplayUrlsCdnSet.Builder builder = new TrickplayUrlsCdnSet.Builder();

            // Callers must advance the parser onto this object's opening brace before calling in;
            // the loop then starts reading from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps onto the value, so the null checks and the field parsers see the value
                    // token rather than the field name.
                    jsonParser.nextToken();
                    final JsonToken token = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "cdnWeightsRank": {
                                String _cdnWeightsRank = null;
                                if (token != JsonToken.VALUE_NULL) {
                                    _cdnWeightsRank = mcdnWeightsRankParser.parse(jsonParser);
                                }
                                builder.cdnWeightsRank = _cdnWeightsRank;
                                break;
                            }
                            case "cdn": {
                                Cdn _cdn = null;
                                // A null cdn skips the enum parser entirely, so null is never
                                // matched against the enum and the field stays absent.
                                if (token != JsonToken.VALUE_NULL) {
                                    _cdn = mcdnParser.parse(jsonParser);
                                }
                                builder.cdn = _cdn;
                                break;
                            }
                            case "trickplayUrlInfoList": {
                                ImmutableList<TrickplayUrlInfo> _trickplayUrlInfoList = null;
                                // If the list parser throws, the assignment below is skipped and
                                // the catch reports it, so trickplayUrlInfoList keeps any value
                                // set by an earlier occurrence of the key, or stays absent.
                                if (token != JsonToken.VALUE_NULL) {
                                    _trickplayUrlInfoList = mTrickplayUrlInfoListParser.parse(jsonParser);
                                }
                                builder.trickplayUrlInfoList = _trickplayUrlInfoList;
                                break;
                            }
                            default:
                                // Unknown keys are skipped to the end of their value, including
                                // nested objects or arrays, so the loop resumes at the next field
                                // of this object.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Report the failed field and continue parsing the remaining fields as a best effort
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TrickplayUrlsCdnSet"
                                + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Fields never seen stay null in the builder; an empty object {} yields an instance
            // with all three fields absent.
            return new TrickplayUrlsCdnSet(builder);
        }

        @Nonnull
        private TrickplayUrlsCdnSet parseInternal(@Nonnull JsonNode jsonNode)
                throws IOException, JsonContractException {
            // A non-object node fails here, outside the per-field try, so this error reaches the
            // caller instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TrickplayUrlsCdnSet");

            final TrickplayUrlsCdnSet.Builder builder = new TrickplayUrlsCdnSet.Builder();

            for (final Iterator<String> it = jsonNode.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    // Keys not listed fall through the switch and are ignored. Key order does not
                    // matter, and each name is visited once because a tree object holds one value
                    // per name.
                    switch (fieldName) {
                        case "cdnWeightsRank": {
                            String _cdnWeightsRank = null;
                            if (!node.isNull()) {
                                _cdnWeightsRank = mcdnWeightsRankParser.parse(node);
                            }
                            builder.cdnWeightsRank = _cdnWeightsRank;
                            break;
                        }
                        case "cdn": {
                            Cdn _cdn = null;
                            if (!node.isNull()) {
                                _cdn = mcdnParser.parse(node);
                            }
                            builder.cdn = _cdn;
                            break;
                        }
                        case "trickplayUrlInfoList": {
                            ImmutableList<TrickplayUrlInfo> _trickplayUrlInfoList = null;
                            if (!node.isNull()) {
                                _trickplayUrlInfoList = mTrickplayUrlInfoListParser.parse(node);
                            }
                            builder.trickplayUrlInfoList = _trickplayUrlInfoList;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Report the failed field and continue parsing the remaining fields as a best effort
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TrickplayUrlsCdnSet"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TrickplayUrlsCdnSet(builder);
        }
    }

    /**
     * Mutable holder filled by the Parser; any field still null at build time becomes an absent
     * Optional.
     */
    public static class Builder {
        public String cdnWeightsRank;
        public Cdn cdn;
        public ImmutableList<TrickplayUrlInfo> trickplayUrlInfoList;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TrickplayUrlsCdnSet)) {
            return false;
        }
        TrickplayUrlsCdnSet that = (TrickplayUrlsCdnSet) o;
        // Compares the three Optionals in turn and stops at the first one that differs; absent
        // equals absent.
        return
                Objects.equal(this.cdnWeightsRank, that.cdnWeightsRank)
                        &&  Objects.equal(this.cdn, that.cdn)
                        &&  Objects.equal(this.trickplayUrlInfoList, that.trickplayUrlInfoList);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always hash alike.
        return Arrays.hashCode(new Object[] {cdnWeightsRank,cdn,trickplayUrlInfoList});
    }

    @Override
    public String toString() {
        // Prints each field as its Optional, so a missing cdn shows as Optional.absent() rather
        // than null.
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("cdnWeightsRank", cdnWeightsRank);
        builder.add("cdn", cdn);
        builder.add("trickplayUrlInfoList", trickplayUrlInfoList);
        return builder.toString();
    }
}
