/*
 * Turns a JSON object into a GetWidgetsResponse whose required payload is "widgets", parsing
 * either streamed Jackson tokens or a JsonNode tree. Each public parse call wraps its private
 * parseInternal in a ServiceTypesProxy trace. Each parseInternal fills a Builder, also taking the
 * optional "debugAttributes" map kept by BaseResponse, and then checks that widgets is present
 * before construction. Per-field JsonContractException failures are logged, and parsing continues
 * with the remaining fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response whose own state is the widgets value; debug attributes and any other shared fields come
 * from BaseResponse.
 */
public class GetWidgetsResponse extends BaseResponse {

    @Nonnull
    public final Widgets widgets;

    /**
     * Throws NullPointerException naming "widgets" if the builder was never given one, so a built
     * instance always has non-null widgets.
     */
    private GetWidgetsResponse(@Nonnull final Builder builder) {
        super(builder);
        widgets = Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
    }

    /**
     * Equality requires both the BaseResponse part and widgets to match, and subclasses also pass
     * the instanceof test.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetWidgetsResponse)) {
            return false;
        }
        final GetWidgetsResponse that = (GetWidgetsResponse) obj;
        return super.equals(obj)
                && Objects.equal(this.widgets, that.widgets);
    }

    /**
     * Combines the base hash with widgets, so any two equal responses hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(), widgets});
    }

    /**
     * The string shows widgets only, not the inherited base fields.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("widgets", widgets);
        return toStringHelper.toString();
    }

    /**
     * Holds one sub-parser per handled field, created once in the constructor and shared by both
     * parse paths.
     */
    public static class Parser extends JacksonJsonParserBase<GetWidgetsResponse> {

        private final Widgets.Parser mWidgetsParser;

        /**
         * Parses an object keyed by DebugType names, each mapping to a list of DebugAttribute
         * values.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mWidgetsParser = new Widgets.Parser(mapper);
            this.mDebugAttributesParser = MapParser.newParser(
                    new EnumParser<DebugType>(DebugType.class),
                    ListParser.newParser(new DebugAttribute.Parser(mapper)));
        }

        /**
         * Rejects any non-object node up front, then handles fields in tree order.
         */
        @Nonnull
        private GetWidgetsResponse parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, GetWidgetsResponse.class.getSimpleName());
            final GetWidgetsResponse.Builder builder = new GetWidgetsResponse.Builder();
            // Keys other than "widgets" and "debugAttributes" match no case and are ignored, which
            // leaves unknown server fields harmless.
            for (final String fieldName : Lists.newArrayList(tree.fieldNames())) {
                final JsonNode fieldNode = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "widgets":
                            // An explicit JSON null stores null here, which the check after the
                            // loop then treats like a missing field.
                            builder.widgets = (!fieldNode.isNull()) ? mWidgetsParser.parse(fieldNode) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (!fieldNode.isNull()) ? this.mDebugAttributesParser.parse(fieldNode) : null;;
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetWidgetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Checked once after all keys are processed. With duplicate keys, the last "widgets"
            // value is the one checked.
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            return new GetWidgetsResponse(builder);
        }

        /**
         * The trace closes in finally whether parseInternal returns or throws.
         */
        @Nonnull
        @Override
        public GetWidgetsResponse parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetWidgetsResponse:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public GetWidgetsResponse parse(@Nullable final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetWidgetsResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * The caller must leave the parser on START_OBJECT, and checkEqual verifies this before
         * reading any field.
         */
        private GetWidgetsResponse parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonToken currentToken = p.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, p);
            while (JsonValidator.isInsideObject(currentToken = p.nextToken())) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // The sub-parsers expect the parser to sit on the value token, not on the
                    // field name.
                    p.nextToken();  // move nextToken to the field value token
                    final JsonToken fieldToken = p.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "widgets":
                                builder.widgets = (fieldToken != JsonToken.VALUE_NULL) ? mWidgetsParser.parse(p) : null;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (fieldToken != JsonToken.VALUE_NULL) ? this.mDebugAttributesParser.parse(p) : null;;
                                break;
                            // skipChildren consumes the full value of an unrecognized field, so
                            // the next loop step lands on the following field name or the end of
                            // the object.
                            default:
                                p.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName + " failed to parse when parsing GetWidgetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            return new GetWidgetsResponse(builder);
        }
    }

    /**
     * Collects parsed values before construction. widgets stays nullable here and becomes required
     * only in the response constructor.
     */
    public static class Builder extends BaseResponse.Builder {

        @Nullable
        public Widgets widgets;
    }
}
