/*
 * Models a bootstrap response as an immutable value and builds it from JSON. The nested Parser
 * reads either a Jackson tree or a token stream and sends each known field to a list parser or
 * scalar parser. Those results fill a mutable Builder, and build() hands the Builder to the
 * constructor, which copies the fields and rejects null required ones. Two lists, troubleshooting
 * and uxObservationsByLocale, may be missing and are wrapped in Guava Optional. Per-field contract
 * failures are logged through the ServiceTypesProxy singleton and parsing continues, and both
 * public parse methods run inside a trace span.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Single POJO for the entire Bootstrap response.
 */
public class BootstrapResponse {

    /** Id of this instruction set */
    public final String instructionSetId;

    /** List of desired device metrics */
    public final ImmutableList<DeviceMetric> desiredDeviceMetrics;

    /** Optional list of customer troubleshooting entries */
    public final com.google.common.base.Optional<ImmutableList<CustomerTroubleshooting>> troubleshooting;

    /** List of trigger conditions */
    public final ImmutableList<TriggerCondition> triggerConditions;

    /** List of action groups */
    public final ImmutableList<ActionGroup> actionGroups;

    /** Optional UX observations grouped by locale */
    public final com.google.common.base.Optional<ImmutableList<UxObservationsByLocale>> uxObservationsByLocale;

    /** List of triggers */
    public final ImmutableList<Trigger> triggers;

    /** Time to live of this response, in seconds. */
    public final long ttlSeconds;

    /**
     * Package-private, so it is reached through Builder.build(). Each required field is checked
     * with Guava's Preconditions.checkNotNull, which throws NullPointerException with a message
     * naming the field. The two optional lists become Optional.absent() when null.
     */
    BootstrapResponse(@Nonnull final BootstrapResponse.Builder builder) {
        Preconditions.checkNotNull(builder.instructionSetId, "Unexpected null field: instructionSetId");
        this.instructionSetId = builder.instructionSetId;
        Preconditions.checkNotNull(builder.desiredDeviceMetrics, "Unexpected null field: desiredDeviceMetrics");
        this.desiredDeviceMetrics = builder.desiredDeviceMetrics;
        // Optional.fromNullable maps both a missing "troubleshooting" key and an explicit JSON
        // null to absent, so callers cannot tell those two cases apart.
        this.troubleshooting = com.google.common.base.Optional.fromNullable(builder.troubleshooting);
        Preconditions.checkNotNull(builder.triggerConditions, "Unexpected null field: triggerConditions");
        this.triggerConditions = builder.triggerConditions;
        Preconditions.checkNotNull(builder.actionGroups, "Unexpected null field: actionGroups");
        this.actionGroups = builder.actionGroups;
        this.uxObservationsByLocale = com.google.common.base.Optional.fromNullable(builder.uxObservationsByLocale);
        Preconditions.checkNotNull(builder.triggers, "Unexpected null field: triggers");
        this.triggers = builder.triggers;
        // No check is needed because a long cannot be null; a response whose JSON had no
        // ttlSeconds key builds with ttlSeconds 0.
        this.ttlSeconds = builder.ttlSeconds;
    }

    /** @return true if equal to rhs */
    @Override
    public boolean equals(final Object rhs) {
        // Identity shortcut that skips comparing all eight fields when the same instance is
        // passed.
        if (rhs == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(rhs instanceof BootstrapResponse)) {
            return false;
        }
        final BootstrapResponse rhsBootstrapResponse = (BootstrapResponse) rhs;

        // Every field takes part, including the Optional wrappers, so a response with an absent
        // troubleshooting list is not equal to one with an empty list. ttlSeconds is boxed to Long
        // for Objects.equal, which compares by value.
        return  Objects.equal(this.instructionSetId, rhsBootstrapResponse.instructionSetId) &&
                Objects.equal(this.desiredDeviceMetrics, rhsBootstrapResponse.desiredDeviceMetrics) &&
                Objects.equal(this.troubleshooting, rhsBootstrapResponse.troubleshooting) &&
                Objects.equal(this.triggerConditions, rhsBootstrapResponse.triggerConditions) &&
                Objects.equal(this.actionGroups, rhsBootstrapResponse.actionGroups) &&
                Objects.equal(this.uxObservationsByLocale, rhsBootstrapResponse.uxObservationsByLocale) &&
                Objects.equal(this.triggers, rhsBootstrapResponse.triggers) &&
                Objects.equal(this.ttlSeconds, rhsBootstrapResponse.ttlSeconds);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal responses give equal hash
        // codes; ttlSeconds is autoboxed into the array.
        return Arrays.hashCode(new Object[] {
                    this.instructionSetId,
                    this.desiredDeviceMetrics,
                    this.troubleshooting,
                    this.triggerConditions,
                    this.actionGroups,
                    this.uxObservationsByLocale,
                    this.triggers,
                    this.ttlSeconds

               });
    }
    @Override
    public String toString() {
        // Optional lists print in their Optional wrapper form, so an absent list is shown as such
        // rather than as null.
        return MoreObjects.toStringHelper(this)
                .add("instructionSetId", this.instructionSetId)
                .add("desiredDeviceMetrics", this.desiredDeviceMetrics)
                .add("troubleshooting", this.troubleshooting)
                .add("triggerConditions", this.triggerConditions)
                .add("actionGroups", this.actionGroups)
                .add("uxObservationsByLocale", this.uxObservationsByLocale)
                .add("triggers", this.triggers)
                .add("ttlSeconds", this.ttlSeconds)

                .toString();
    }

    /**
     * Mutable holder that the parsers fill field by field. Its fields may stay null until build(),
     * which is where required fields are enforced. The optional lists are held here as plain
     * nullable lists and are wrapped only by the constructor.
     */
    public static class Builder {
        public String instructionSetId;

        public ImmutableList<DeviceMetric> desiredDeviceMetrics;

        public ImmutableList<CustomerTroubleshooting> troubleshooting;

        public ImmutableList<TriggerCondition> triggerConditions;

        public ImmutableList<ActionGroup> actionGroups;

        public ImmutableList<UxObservationsByLocale> uxObservationsByLocale;

        public ImmutableList<Trigger> triggers;

        public long ttlSeconds;

        /**
         * Each call creates a new response from the current field values. The Builder is not
         * cleared, so calling build() again gives an equal response.
         */
        public BootstrapResponse build() {
            return new BootstrapResponse(this);
        }
    }

    /**
     * Holds one list parser per list-valued field, built once in the constructor and reused on
     * every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<BootstrapResponse> {
        private final ListParser<DeviceMetric> mBootstrapResponseDesiredDeviceMetricsListParser;
        private final ListParser<CustomerTroubleshooting> mBootstrapResponseTroubleshootingListParser;
        private final ListParser<TriggerCondition> mBootstrapResponseTriggerConditionsListParser;
        private final ListParser<ActionGroup> mBootstrapResponseActionGroupsListParser;
        private final ListParser<UxObservationsByLocale> mBootstrapResponseUxObservationsByLocaleListParser;
        private final ListParser<Trigger> mBootstrapResponseTriggersListParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every element parser shares the ObjectMapper passed in here.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mBootstrapResponseDesiredDeviceMetricsListParser = ListParser.newParser(new DeviceMetric.Parser(objectMapper));
            mBootstrapResponseTroubleshootingListParser = ListParser.newParser(new CustomerTroubleshooting.Parser(objectMapper));
            mBootstrapResponseTriggerConditionsListParser = ListParser.newParser(new TriggerCondition.Parser(objectMapper));
            mBootstrapResponseActionGroupsListParser = ListParser.newParser(new ActionGroup.Parser(objectMapper));
            mBootstrapResponseUxObservationsByLocaleListParser =
                    ListParser.newParser(new UxObservationsByLocale.Parser(objectMapper));
            mBootstrapResponseTriggersListParser = ListParser.newParser(new Trigger.Parser(objectMapper));

            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses a JSON tree into a POJO object.
         */
        private BootstrapResponse parseInternal(@Nonnull final JsonNode jn)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "BootstrapResponse");
            final BootstrapResponse.Builder builder = new BootstrapResponse.Builder();
            // Each field is handled inside its own try, so a JsonContractException in one field is
            // logged and the loop moves on to the next field instead of ending the parse.
            for (final Iterator<String> it = jn.fieldNames(); it.hasNext();) {
                final String fn = it.next();
                final JsonNode fv = jn.get(fn);
                try {
                    switch (fn) {
                        case "instructionSetId":
                            // A JSON null sets the field to null, the same result as a missing
                            // key; for required fields this is caught after the loop.
                            builder.instructionSetId = fv.isNull() ? null : mStringParser.parse(fv);
                            break;

                        case "desiredDeviceMetrics":
                            builder.desiredDeviceMetrics = fv.isNull() ? null : mBootstrapResponseDesiredDeviceMetricsListParser.parse(fv);
                            break;

                        case "troubleshooting":
                            builder.troubleshooting = fv.isNull() ? null : mBootstrapResponseTroubleshootingListParser.parse(fv);
                            break;

                        case "triggerConditions":
                            builder.triggerConditions = fv.isNull() ? null : mBootstrapResponseTriggerConditionsListParser.parse(fv);
                            break;

                        case "actionGroups":
                            builder.actionGroups = fv.isNull() ? null : mBootstrapResponseActionGroupsListParser.parse(fv);
                            break;

                        case "uxObservationsByLocale":
                            builder.uxObservationsByLocale = fv.isNull() ? null : mBootstrapResponseUxObservationsByLocaleListParser.parse(fv);
                            break;

                        case "triggers":
                            builder.triggers = fv.isNull() ? null : mBootstrapResponseTriggersListParser.parse(fv);
                            break;

                        // A null ttlSeconds throws here, is caught below and logged, and leaves
                        // builder.ttlSeconds at its default 0. For example, {"ttlSeconds": null,
                        // ...} yields ttlSeconds 0 when the other required fields are present.
                        case "ttlSeconds":
                            if (fv.isNull()) {
                                throw new JsonContractException("primitive field ttlSeconds can't be null");
                            } else {
                                builder.ttlSeconds = SimpleParsers.parsePrimitiveLong(fv);
                            }
                            break;

                        // Unknown field names are ignored; the tree already holds their values, so
                        // there is nothing to skip.
                        default: // Do nothing
                    }
                } catch (final JsonContractException jce) {
                    // The exception is logged with the failing field name rather than rethrown.
                    // The field keeps whatever value it had before, which is null or 0 unless the
                    // key appeared earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fn + " failed to parse when parsing " +
                            BootstrapResponse.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run only after the loop, because a required field may appear anywhere
            // in the object.
            JsonParsingUtils.checkNotNull(builder.instructionSetId, this, "instructionSetId");
            JsonParsingUtils.checkNotNull(builder.desiredDeviceMetrics, this, "desiredDeviceMetrics");
            JsonParsingUtils.checkNotNull(builder.triggerConditions, this, "triggerConditions");
            JsonParsingUtils.checkNotNull(builder.actionGroups, this, "actionGroups");
            JsonParsingUtils.checkNotNull(builder.triggers, this, "triggers");
            JsonParsingUtils.checkNotNull(builder.ttlSeconds, this, "ttlSeconds");

            // The constructor repeats the null checks with Preconditions, so a required field that
            // is still null fails construction.
            return builder.build();
        }

        /**
         * Parses a JSON token stream into a POJO object.
         */
        private BootstrapResponse parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            // Stream form of the same field mapping as the tree parser. It needs the parser
            // positioned on the object's START_OBJECT token, which checkEqual verifies before
            // anything is read.
            final BootstrapResponse.Builder builder = new BootstrapResponse.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Tokens other than FIELD_NAME are passed over. Each field case consumes its value, so
            // the next nextToken moves past that value.
            for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fn = jp.getCurrentName();
                // Moves from the field name to the value's first token, which both the null test
                // and the sub-parsers read from.
                jp.nextToken();
                final JsonToken fv = jp.getCurrentToken();
                try {
                    switch (fn) {
                        case "instructionSetId":
                            builder.instructionSetId = fv == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;

                        case "desiredDeviceMetrics":
                            // Fields are assigned in stream order, so if a key repeats, the later
                            // value overwrites the earlier one.
                            builder.desiredDeviceMetrics = fv == JsonToken.VALUE_NULL ? null : mBootstrapResponseDesiredDeviceMetricsListParser.parse(jp);
                            break;

                        case "troubleshooting":
                            builder.troubleshooting = fv == JsonToken.VALUE_NULL ? null : mBootstrapResponseTroubleshootingListParser.parse(jp);
                            break;

                        case "triggerConditions":
                            builder.triggerConditions = fv == JsonToken.VALUE_NULL ? null : mBootstrapResponseTriggerConditionsListParser.parse(jp);
                            break;

                        case "actionGroups":
                            builder.actionGroups = fv == JsonToken.VALUE_NULL ? null : mBootstrapResponseActionGroupsListParser.parse(jp);
                            break;

                        case "uxObservationsByLocale":
                            builder.uxObservationsByLocale = fv == JsonToken.VALUE_NULL ? null : mBootstrapResponseUxObservationsByLocaleListParser.parse(jp);
                            break;

                        case "triggers":
                            builder.triggers = fv == JsonToken.VALUE_NULL ? null : mBootstrapResponseTriggersListParser.parse(jp);
                            break;

                        // As in the tree parser, a null ttlSeconds throws, is caught and logged,
                        // and leaves ttlSeconds at 0.
                        case "ttlSeconds":
                            if (fv == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field ttlSeconds can't be null");
                            } else {
                                builder.ttlSeconds = SimpleParsers.parsePrimitiveLong(jp);
                            }
                            break;

                        default:
                            // skipChildren moves past a nested object or array of an unknown field
                            // so the loop resumes at the next field name. For a scalar value it
                            // leaves the parser where it is.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // The failure is logged with the field name, and parsing goes on with the next
                    // field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fn + " failed to parse when parsing " +
                            BootstrapResponse.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These required-field checks match the tree parser, so both kinds of input enforce
            // the same contract.
            JsonParsingUtils.checkNotNull(builder.instructionSetId, this, "instructionSetId");
            JsonParsingUtils.checkNotNull(builder.desiredDeviceMetrics, this, "desiredDeviceMetrics");
            JsonParsingUtils.checkNotNull(builder.triggerConditions, this, "triggerConditions");
            JsonParsingUtils.checkNotNull(builder.actionGroups, this, "actionGroups");
            JsonParsingUtils.checkNotNull(builder.triggers, this, "triggers");
            JsonParsingUtils.checkNotNull(builder.ttlSeconds, this, "ttlSeconds");

            return builder.build();
        }

        /**
         * Runs the stream parse inside a "BootstrapResponse:Parse" trace span. The finally block
         * ends the span whether parsing returns or throws.
         */
        @Override
        public BootstrapResponse parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object span = proxy.beginTrace("BootstrapResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(span);
            }
        }

        /**
         * Tree counterpart of the method above. Its span name, "BootstrapResponse:ParseTree",
         * keeps the two input paths distinguishable in traces.
         */
        @Override
        public BootstrapResponse parse(@Nonnull final JsonNode jn)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object span = proxy.beginTrace("BootstrapResponse:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(span);
            }
        }
    }
}
