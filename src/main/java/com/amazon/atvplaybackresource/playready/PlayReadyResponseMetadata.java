/*
 * Parses the metadata section of a PlayReady response, which holds one optional list of
 * per-license metadata, from either a Jackson tree node or a streaming parser. Both routes fill a
 * Builder and pass it to the private constructor. The list comes from a ListParser that wraps a
 * PlayReadyLicenseMetadata.Parser, so each element goes through that class's own field-by-field
 * parsing. A contract failure on the licenses field is reported and leaves the field absent rather
 * than failing the whole object, and each public parse call runs inside a begin/end trace.
 */
package com.amazon.atvplaybackresource.playready;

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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** A model representation of the metadata section in the PlayReady Response */
public class PlayReadyResponseMetadata {
    /**
     * Absent when licenses was missing, was JSON null or failed to parse as a whole list.
     */
    public final Optional<ImmutableList<PlayReadyLicenseMetadata>> licenses;

    private PlayReadyResponseMetadata(final Builder builder) {
        // fromNullable turns an unset Builder slot into Optional.absent().
        licenses = Optional.fromNullable(builder.licenses);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof PlayReadyResponseMetadata)) {
            return false;
        }

        PlayReadyResponseMetadata thatPlayReadyResponseMetadata = (PlayReadyResponseMetadata) object;
        // Compares the Optional wrappers, so two instances with no licenses are equal; hashCode
        // hashes this same single field.
        return Objects.equal(this.licenses, thatPlayReadyResponseMetadata.licenses);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {licenses,});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("licenses", licenses).toString();
    }

    /** Mutable holder for the parsed fields. */
    public static class Builder {
        public ImmutableList<PlayReadyLicenseMetadata> licenses;
    }

    /** Parser for PlayReadyResponseMetadata model. */
    public static class Parser extends JacksonJsonParserBase<PlayReadyResponseMetadata> {

        private final ListParser<PlayReadyLicenseMetadata> mPlayReadyLicenseMetadataListParser;

        public Parser(final ObjectMapper jackson) {
            super(jackson);
            // The element parser is built once here and shared by every list this Parser reads.
            mPlayReadyLicenseMetadataListParser = ListParser.newParser(new PlayReadyLicenseMetadata.Parser(jackson));
        }

        private PlayReadyResponseMetadata parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Checks the node's shape before any field is read, passing the model name for the
            // error text.
            JsonParsingUtils.throwIfNotObject(node, "PlayReadyResponseMetadata");

            final Builder builder = new Builder();

            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    // Only the licenses key is used and all other keys are ignored. A JSON null
                    // value sets the slot to null without calling the list parser.
                    switch (fieldName) {
                        case "licenses":
                            builder.licenses = fieldValue.isNull() ? null : mPlayReadyLicenseMetadataListParser
                                    .parse(fieldValue);
                            break;

                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // A JsonContractException thrown by the list parser lands here, so the whole
                    // licenses field stays unset while the loop goes on to the remaining keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                            + " failed to parse when parsing PlayReadyResponseMetadata" + " so we may drop this"
                            + " from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlayReadyResponseMetadata(builder);
        }

        @Override
        public PlayReadyResponseMetadata parse(final JsonParser jsonParser) throws IOException,
                JsonParseException, JsonContractException {
            // endTrace runs in finally, so the ':Parse' trace is closed even if parsing throws;
            // the tree route uses ':ParseTree' instead.
            final Object metricsToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlayReadyResponseMetadata.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsToken);
            }
        }

        @Override
        public PlayReadyResponseMetadata parse(final JsonNode node) throws IOException,
                JsonContractException {
            final Object metricsToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    PlayReadyResponseMetadata.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsToken);
            }
        }

        private PlayReadyResponseMetadata parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the stream must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken =
                    jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value, so the list parser starts on that token; it must
                    // consume the whole value for the loop to resume at the next field.
                    final JsonToken valueToken = jsonParser.nextToken();
                    try {
                        switch (fieldName) {
                            case "licenses":
                                builder.licenses = valueToken == JsonToken.VALUE_NULL ? null
                                        : mPlayReadyLicenseMetadataListParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown fields are skipped as whole subtrees, so a nested object
                                // under an unrecognised key does not throw the loop off.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                                + " failed to parse when parsing PlayReadyResponseMetadata"
                                + " so we may drop this from the response (if field was required). Will try to"
                                + " continue parsing.");
                    }
                }
            }

            // If licenses never appeared, its slot stays null and the result reports it as absent.
            return new PlayReadyResponseMetadata(builder);
        }
    }
}
