/*
 * Models whether an item may be downloaded, as an optional flag plus an optional list of reasons,
 * and parses it from a Jackson tree node or a streaming parser. Each parse path fills a Builder
 * and passes it to the constructor, which turns null fields into absent Optionals. The Parser
 * creates its list parser, which wraps a NonDownloadableReason.Parser, and takes the shared
 * BooleanParser instance once at construction. It reuses both for every object. A contract failure
 * in one field is reported through ServiceTypesProxy and leaves only that field absent, so a
 * partly valid object is still returned.
 */
package com.amazon.avtitleactionaggregationservice.model.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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

/**
 * Whether an item can be downloaded, and the reasons when it cannot.
 */
public class DownloadEligibility {
    /**
     * Reasons why the item cannot be downloaded.
     */
    public final Optional<ImmutableList<NonDownloadableReason>> nonDownloadableReasons;
    /**
     * Whether current viewer has entitlement for downloading this particular item.
     */
    public final Optional<Boolean> canDownload;

    public DownloadEligibility(Builder builder) {
        // A missing key, an explicit null and a failed field all arrive here as null and become
        // Optional.absent(), so callers cannot tell these cases apart.
        this.nonDownloadableReasons = Optional.fromNullable(builder.nonDownloadableReasons);
        this.canDownload = Optional.fromNullable(builder.canDownload);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DownloadEligibility)) {
            return false;
        }
        DownloadEligibility other = (DownloadEligibility) obj;
        // Both Optionals must match. An absent list and a present empty list are not equal,
        // because Optional.absent() never equals Optional.of(list).
        return Objects.equal(this.nonDownloadableReasons, other.nonDownloadableReasons) && Objects.equal(this.canDownload, other.canDownload);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{this.nonDownloadableReasons, this.canDownload});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("nonDownloadableReasons", this.nonDownloadableReasons);
        stringHelper.add("canDownload", this.canDownload);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<DownloadEligibility> {

        private final ListParser<NonDownloadableReason> mNonDownloadableReasonsParser;
        private final SimpleParsers.BooleanParser mBooleanParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);

            // Each element of the reasons array is parsed by a NonDownloadableReason.Parser that
            // shares this mapper.
            mNonDownloadableReasonsParser = ListParser.newParser(
                    new NonDownloadableReason.Parser(mapper));
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        @Override
        public DownloadEligibility parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closed in the finally block, so the trace ends even when parsing throws.
            Object obj = servicetypesproxy.beginTrace("DownloadEligibility:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                servicetypesproxy.endTrace(obj);
            }
        }

        private DownloadEligibility parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            // A non-object node fails here, outside the per-field catch, so the caller sees the
            // error.
            JsonParsingUtils.throwIfNotObject(node, "DownloadEligibility");
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            do {
                if (!fieldNameIterator.hasNext()) {
                    break;
                }
                String name = fieldNameIterator.next();
                JsonNode fieldValueNode = node.get(name);
                try {
                    switch (name) {
                        case "nonDownloadableReasons":
                            // Example: {"canDownload": false, "nonDownloadableReasons":
                            // [{"reason": "NO_ENTITLEMENT"}]} sets both builder fields. If
                            // canDownload is null instead, only the list is present after
                            // construction. Keys with any other name are ignored.
                            builder.nonDownloadableReasons = fieldValueNode.isNull() ? null : mNonDownloadableReasonsParser.parse(fieldValueNode);
                            break;
                        case "canDownload":
                            builder.canDownload = fieldValueNode.isNull() ? null : mBooleanParser.parse(fieldValueNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jsoncontractexception) {
                    ServiceTypesProxy servicetypesproxy2 = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    servicetypesproxy2.exception(jsoncontractexception, GeneratedOutlineSupport.outline26(name, " failed to parse when parsing DownloadEligibility so we may drop this from the response (if "
                            + "field was required). Will try to continue parsing."));
                }
            } while (true);
            return new DownloadEligibility(builder);
        }

        @Override
        public DownloadEligibility parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = servicetypesproxy.beginTrace("DownloadEligibility:Parse");
            try {
                return parseInternal(parser);
            } finally {
                servicetypesproxy.endTrace(obj);
            }
        }

        private DownloadEligibility parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already be on the START_OBJECT token of this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsontoken;
            do {
                jsontoken = parser.nextToken();
                if (!JsonValidator.isInsideObject(jsontoken)) {
                    break;
                }
                if (jsontoken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves from the key to its value, so the null test and the field parsers see
                    // the value's first token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "nonDownloadableReasons":
                                // The list parser must consume the whole array, so that the loop's
                                // next token is the following key.
                                builder.nonDownloadableReasons = currentToken == JsonToken.VALUE_NULL ? null : mNonDownloadableReasonsParser.parse(parser);
                                break;
                            case "canDownload":
                                // The null test reads the token type. A JSON null therefore leaves
                                // the boxed Boolean null, and the field becomes absent.
                                builder.canDownload = currentToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser);
                                break;
                            default:
                                // Skips the value of an unknown key, including a nested object or
                                // array, so the walk stays aligned on field names.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // If the same key appears twice, the later value overwrites the builder
                        // field. If a later occurrence fails to parse, the earlier value stays in
                        // place.
                        ServiceTypesProxy servicetypesproxy2 = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        servicetypesproxy2.exception(ex, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing DownloadEligibility so we may drop this from the response ("
                                + "if field was required). Will try to continue parsing."));
                    }
                }
            } while (true);
            return new DownloadEligibility(builder);
        }
    }

    /**
     * Public mutable fields written directly by the parsers. A null field here becomes absent in
     * DownloadEligibility.
     */
    public static class Builder {
        public ImmutableList<NonDownloadableReason> nonDownloadableReasons;
        public Boolean canDownload;
    }
}
