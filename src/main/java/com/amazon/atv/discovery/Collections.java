/*
 * Holds a list of Collection entries plus an optional PaginationAction, read from JSON either by
 * streaming through a JsonParser or from a JsonNode tree. Both parser paths match field names,
 * parse collectionList as a list of Collection and paginationLink as a PaginationAction, and store
 * them on a Builder that the constructor reads. collectionList is required: the parser checks it
 * after reading the whole object, and the constructor rejects null again. A field that fails with
 * JsonContractException is reported through ServiceTypesProxy, and parsing continues with the next
 * field.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class Collections {
    /**
     * Never null once constructed; an empty list passes every check, since only null is rejected.
     */
    public final ImmutableList<Collection> collectionList;
    public final Optional<PaginationAction> paginationLink;

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when the
     * builder's list is null, which also guards Builder use outside the Parser. A null
     * paginationLink becomes an absent Optional.
     */
    public Collections(Builder builder) {
        this.collectionList = builder.collectionList;
        Preconditions.checkNotNull(this.collectionList, "Unexpected null field: collectionList");
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
    }

    /**
     * Equal only when both the list and the pagination Optional match; the instanceof check
     * rejects any other type before the fields are compared.
     */
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Collections)) {
            return false;
        }
        Collections other = (Collections) obj;
        if (!Objects.equal(this.collectionList, other.collectionList)
                || !Objects.equal(this.paginationLink, other.paginationLink)) {
            equal = false;
        } else {
            equal = true;
        }
        return equal;
    }

    /**
     * Hashes exactly the two fields equals compares, keeping hashCode consistent with equals.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.collectionList, this.paginationLink});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("collectionList", this.collectionList);
        helper.add("paginationLink", this.paginationLink);
        return helper.toString();
    }
    /**
     * Plain mutable holder that the Parser fills and the constructor reads; nothing here stops
     * collectionList from being left null.
     */
    public static class Builder {
        public ImmutableList<Collection> collectionList;
        public PaginationAction paginationLink;
    }

    public static class Parser extends JacksonJsonParserBase<Collections> {
        /**
         * Parses a JSON array whose elements each go through Collection.Parser.
         */
        private final ListParser<Collection> mCollectionListParser;
        private final PaginationAction.Parser mPaginationActionParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mPaginationActionParser = new PaginationAction.Parser(mapper);
            this.mCollectionListParser = ListParser.newParser(new Collection.Parser(mapper));
        }

        /**
         * Same contract as the streaming parser in CollectionV2: it starts on START_OBJECT, reads
         * until isInsideObject rejects a token and leaves the parser on that token.
         */
        private Collections parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken currentToken = parser.nextToken();
                if (JsonValidator.isInsideObject(currentToken)) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        String currentName = parser.getCurrentName();
                        parser.nextToken();
                        currentToken = parser.getCurrentToken();
                        try {
                            char c = 65535;
                            // The switch is on the name's hashCode, and each case then checks
                            // equals, so a different name with the same hash leaves c at 65535 and
                            // falls to default.
                            switch (currentName.hashCode()) {
                                case 142868148:
                                    if (currentName.equals("paginationLink")) {
                                        c = 1;
                                        break;
                                    }
                                    break;
                                case 310727772:
                                    if (currentName.equals("collectionList")) {
                                        c = 0;
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Reset for each field, so "collectionList": null stores null and the
                            // required check after the loop then catches it.
                            ImmutableList<Collection> list = null;
                            PaginationAction action = null;
                            switch (c) {
                                case 0:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        list = this.mCollectionListParser.parse(parser);
                                    }
                                    builder.collectionList = list;
                                    break;
                                case 1:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        action = this.mPaginationActionParser.parse(parser);
                                    }
                                    builder.paginationLink = action;
                                    break;
                                default:
                                    // Skips an unknown field's whole value, nested object or array
                                    // included, so the loop resumes on the next field name.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException ex) {
                            // A failure here leaves the builder value as it was, so a
                            // collectionList that failed to parse is still caught by the check
                            // after the loop.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing Collections so we may drop this from the response (if field was required). Will try to continue parsing."));
                        }
                    }
                } else {
                    break;
                }
            }
            // Checked after the loop, so an empty object {} or a missing collectionList key is
            // caught here.
            JsonParsingUtils.checkNotNull(builder.collectionList, this, "collectionList");
            return new Collections(builder);
        }

        /**
         * The trace is closed in finally whatever parseInternal does, including when it throws.
         */
        public Collections parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("Collections:Parse");
            try {
                Collections parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Tree form: rejects a non-object node up front, then walks the node's field names.
         */
        private Collections parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Collections");
            Builder builder = new Builder();
            Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                String name = iterator.next();
                JsonNode value = node.get(name);
                try {
                    char c = 65535;
                    switch (name.hashCode()) {
                        case 142868148:
                            if (name.equals("paginationLink")) {
                                c = 1;
                                break;
                            }
                            break;
                        case 310727772:
                            if (name.equals("collectionList")) {
                                c = 0;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    ImmutableList<Collection> list = null;
                    PaginationAction action = null;
                    switch (c) {
                        case 0:
                            if (!value.isNull()) {
                                list = this.mCollectionListParser.parse(value);
                            }
                            builder.collectionList = list;
                            break;
                        case 1:
                            if (!value.isNull()) {
                                action = this.mPaginationActionParser.parse(value);
                            }
                            builder.paginationLink = action;
                            break;
                        // Nothing to do for an unknown name: tree values are already parsed into
                        // nodes, so nothing needs to be stepped over.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(name, " failed to parse when parsing Collections so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Same required check as the streaming path, applied once every field has been read.
            JsonParsingUtils.checkNotNull(builder.collectionList, this, "collectionList");
            return new Collections(builder);
        }

        /**
         * Traced as Collections:ParseTree, separate from the streaming label.
         */
        public Collections parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("Collections:ParseTree");
            try {
                Collections parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(handle);
            }
        }
    }
}
