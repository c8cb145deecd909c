/*
 * Represents a clip link as an immutable record of two long values, duration and timecode, plus
 * three optional strings, and reads it from JSON. Parsing has two paths, one streaming over
 * JsonParser tokens and one walking a JsonNode tree, and each is wrapped in a trace opened and
 * closed through the ServiceTypesProxy singleton. Both paths fill a mutable Builder, report and
 * skip fields whose values break the contract, and hand the Builder to the constructor, which
 * wraps the strings in Optional.
 */
package com.amazon.avod.xray;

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

public class ClipLink {
    public final long duration;

    public final long timecode;

    /**
     * Absent when the JSON left id out or gave it as null; title and nextUpImageUrl below follow
     * the same rule.
     */
    public final Optional<String> id;

    public final Optional<String> title;

    public final Optional<String> nextUpImageUrl;

    public ClipLink(final Builder builder) {
        duration = builder.duration;
        timecode = builder.timecode;
        // fromNullable turns a missing or null string into an absent Optional, so callers never
        // see a null in these fields.
        id = Optional.fromNullable(builder.id);
        title = Optional.fromNullable(builder.title);
        nextUpImageUrl = Optional.fromNullable(builder.nextUpImageUrl);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ClipLink)) {
            return false;
        }
        final ClipLink rhs = (ClipLink)other;
        // The longs are boxed for Objects.equal and compared by value; two Optional fields are
        // equal when both are absent or both hold equal strings.
        return Objects.equal(duration, rhs.duration)
            && Objects.equal(timecode, rhs.timecode)
            && Objects.equal(id, rhs.id)
            && Objects.equal(title, rhs.title)
            && Objects.equal(nextUpImageUrl, rhs.nextUpImageUrl);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares, so equal clip links share a hash
        // code.
        return Arrays.hashCode(new Object[] { duration, timecode, id, title, nextUpImageUrl });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        sb.add("duration", duration);
        sb.add("timecode", timecode);
        sb.add("id", id);
        sb.add("title", title);
        sb.add("nextUpImageUrl", nextUpImageUrl);
        return sb.toString();
    }

    /**
     * Filled by the parsers; duration and timecode start at 0, so a missing or rejected value ends
     * up as 0 in the built ClipLink rather than raising an error.
     */
    public static class Builder {
        public long duration;
        public long timecode;
        public String id;
        public String title;
        public String nextUpImageUrl;
    }

    public static class Parser extends JacksonJsonParserBase<ClipLink> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper om) {
            super(om);
        }

        @Override
        public ClipLink parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy maodProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name tells streaming parses (Parse) apart from the tree parses (ParseTree)
            // below.
            final Object traceToken = maodProxy.beginTrace("ClipLink:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                // Ends the trace even when parseInternal throws, so every begun trace is closed.
                maodProxy.endTrace(traceToken);
            }
        }

        @Override
        public ClipLink parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final ServiceTypesProxy maodProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = maodProxy.beginTrace("ClipLink:ParseTree");
            try {
                return this.parseInternal(jsonTree);
            }
            finally {
                maodProxy.endTrace(traceToken);
            }
        }

        private ClipLink parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the parser to be positioned on the object's opening brace before any field
            // is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Runs until the token that closes this object; an iteration that meets a field name
            // handles that name and its value.
            for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so the null checks and parsers below
                // read the value token.
                jp.nextToken();
                currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "duration": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // A null can't be stored in a primitive long; the exception is
                                // caught below, and duration keeps its 0.
                                throw new JsonContractException("primitive field duration can't be null");
                            }
                            builder.duration = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        case "timecode": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field timecode can't be null");
                            }
                            builder.timecode = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        case "id": {
                            // An explicit null and a missing field end the same way: the builder
                            // keeps null, and the instance gets an absent Optional.
                            builder.id = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        }
                        case "title": {
                            builder.title = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        }
                        case "nextUpImageUrl": {
                            builder.nextUpImageUrl = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        }
                        default: {
                            // Skips an unknown field's nested object or array in one step, so the
                            // loop isn't thrown off by the field names inside it.
                            jp.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException e) {
                    // Reporting and continuing means one malformed field, such as a null timecode,
                    // costs only that field and not the whole clip link.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ClipLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return new ClipLink(builder);
        }

        private ClipLink parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects anything but a JSON object before fields are read, the counterpart of the
            // START_OBJECT check on the streaming path.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ClipLink");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Only names the node holds are iterated, so get returns a node here; a JSON null
                // arrives as a node whose isNull is true.
                final JsonNode childNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "duration": {
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field duration can't be null");
                            }
                            builder.duration = SimpleParsers.parsePrimitiveLong(childNode);
                            break;
                        }
                        case "timecode": {
                            // Same rule as on the streaming path: a null timecode is reported and
                            // the builder keeps 0.
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field timecode can't be null");
                            }
                            builder.timecode = SimpleParsers.parsePrimitiveLong(childNode);
                            break;
                        }
                        case "id": {
                            // As on the streaming path, a null or missing id becomes an absent
                            // Optional in the constructor.
                            builder.id = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;
                        }
                        case "title": {
                            builder.title = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;
                        }
                        case "nextUpImageUrl": {
                            builder.nextUpImageUrl = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;
                        }
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ClipLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return new ClipLink(builder);
        }
    }
}
