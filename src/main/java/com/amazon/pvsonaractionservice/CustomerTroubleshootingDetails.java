/*
 * Represents troubleshooting details: a required list of instruction strings plus an optional
 * customer service link. It is parsed from JSON given either as a JsonNode tree or as a streaming
 * JsonParser. Both paths fill a mutable Builder and log and skip fields whose values fail to
 * parse. They check only instructions through JsonParsingUtils, then call the private constructor.
 * The constructor enforces instructions with Preconditions and wraps the link in an Optional, so a
 * missing or null link becomes absent instead of an error. The Builder has no build method, so
 * instances here come only from the nested Parser, and each public parse is wrapped in a trace on
 * the shared ServiceTypesProxy instance.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class CustomerTroubleshootingDetails {
    /**
     * Never null after construction.
     */
    public final ImmutableList<String> instructions;
    /**
     * Absent when the link was omitted, was null, or failed to parse.
     */
    public final Optional<String> customerServiceHyperlink;

    private CustomerTroubleshootingDetails(final Builder builder) {
        // A null list makes construction throw NullPointerException with a message naming
        // instructions.
        this.instructions = Preconditions.checkNotNull(builder.instructions, "Unexpected null field: instructions");
        // fromNullable maps a null link to absent, so this field is never null.
        this.customerServiceHyperlink = Optional.fromNullable(builder.customerServiceHyperlink);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) return true;
        if (!(that instanceof CustomerTroubleshootingDetails)) return false;
        final CustomerTroubleshootingDetails re = (CustomerTroubleshootingDetails)that;
        // Both fields must match, so two details with the same instructions differ when only one
        // of them has a link.
        return Objects.equal(instructions, re.instructions)
                && Objects.equal(customerServiceHyperlink, re.customerServiceHyperlink)
                ;
    }

    @Override
    public int hashCode() {
        // The same two fields feed Arrays.hashCode in the same order as equals compares them, so
        // equal instances get equal hashes.
        return Arrays.hashCode(new Object[]{
                instructions, customerServiceHyperlink});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("instructions", instructions);
        helper.add("customerServiceHyperlink", customerServiceHyperlink);
        return helper.toString();
    }

    public static class Builder {
        public ImmutableList<String> instructions;

        /**
         * May stay null, because the link is optional in the result.
         */
        public String customerServiceHyperlink;
    }

    public static class Parser extends JacksonJsonParserBase<CustomerTroubleshootingDetails> {
        /**
         * Applies StringParser to each element of the instructions array.
         */
        private final ListParser<String> mcustomerTroubleshootingDetailsInstructionsListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser (final ObjectMapper om) {
            super(om);
        }

        @Override
        public CustomerTroubleshootingDetails parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy tp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally closes it even when parseInternal throws.
            final Object trace = tp.beginTrace("CustomerTroubleshootingDetails:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                tp.endTrace(trace);
            }
        }

        private CustomerTroubleshootingDetails parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // Non-object input is rejected before any field is examined.
            JsonParsingUtils.throwIfNotObject(tree, "CustomerTroubleshootingDetails");
            final Builder builder = new Builder();
            final Iterator<String> childNames = tree.fieldNames();
            while (childNames.hasNext()) {
                final String fieldName = childNames.next();
                final JsonNode child = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "instructions":
                            // A JSON null bypasses the list parser and leaves instructions null
                            // for the required check below.
                            builder.instructions = child.isNull() ? null : mcustomerTroubleshootingDetailsInstructionsListParser.parse(child);
                            break;
                        case "customerServiceHyperlink":
                            // An explicit null and an omitted field are treated the same: both
                            // leave the link absent.
                            builder.customerServiceHyperlink = child.isNull() ? null : mStringParser.parse(child);
                            break;

                        default:
                            // skip unknown properties
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // The failing field is logged and left unset, and the remaining fields are
                    // still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                        fieldName + " failed to parse when parsing CustomerTroubleshootingDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Only instructions is required; the link is not checked, so {"instructions":["x"]}
            // parses with an absent link.
            JsonParsingUtils.checkNotNull(builder.instructions, this, "instructions");
            return new CustomerTroubleshootingDetails(builder);
        }

        @Override
        public CustomerTroubleshootingDetails parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace brackets the streaming parse the same way as the tree parse.
            final Object trace = tp.beginTrace("CustomerTroubleshootingDetails:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tp.endTrace(trace);
            }
        }

        private CustomerTroubleshootingDetails parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The check uses the current token and does not advance, so jp must already be on
            // START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT,
                jp.getCurrentToken(),
                jp);
            // Non-field tokens are ignored, and the loop ends when isInsideObject reports the
            // object has closed.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken(); // Move to the field's value token.
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "instructions":
                                // The null test looks at the value token reached by the nextToken
                                // call above, so the list parser sees only non-null values.
                                builder.instructions = valueToken == JsonToken.VALUE_NULL ? null : mcustomerTroubleshootingDetailsInstructionsListParser.parse(jp);
                                break;
                            case "customerServiceHyperlink":
                                builder.customerServiceHyperlink = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // skip unknown properties
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // The exception is logged and the loop continues, leaving this field
                        // unset.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse when parsing CustomerTroubleshootingDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Only instructions is checked, matching the tree path, so a missing link never fails
            // parsing.
            JsonParsingUtils.checkNotNull(builder.instructions, this, "instructions");
            return new CustomerTroubleshootingDetails(builder);
        }
    }
}
