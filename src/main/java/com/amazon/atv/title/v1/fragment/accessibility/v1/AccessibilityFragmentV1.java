/*
 * Models the accessibility fragment of a title, adding an optional title string to the version and
 * validUntil values kept by the inherited AccessibilityFragment, and parses it from JSON through
 * the nested Parser. Both parse entry points wrap their work in a trace, copy recognised keys into
 * a mutable Builder, report and skip a field whose value fails to parse, and check version only
 * after the whole object is read. The constructor then turns the Builder into Optionals, so a
 * missing key and an explicit JSON null both end up absent.
 */
package com.amazon.atv.title.v1.fragment.accessibility.v1;

import com.amazon.atv.title.v1.AccessibilityFragment;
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
 *
 * This class represents the different accessibility features supported by a title for an user
 *
 */
public class AccessibilityFragmentV1 extends AccessibilityFragment
{
    public static class Builder extends AccessibilityFragment.Builder
    {
        public String title;

        public Builder() {
        }
    }

    /**
     * Absent both when the key is missing and when its value is JSON null; the two cases cannot be
     * told apart afterwards.
     */
    public final Optional<String> title;

    public AccessibilityFragmentV1(Builder builder) {
        super(builder);

        this.title = Optional.fromNullable(builder.title);
    }

    /**
     * Accepts any AccessibilityFragmentV1, subclasses included, whose inherited state passes the
     * superclass equals and whose title Optionals match, so two fragments without a title compare
     * equal on that field.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }

        if (!(obj instanceof AccessibilityFragmentV1)) {
          return false;
        }

        final AccessibilityFragmentV1 ptr = (AccessibilityFragmentV1) obj;

        return (super.equals(obj) &&
                Objects.equal(this.title, ptr.title));
    }

    /**
     * Folds the superclass hash in with title, keeping hashCode in step with equals as long as the
     * superclass keeps its own pair consistent.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { super.hashCode(), this.title });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("title", this.title);

        return helper.toString();
    }

public static class Parser extends JacksonJsonParserBase<AccessibilityFragmentV1> {
    private final SimpleParsers.StringParser mStringParser;

    private final SimpleParsers.StringParser mFragmentVersionParser;

    private final SimpleParsers.StringParser mValidUntilTimestampParser;

    /**
     * All three string parser fields end up as the one StringParser.INSTANCE; the aliases must be
     * assigned in this order because each copies the field set just before it.
     */
    public Parser(final ObjectMapper objectMapper) {
        super(objectMapper);

        mStringParser = SimpleParsers.StringParser.INSTANCE;
        mFragmentVersionParser = mStringParser;
        mValidUntilTimestampParser = mFragmentVersionParser;
    }

    /**
     * Tree path: a JsonNode object keeps one value per key, so each key is visited once; unknown
     * keys are ignored and a JSON null stores null without calling the parser.
     */
    private AccessibilityFragmentV1 parseInternal(final JsonNode tree) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(tree, "AccessibilityFragmentV1");
        final Builder builder = new Builder();
        final Iterator<String> iterator = tree.fieldNames();
        while (iterator.hasNext()) {
            final String fieldName = iterator.next();
            final JsonNode fieldContent = tree.get(fieldName);
            try {
                switch (fieldName) {
                    case "title":
                        builder.title = (fieldContent.isNull()) ? null : mStringParser.parse(fieldContent);
                        break;
                    case "version":
                        builder.version = (fieldContent.isNull()) ? null : mFragmentVersionParser.parse(fieldContent);
                        break;
                    case "validUntil":
                        builder.validUntil = (fieldContent.isNull()) ? null : mValidUntilTimestampParser.parse(fieldContent);
                        break;
                    default:
                        break;
                }
            } catch (final JsonContractException ex) {
                // Only JsonContractException is caught, and per field, so
                // {"title":5,"version":"1"} still yields a fragment with title absent if the
                // string parser rejects 5; an IOException still aborts the whole parse.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        // Runs after the loop, so version may appear anywhere in the object; a version that was
        // missing, null or failed to parse reaches this check as null.
        JsonParsingUtils.checkNotNull(builder.version, this, "version");
        return new AccessibilityFragmentV1(builder);
    }

    @Override
    public AccessibilityFragmentV1 parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        Object s = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AccessibilityFragmentV1:Parse");
        try {
            return parseInternal(jsonParser);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(s);
        }
    }

    /**
     * Streaming path: the parser must already sit on START_OBJECT, and fieldToken is the value's
     * first token, used both for the null test and as the position the value parser starts from.
     */
    private AccessibilityFragmentV1 parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final Builder builder = new Builder();
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
        // A repeated key assigns its builder field again, so the last value that parses wins, e.g.
        // title "a" then title "b" gives b.
        for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
            if (jsonToken == JsonToken.FIELD_NAME) {
                final String fieldName = jsonParser.getCurrentName();
                final JsonToken fieldToken = jsonParser.nextToken();
                try {
                    switch (fieldName) {
                        case "title":
                            builder.title = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                            break;
                        case "version":
                            builder.version = (fieldToken == JsonToken.VALUE_NULL) ? null : mFragmentVersionParser.parse(jsonParser);
                            break;
                        case "validUntil":
                            builder.validUntil = (fieldToken == JsonToken.VALUE_NULL) ? null : mValidUntilTimestampParser.parse(jsonParser);
                            break;
                        default:
                            // skipChildren jumps past a nested object or array and does nothing on
                            // a scalar, so an unknown field never leaves the loop in the middle of
                            // a value.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
        JsonParsingUtils.checkNotNull(builder.version, this, "version");
        return new AccessibilityFragmentV1(builder);
    }

    @Override
    public AccessibilityFragmentV1 parse(final JsonNode tree) throws IOException, JsonContractException {
        Object s = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AccessibilityFragmentV1:ParseTree");
        try {
            return parseInternal(tree);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(s);
        }
    }
}

}
