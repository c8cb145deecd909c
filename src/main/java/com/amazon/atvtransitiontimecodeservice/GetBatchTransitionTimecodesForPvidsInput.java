/*
 * Holds a request's list of PvidAndTerritory entries, and that list must be present. The Parser
 * builds its list parser from a PvidAndTerritory.Parser sharing the same ObjectMapper, so that
 * type's parser handles each element. As in the sibling types, each public parse wraps a private
 * tree walk or streaming walk in a trace span. A contract failure on pvidList is logged and the
 * loop continues. The list then stays null, and the closing not-null checks ensure a missing, null
 * or unreadable list never produces an instance.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetBatchTransitionTimecodesForPvidsInput {
    /** Unmodifiable list of PVIDs */
    public final ImmutableList<PvidAndTerritory> pvidList;

    private GetBatchTransitionTimecodesForPvidsInput(GetBatchTransitionTimecodesForPvidsInput.Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message for a null list, so
        // no instance holds null, even when built directly from a Builder.
        this.pvidList = Preconditions.checkNotNull(builder.pvidList, "Unexpected null field: pvidList");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetBatchTransitionTimecodesForPvidsInput)) {
            return false;
        }
        GetBatchTransitionTimecodesForPvidsInput other = (GetBatchTransitionTimecodesForPvidsInput) o;
        return Objects.equal(pvidList, other.pvidList);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over the single field gives 31 + pvidList.hashCode(), matching equals.
        return Arrays.hashCode(new Object[]{pvidList});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pvidList", pvidList)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetBatchTransitionTimecodesForPvidsInput> {
        /**
         * Assigned in the constructor rather than at declaration because it needs the mapper
         * passed in.
         */
        private final ListParser<PvidAndTerritory> mpvidListParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Each list element is parsed by a PvidAndTerritory parser that uses the same mapper.
            mpvidListParser = ListParser.newParser(new PvidAndTerritory.Parser(mapper));
        }

        @Override
        public GetBatchTransitionTimecodesForPvidsInput parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ended in the finally block, so the trace closes even when parsing throws.
            final Object traceToken = stProxy.beginTrace(GET_BATCH_TRANSITION_TIMECODES_FOR_PVIDS_INPUT_PARSE_METRIC);
            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        @Override
        public GetBatchTransitionTimecodesForPvidsInput parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = stProxy.beginTrace(GET_BATCH_TRANSITION_TIMECODES_FOR_PVIDS_INPUT_PARSE_TREE_METRIC);
            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        private GetBatchTransitionTimecodesForPvidsInput parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before the builder is created.
            JsonParsingUtils.throwIfNotObject(node, "GetBatchTransitionTimecodesForPvidsInput");
            GetBatchTransitionTimecodesForPvidsInput.Builder builder = new GetBatchTransitionTimecodesForPvidsInput.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                JsonNode fieldNode = node.get(field);
                try {
                    switch (field) {
                        case "pvidList":
                            // An explicit JSON null leaves the list null, which the check after
                            // the loop then catches.
                            builder.pvidList = fieldNode.isNull() ? null : mpvidListParser.parse(fieldNode);
                            break;

                    }
                } catch (JsonContractException ex) {
                    // The loop keeps going after a failure, but pvidList stays null, so the check
                    // below still sees the failure.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        field
                        + " failed to parse when parsing GetBatchTransitionTimecodesForPvidsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after the loop so a missing key, a JSON null and a failed parse all meet one
            // check; {} and {"pvidList":null} both arrive here with a null list.
            JsonParsingUtils.checkNotNull(builder.pvidList, this, "pvidList");
            return new GetBatchTransitionTimecodesForPvidsInput(builder);
        }

        private GetBatchTransitionTimecodesForPvidsInput parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            GetBatchTransitionTimecodesForPvidsInput.Builder builder = new GetBatchTransitionTimecodesForPvidsInput.Builder();
            // The stream must already be positioned on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Steps onto the value so the null test and the list parser both start at
                        // the value token.
                        jp.nextToken();
                        final JsonToken nextToken = jp.getCurrentToken();
                        try {
                            switch (fieldName)
                            {
                                case "pvidList":
                                    // The list parser consumes the whole array from the stream,
                                    // leaving the loop to advance past it.
                                    builder.pvidList = (nextToken == JsonToken.VALUE_NULL ? null : mpvidListParser.parse(jp));
                                    break;

                                default:
                                    // Skips any nested structure under an unknown key so the next
                                    // token read is a field name or the object's end.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName
                                + " failed to parse when parsing GetBatchTransitionTimecodesForPvidsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                       break;
                }
                token = jp.nextToken();
            }

            // The same required-field check as the tree path, applied after the streaming loop.
            JsonParsingUtils.checkNotNull(builder.pvidList, this, "pvidList");
            return new GetBatchTransitionTimecodesForPvidsInput(builder);
        }
    }

    public static class Builder {
        /**
         * Must be non-null before construction, or the constructor throws.
         */
        public ImmutableList<PvidAndTerritory> pvidList;
    }

    /**
     * Trace names: ParseTree for JsonNode input, Parse for streaming input.
     */
    private static final String GET_BATCH_TRANSITION_TIMECODES_FOR_PVIDS_INPUT_PARSE_TREE_METRIC = "GetBatchTransitionTimecodesForPvidsInput:ParseTree";
    private static final String GET_BATCH_TRANSITION_TIMECODES_FOR_PVIDS_INPUT_PARSE_METRIC = "GetBatchTransitionTimecodesForPvidsInput:Parse";
}
