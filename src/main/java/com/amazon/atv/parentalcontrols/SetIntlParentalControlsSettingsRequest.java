/*
 * Carries a request to set international parental-control settings on top of the fields
 * InternationalCustomerRequest holds. These are optional defaults, an optional list of per-client
 * settings and an optional two-level string map of country-specific features. A Builder collects
 * raw values, which the constructor wraps in Optionals, turning null into absent. The nested
 * Parser builds a request from a streaming JsonParser or a JsonNode tree, handing each known key
 * to a nested parser composed in its constructor. It reports and skips any field whose value
 * breaks its contract and never rejects a request for missing fields, since none are required.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SetIntlParentalControlsSettingsRequest extends InternationalCustomerRequest {

    // Optional fields
    public final Optional<DefaultIntlParentalControlsSettings> defaultSettings;
    /**
     * Absent when the key was missing, null or failed to parse; when present, the list holds one
     * parsed element per entry of the JSON array.
     */
    public final Optional<ImmutableList<IntlClientParentalControlsSettings>> clientSettings;
    /**
     * Outer keys map to inner string-to-string maps; e.g. {"X": {"k": "v"}} becomes a one-entry
     * map whose value is the map from k to v.
     */
    public final Optional<ImmutableMap<String, ImmutableMap<String, String>>> countrySpecificFeatures;

    /**
     * Each builder field that is null, whether never set, set from a JSON null or left unset after
     * a parse failure, becomes Optional.absent(); no field is checked for presence.
     */
    public SetIntlParentalControlsSettingsRequest(final SetIntlParentalControlsSettingsRequest.Builder builder) {
        super(builder);
        this.defaultSettings = Optional.fromNullable(builder.defaultSettings);
        this.clientSettings = Optional.fromNullable(builder.clientSettings);
        this.countrySpecificFeatures = Optional.fromNullable(builder.countrySpecificFeatures);
    }

    /**
     * Mutable holder read by the constructor; it adds no checks, so any combination of set and
     * unset fields builds a request.
     */
    public static class Builder extends InternationalCustomerRequest.Builder  {
        public DefaultIntlParentalControlsSettings defaultSettings;
        public ImmutableList<IntlClientParentalControlsSettings> clientSettings;
        public ImmutableMap<String, ImmutableMap<String, String>> countrySpecificFeatures;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SetIntlParentalControlsSettingsRequest)) {
            return false;
        }
        final SetIntlParentalControlsSettingsRequest other = (SetIntlParentalControlsSettingsRequest) object;
        // The three Optionals compare by content, so matching present values, or both absent,
        // count as equal once super.equals agrees on the inherited fields.
        return super.equals(object)
                && Objects.equal(defaultSettings,    other.defaultSettings)
                && Objects.equal(clientSettings,     other.clientSettings)
                && Objects.equal(countrySpecificFeatures, other.countrySpecificFeatures);
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with the three fields that equals tests, keeping equal
        // requests at equal hashes.
        return Arrays.hashCode(new Object[] {super.hashCode(), defaultSettings, clientSettings, countrySpecificFeatures});
    }

    @Override
    public String toString() {
        // Shows only this class's three Optionals; inherited fields are left out of the string.
        return MoreObjects.toStringHelper(this)
                .add("defaultSettings", defaultSettings)
                .add("clientSettings", clientSettings)
                .add("countrySpecificFeatures", countrySpecificFeatures)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<SetIntlParentalControlsSettingsRequest> {

        private final DefaultIntlParentalControlsSettings.Parser defaultSettingsParser;
        private final ListParser<IntlClientParentalControlsSettings> clientSettingsListParser;
        private final MapParser<String, ImmutableMap<String, String>> countrySpecificFeaturesParser;

        /**
         * The nested parsers are built once here and reused by both parse paths; each one that
         * takes a mapper receives this one.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.defaultSettingsParser = new DefaultIntlParentalControlsSettings.Parser(mapper);
            // The list parser applies the element parser to each array entry in turn.
            this.clientSettingsListParser = ListParser.newParser(new IntlClientParentalControlsSettings.Parser(mapper));
            // Composed from the inside out: the inner MapParser turns an object of strings into a
            // string map, and the outer one uses it as the value parser for each outer key.
            this.countrySpecificFeaturesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE));
        }


        @Override
        public SetIntlParentalControlsSettingsRequest parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends on both a normal return and an exception.
            final Object trace = proxy.beginTrace("SetIntlParentalControlsSettingsRequest:Parse");
            try  {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }


        private SetIntlParentalControlsSettingsRequest parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires jp to be positioned on START_OBJECT already; a caller that has not advanced
            // the parser onto the object fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances onto the value, so the switch sees its first token and each nested
                    // parser starts at the value it must read.
                    jp.nextToken();
                    final JsonToken fieldValue = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "defaultSettings":
                                // An explicit JSON null leaves the field null without invoking the
                                // nested parser; a repeated key is parsed again and its last value
                                // is kept.
                                builder.defaultSettings = (fieldValue == JsonToken.VALUE_NULL) ? null : this.defaultSettingsParser.parse(jp);
                                break;
                            case "clientSettings":
                                builder.clientSettings = (fieldValue == JsonToken.VALUE_NULL) ? null : clientSettingsListParser.parse(jp);
                                break;
                            case "countrySpecificFeatures":
                                builder.countrySpecificFeatures = (fieldValue == JsonToken.VALUE_NULL) ? null : this.countrySpecificFeaturesParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are skipped whole: skipChildren consumes a nested
                                // object or array and does nothing on a scalar, so the next
                                // nextToken lands past this value.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException contractException) {
                        // Only the failing field is lost; its builder slot keeps its earlier
                        // value, null unless the key appeared before, and the loop moves on to the
                        // next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(contractException,
                                fieldName + " failed to parse when parsing SetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } // end try block
                } // end if block
            } // end while block
            // No required-field check comes before construction, so an empty object {} yields a
            // request with all three fields absent.
            return new SetIntlParentalControlsSettingsRequest(builder);
        }


        @Override
        public SetIntlParentalControlsSettingsRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SetIntlParentalControlsSettingsRequest:ParseTree");
            try  {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }


        private SetIntlParentalControlsSettingsRequest parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Non-object input is rejected before any field is read; unknown keys fall to the
            // default case and are ignored without skipping, as the tree is already in memory.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SetIntlParentalControlsSettingsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "defaultSettings":
                            builder.defaultSettings = (fieldValue.isNull()) ? null : this.defaultSettingsParser.parse(fieldValue);
                            break;
                        case "clientSettings":
                            // Both paths share these parser instances, calling their JsonNode
                            // overloads here.
                            builder.clientSettings = (fieldValue.isNull()) ? null : clientSettingsListParser.parse(fieldValue);
                            break;
                        case "countrySpecificFeatures":
                            builder.countrySpecificFeatures = (fieldValue.isNull()) ? null : this.countrySpecificFeaturesParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException contractException) {
                    // Same recovery as the streaming path: the failure is reported with the field
                    // name, and the remaining keys are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(contractException,
                            fieldName + " failed to parse when parsing SetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        // As in the streaming path, whatever fields survived parsing are wrapped as given; nothing
        // here requires any of them.
        return new SetIntlParentalControlsSettingsRequest(builder);}
    }}
