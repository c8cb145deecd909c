/*
 * Turns a JSON object describing one parent program into an immutable ParentDetails whose three
 * fields are Guava Optionals. The nested Parser accepts either a streaming JsonParser or an
 * already built JsonNode tree. Both paths fill a mutable Builder field by field and then pass it
 * to the private constructor, which wraps each null as Optional.absent(). A JSON null, a missing
 * key and a value whose sub-parser throws JsonContractException all end up absent, because
 * per-field contract failures are reported through ServiceTypesProxy and parsing continues. Keys
 * other than title, parentType and childNumber are ignored.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contains details of a single parent program.
 */
public class ParentDetails {

    /**
     * Contains the localized title of the parent program.
     */
    public final Optional<LocalizedString> title;
    /**
     * Contains the parent type.
     */
    public final Optional<LinearProgramType> parentType;
    /**
     * Contains the child number within the parent.
     */
    public final Optional<Integer> childNumber;

    /**
     * The title is handed to a LocalizedString.Parser built on the same ObjectMapper, parentType
     * to an EnumParser over LinearProgramType, and childNumber to the shared IntegerParser
     * instance.
     */
    public static class Parser extends JacksonJsonParserBase<ParentDetails> {

        /**
         * The field initializers below run after super(...) returns and before this body. The
         * final mLocalizedStringParser has to be assigned here because it needs the mapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
                mLocalizedStringParser = new LocalizedString.Parser(objectMapper);
        }

        private final SimpleParsers.IntegerParser mBoxedIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        private final EnumParser<LinearProgramType> mLinearProgramTypeParser = new EnumParser<>(LinearProgramType.class);

        private final LocalizedString.Parser mLocalizedStringParser;

        /**
         * Tree path. throwIfNotObject runs before the per-field try, so a non-object node fails
         * the whole parse instead of being logged and skipped.
         */
        private ParentDetails parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ParentDetails");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                // Each field gets its own try, so one bad value loses only that field. Its builder
                // slot stays null and later becomes Optional.absent().
                try {
                    switch (fieldName) {
                    case "title":
                        // An explicit JSON null skips the sub-parser and gives the same result as
                        // a missing key.
                        builder.title = fieldValueNode.isNull() ? null : mLocalizedStringParser.parse(fieldValueNode);
                        break;
                    case "parentType":
                        builder.parentType = fieldValueNode.isNull() ? null : mLinearProgramTypeParser.parse(fieldValueNode);
                        break;
                    case "childNumber":
                        builder.childNumber = fieldValueNode.isNull() ? null : (Integer) mBoxedIntegerParser.parse(fieldValueNode);
                         break;
                    // Unknown keys are ignored. In tree form nothing has to be consumed to move
                    // past them.
                    default:
                    }
                } catch (JsonContractException ex) {
                    // Reports the failure together with the key name and returns to the loop, so
                    // the remaining keys are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "ParentDetails" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ParentDetails(builder);
        }


        /**
         * Streaming entry point. The trace token is closed in finally, so the trace ends even when
         * parsing throws.
         */
        @Override
        public ParentDetails parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ParentDetails:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Tree entry point, traced under its own "ParseTree" label.
         */
        @Override
        public ParentDetails parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ParentDetails:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Streaming path. The caller must leave the parser on the object's START_OBJECT, and
         * checkEqual enforces this before any token is consumed. The loop then reads tokens until
         * isInsideObject reports that the object has ended.
         */
        private ParentDetails parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                final JsonToken token = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a field name starts a key/value pair. Any other token inside the object is
                // passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value, so the null check and the sub-parsers see the value token
                // rather than the field name.
                jsonParser.nextToken();
                final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "title":
                        // A repeated key overwrites the earlier value. If the later value throws,
                        // the assignment never happens and the earlier value is kept.
                        builder.title = fieldValueToken == JsonToken.VALUE_NULL ? null : mLocalizedStringParser.parse(jsonParser);
                        break;
                    case "parentType":
                        builder.parentType = fieldValueToken == JsonToken.VALUE_NULL ? null : mLinearProgramTypeParser.parse(jsonParser);
                        break;
                    case "childNumber":
                        builder.childNumber = fieldValueToken == JsonToken.VALUE_NULL ? null : (Integer) mBoxedIntegerParser.parse(jsonParser);
                        break;
                    default:
                        // For an unknown key, skipChildren consumes a nested object or array up to
                        // its matching end, so the next nextToken lands on the following field.
                        // For a scalar value it does nothing.
                        jsonParser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "ParentDetails" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ParentDetails(builder);
        }
    }

    /**
     * Mutable holder filled by the parser. Every field starts null, and any left null becomes
     * Optional.absent() in the constructor.
     */
    public static class Builder {

        public LocalizedString title;
        
        public LinearProgramType parentType;
        
        public Integer childNumber;
        
    }

    /**
     * Reassigning builder fields afterwards does not change the built instance, since each value
     * is captured in its own Optional here.
     */
    private ParentDetails(@Nonnull final Builder builder) {
        this.title = Optional.fromNullable(builder.title);
        this.parentType = Optional.fromNullable(builder.parentType);
        this.childNumber = Optional.fromNullable(builder.childNumber);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ParentDetails)) {
            return false;
        }
        final ParentDetails o = (ParentDetails)obj;
        // Compares the Optionals field by field, so two instances with every field absent are
        // equal.
        return Objects.equal(title, o.title) && Objects.equal(parentType, o.parentType) && Objects.equal(childNumber, o.childNumber);
    }

    @Override
    public int hashCode() {
        // Combines the three Optional hash codes in field order, which keeps it consistent with
        // equals.
        return Arrays.hashCode(new Object[]
                {
                    title, parentType, childNumber
                });
    }

    @Override
    public String toString() {
        // Prints the Optionals themselves, for example ParentDetails{title=Optional.absent(),
        // parentType=Optional.absent(), childNumber=Optional.of(2)}.
        final ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("title", this.title);
        helper.add("parentType", this.parentType);
        helper.add("childNumber", this.childNumber);
        return helper.toString();
    }

}
