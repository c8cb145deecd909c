/*
 * Pairs an optional title id with an optional nested Title and builds the pair from JSON given in
 * either of two forms. The Builder gathers raw values, and the constructor turns each null into an
 * absent Optional. The nested Parser handles the string itself and hands the "title" value to a
 * Title.Parser made from the same ObjectMapper. Both public parse methods trace the private worker
 * through the shared ServiceTypesProxy. Each field is parsed on its own, so a failure in one is
 * reported and leaves only that field absent.
 */
package com.amazon.atv.titledecoration;

import com.amazon.atv.title.Title;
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
import java.util.Iterator;

/**
 * Equality and hash use both fields. For example, {"titleId":"x"} and {"titleId":"x","title":null}
 * parse to equal objects, since both have title absent.
 */
public class DecorationResult {
    public final Optional<String> titleId;
    public final Optional<Title> title;

    public DecorationResult(final Builder builder) {
        // Each builder field is wrapped separately, so either one can be absent while the other is
        // present.
        this.titleId = Optional.fromNullable(builder.titleId);
        this.title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DecorationResult)) {
            return false;
        }
        final DecorationResult otherDecorationResult = (DecorationResult) other;
        return Objects.equal(this.titleId, otherDecorationResult.titleId)
                && Objects.equal(this.title, otherDecorationResult.title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(titleId, title);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("titleId", titleId).add("title", title).toString();
    }

    public static class Builder {

        /**
         * Both builder fields start as null, which stands for a key that is missing or explicitly
         * null.
         */
        public String titleId = null;

        public Title title = null;
    }

    public static class Parser extends JacksonJsonParserBase<DecorationResult> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // The nested parser is built from the same mapper, so titles are parsed with the same
            // configuration as this object.
            mTitleParser = new Title.Parser(mapper);
        }

        private DecorationResult parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Parsing starts only from START_OBJECT. The loop then walks field names until
            // isInsideObject rejects a token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            do {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // The value token has to be current, because both field parsers and skipChildren
                // start from it.
                parser.nextToken(); // move to the value token
                final JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "titleId": {
                            final Optional<String> fieldValue;
                            // A JSON null for titleId becomes absent at once and never reaches the
                            // string parser.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                fieldValue = Optional.absent();
                            }
                            else {
                                fieldValue = Optional.fromNullable(mTitleIdParser.parse(parser));
                            }
                            builder.titleId = fieldValue.orNull();
                            break;
                        }
                        case "title": {
                            final Optional<Title> fieldValue;
                            // A null title is handled the same way, so Title.Parser is only called
                            // with a real value.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                fieldValue = Optional.absent();
                            }
                            else {
                                // The parser is handed over while it sits on the title value. If
                                // Title.Parser throws JsonContractException, the catch below
                                // reports it and title stays unset.
                                fieldValue = Optional.fromNullable(mTitleParser.parse(parser));
                            }
                            builder.title = fieldValue.orNull();
                            break;
                        }
                        default:
                            // the field name is unknown, so let's skip it
                            parser.skipChildren();
                            break;
                    }
                }
                // report the bad field and keep parsing the remaining ones
                catch (JsonContractException e) {
                    // Only contract errors are caught. Stream I/O and syntax errors still go to
                    // the caller, and a field that failed keeps its previous builder value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DecorationResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } while (true);

            return new DecorationResult(builder);
        }

        /**
         * Built in the constructor because it needs the mapper. The string parser below is a
         * shared singleton.
         */
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mTitleIdParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        public DecorationResult parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, whether parsing returns or throws.
            final Object trace = proxy.beginTrace("DecorationResult:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public DecorationResult parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path has its own trace label, so the two kinds of parsing can be told
            // apart.
            final Object trace = proxy.beginTrace("DecorationResult:ParseTree");
            try {
                return parseInternal(root);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private DecorationResult parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // A non-object root is rejected before the builder is even created.
            JsonParsingUtils.throwIfNotObject(root, "DecorationResult");

            final Builder builder = new Builder();

            // Keys come from the object node, so each name appears once, and keys that are not
            // handled here are ignored.
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "titleId": {
                            final Optional<String> fieldValuee;
                            // isNull catches an explicit null. A missing key never shows up in
                            // this loop and stays absent through the Builder default.
                            if (fieldValue.isNull()) {
                                fieldValuee = Optional.absent();
                            }
                            else {
                                fieldValuee = Optional.fromNullable(mTitleIdParser.parse(fieldValue));
                            }
                            builder.titleId = fieldValuee.orNull();
                            break;
                        }
                        case "title": {
                            final Optional<Title> fieldValuee;
                            if (fieldValue.isNull()) {
                                fieldValuee = Optional.absent();
                            }
                            else {
                                // Title.Parser reads the title subtree from the tree. A contract
                                // failure there affects only title, because titleId is set
                                // independently.
                                fieldValuee = Optional.fromNullable(mTitleParser.parse(fieldValue));
                            }
                            builder.title = fieldValuee.orNull();
                            break;
                        }
                        default:
                            // ignore unknown fields
                            break;
                    }
                }
                // report the bad field and keep parsing the remaining ones
                catch (JsonContractException e) {
                    // Reports the key that failed and goes on with the remaining keys of the node.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing DecorationResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DecorationResult(builder);
        }
    }
}
