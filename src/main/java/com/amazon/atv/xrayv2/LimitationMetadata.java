/*
 * Holds an optional title, status and message, and reads them from JSON through the nested Parser.
 * The Parser can stream over a JsonParser or walk a JsonNode tree. Both paths fill a mutable
 * Builder one field at a time, then pass it to the private constructor, which turns each null into
 * an absent Optional. Each public parse is wrapped in a trace begun and ended through
 * ServiceTypesProxy. A field that breaks its contract is logged and left unset, and the rest of
 * the object is still built.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents limitation metadata.
 */
public class LimitationMetadata {
/**
 * Absent when the JSON lacked limitationTitle, gave it as null, or failed to parse it; the field
 * itself is never null.
 */
@Nonnull public final Optional<String> limitationTitle;
@Nonnull public final Optional<LimitationStatus> limitationStatus;
@Nonnull public final Optional<String> limitationMessage;

/**
 * Only code in this class can reach this constructor; the shown callers are the two parseInternal
 * methods.
 */
private LimitationMetadata(Builder builder) {
    limitationTitle = Optional.fromNullable(builder.limitationTitle);
    limitationStatus = Optional.fromNullable(builder.limitationStatus);
    limitationMessage = Optional.fromNullable(builder.limitationMessage);
}

@Override
public boolean equals(final Object obj) {
    if (obj == this) {
        return true;
    }
    if (!(obj instanceof LimitationMetadata)) {
        return false;
    }
    LimitationMetadata that = (LimitationMetadata) obj;
    // Compares the Optionals, so two absent values are equal, and a present value equals only an
    // equal present value.
    return Objects.equal(this.limitationTitle, that.limitationTitle)
            && Objects.equal(this.limitationStatus, that.limitationStatus)
            && Objects.equal(this.limitationMessage, that.limitationMessage);
}

@Override
public int hashCode() {
    // Hashes the same three Optionals that equals compares, so equal objects get equal hash codes.
    return Arrays.hashCode(new Object[] {
        limitationTitle,
        limitationStatus,
        limitationMessage
    });
}

@Override
public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("limitationTitle", limitationTitle);
    helper.add("limitationStatus", limitationStatus);
    helper.add("limitationMessage", limitationMessage);
    return helper.toString();
}

/**
 * Mutable holder filled while parsing; any field still null becomes absent in the built object.
 */
public static class Builder {
    @Nullable public String limitationTitle;
    @Nullable public LimitationStatus limitationStatus;
    @Nullable public String limitationMessage;
}

public static class Parser extends JacksonJsonParserBase<LimitationMetadata> {

    private final EnumParser<LimitationStatus> mLimitationStatusParser
            = new EnumParser<>(LimitationStatus.class);
    private final SimpleParsers.StringParser mStringParser
            = SimpleParsers.StringParser.INSTANCE;
    
    public Parser(final ObjectMapper objectMapper) {
        super(objectMapper);
    }

    /**
     * Expects the parser to be on this object's START_OBJECT and reads up to the matching end.
     * After each field name, nextToken moves onto the value, which the matching sub-parser reads;
     * an explicit JSON null stores null without calling a sub-parser. For example,
     * {"limitationTitle":"Limit","limitationMessage":null} yields a title of Optional.of("Limit")
     * with status and message absent.
     */
    private LimitationMetadata parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
        Builder builder = new Builder();
        JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
        for (JsonToken currentToken; JsonValidator.isInsideObject(currentToken = p.nextToken());){
            // Only field names start a field; any other token is passed over.
            if (currentToken != JsonToken.FIELD_NAME) {
                continue;
            }
            String fieldName = p.getCurrentName();
            p.nextToken();
            currentToken = p.getCurrentToken();
            try { 
                // A repeated field name overwrites the earlier value, because each case assigns
                // the builder field directly.
                switch (fieldName) {
                    case "limitationTitle":
                    builder.limitationTitle = currentToken != JsonToken.VALUE_NULL? mStringParser.parse(p) : null;
                        break;
                    case "limitationStatus":
                    builder.limitationStatus = currentToken != JsonToken.VALUE_NULL? mLimitationStatusParser.parse(p) : null;
                        break;
                    case "limitationMessage":
                    builder.limitationMessage = currentToken != JsonToken.VALUE_NULL? mStringParser.parse(p) : null;
                        break;
                    default:
                        // Unknown fields are skipped whole, so a nested object or array under an
                        // unknown name is not read as fields of this object.
                        p.skipChildren();
                }
            } catch (JsonContractException e) {
                // A contract failure on one field is reported, that field keeps its previous
                // value, and parsing moves on; IOException and JsonParseException are not caught
                // here.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LimitationMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        return new LimitationMetadata(builder);
    }

    @Override
    public LimitationMetadata parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
        // The trace is ended in finally, so it closes whether parsing returns or throws.
        final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LimitationMetadata:Parse");
        try { 
            return parseInternal(p);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
        }
    }
    /**
     * Tree version of the streaming parse: the node must be an object, and its fields follow the
     * same null and error rules.
     */
    private LimitationMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "LimitationMetadata");
        Builder builder = new Builder();
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String fieldName = it.next();
            JsonNode value = node.get(fieldName);
            try { 
                switch (fieldName) {
                    case "limitationTitle":
                        builder.limitationTitle = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "limitationStatus":
                        builder.limitationStatus = value.isNull() ? null : mLimitationStatusParser.parse(value);
                        break;
                    case "limitationMessage":
                        builder.limitationMessage = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    // Unknown fields are ignored; nothing needs skipping because the tree already
                    // holds them.
                    default:
                        // additional property
                }
            } catch (JsonContractException e) {
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LimitationMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        return new LimitationMetadata(builder);
    }

    @Override
    public LimitationMetadata parse(final JsonNode node) throws IOException, JsonContractException {
        final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LimitationMetadata:ParseTree");
        try { 
            return parseInternal(node);
        } finally {
            ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
        }
    }

}

}
