/*
 * Defines a GraphQL query that fetches one linear content item by id for a device locale. It asks
 * for the item's name, the program on now, and the programs coming up next, each with start and
 * end timestamps. The query object holds its two variables and passes itself to Apollo's
 * OperationRequestBodyComposer to build a request body, and to SimpleOperationResponseParser to
 * turn a response into value objects. Parsing descends from Data.Mapper to Content.Mapper, then to
 * AsLinearContent or AsContent, then to CurrentProgram and ComingUpNext and finally their schedule
 * types; each marshaller walks the same tree back to response fields. Within every type, the
 * mapper and the marshaller address fields by index into that type's static $responseFields array,
 * so that order is shared state both rely on.
 */
package com.amazon.imdb.tv;

import okio.BufferedSource;
import okio.Buffer;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.Response;
import com.amazon.imdb.tv.type.CustomType;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

/**
 * Each method reads only the static document, the operation name and the final variables, so one
 * instance can build any number of request bodies and parse any number of responses.
 */
public final class GetLinearContentQuery implements Query {
    /**
     * Filled once in the static block; queryDocument() returns it, and the request body composer
     * receives it when the document text is to be sent.
     */
    public static final String QUERY_DOCUMENT;

    /**
     * Anonymous OperationName whose name() returns the same operation name written in
     * QUERY_DOCUMENT; keep the two in step if the document is renamed.
     */
    public static final OperationName OPERATION_NAME;

    /**
     * Set only by the constructor, after both arguments pass their null checks.
     */
    public final Variables variables;

    static {
        // The text declares $deviceLocale as String! and $contentId as ID!, matching the
        // writeString and writeCustom calls in Variables.marshaller. The field selections here
        // must stay in step with the $responseFields arrays of the nested types, because the
        // mappers read only the fields listed there.
        QUERY_DOCUMENT = QueryDocumentMinifier.minify("query getLinearContent($deviceLocale: String!, $contentId: ID!) {\n  content(applicationContextInput: {deviceLocale: $deviceLocale}, contentId: $contentId, contentType: LINEAR) {\n    __typename\n    contentId\n    name\n    ... on LinearContent {\n      currentProgram {\n        __typename\n        name\n        scheduleTime {\n          __typename\n          startDateTimestampUTC\n          endDateTimestampUTC\n        }\n      }\n      comingUpNext {\n        __typename\n        name\n        scheduleTime {\n          __typename\n          startDateTimestampUTC\n          endDateTimestampUTC\n        }\n      }\n    }\n  }\n}");
        OPERATION_NAME = new OperationName() {
            public String name() {
                return "getLinearContent";
            }
        };
    }

    /**
     * Both arguments are required by the document's non-null variable types; checking them here
     * fails at construction instead of later, during request composition.
     */
    public GetLinearContentQuery(String deviceLocale, String contentId) {
        Utils.checkNotNull(deviceLocale, "deviceLocale == null");
        Utils.checkNotNull(contentId, "contentId == null");
        this.variables = new GetLinearContentQuery.Variables(deviceLocale, contentId);
    }

    /**
     * A fixed identifier string returned unchanged; the body composer reaches it through this
     * operation when building a request.
     */
    public String operationId() {
        return "da2f04798cd4df0677bdcf73dffe244000b6188ff70eff59577bde52d245e7ce";
    }

    public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    public Operation.Variables variables() {
        return this.variables;
    }

    /**
     * A new Data.Mapper on each call, which creates its nested mappers once; the parser uses it to
     * build the Data tree from the response.
     */
    public ResponseFieldMapper<GetLinearContentQuery.Data> responseFieldMapper() {
        return new GetLinearContentQuery.Data.Mapper();
    }

    /**
     * Casts back to Data; an argument not built by Data.Mapper fails the cast with
     * ClassCastException.
     */
    public Object wrapData(Operation.Data data) {
        return (GetLinearContentQuery.Data) data;
    }

    public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * Full form of the composer call; the two shorter overloads below delegate with
     * autoPersistQueries false and withQueryDocument true, so their bodies include the document
     * text.
     */
    public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody() {
      // Same as the ScalarTypeAdapters overload but with ScalarTypeAdapters.DEFAULT, so the ID and
      // LONG custom scalars go through the default adapters.
      return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
      // Every parse overload ends here; the parser reads the source and builds the result through
      // this operation's responseFieldMapper().
      return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @Override
    public Response parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
      // A ByteString is copied into a new okio Buffer, local to this call, so the BufferedSource
      // overload can read it.
      return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @Override
    public Response parse(BufferedSource source) throws IOException {
      // Uses ScalarTypeAdapters.DEFAULT, so LONG timestamps come back as whatever the default
      // adapter produces for that scalar.
      return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response parse(ByteString byteString) throws IOException {
      return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    /**
     * Root of the parsed result: holds the single content object selected by the query; equals,
     * hashCode and toString cover only that object.
     */
    public static class Data implements Operation.Data {
        /**
         * One entry describing the content field with its arguments; the marshaller and the mapper
         * both use index 0.
         */
        public static final ResponseField[] $responseFields;
        public final GetLinearContentQuery.Content content;
        /**
         * Built lazily and cached by toString; the cache stays valid because content is final.
         */
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        /**
         * Written after $hashCode in hashCode(); since both fields are volatile, a thread that
         * reads true here also sees the stored hash.
         */
        public transient volatile boolean $hashCodeMemoized;

        /**
         * The content field is non-optional in $responseFields, and this check makes a Data
         * without content impossible.
         */
        public Data(GetLinearContentQuery.Content content) {
            this.content = (GetLinearContentQuery.Content) Utils.checkNotNull(content, "content == null");
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    // Writes the content object under its response field, using the marshaller of
                    // whichever Content variant is held, AsLinearContent or AsContent.
                    writer.writeObject(GetLinearContentQuery.Data.$responseFields[0], GetLinearContentQuery.Data.this.content.marshaller());
                }
            };
        }

        /**
         * The string is built on the first call and returned on every later call; two threads
         * racing on the first call each build an equal string.
         */
        public String toString() {
            if (this.$toString == null) {
                this.$toString = "Data{content=" + this.content + "}";
            }

            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.Data) {
                    GetLinearContentQuery.Data data = (GetLinearContentQuery.Data) o;
                    // The constructor guarantees content is non-null, so no guard is needed.
                    // Equality then depends on the concrete Content class, since AsContent and
                    // AsLinearContent each require the other object to be of their own type.
                    return this.content.equals(data.content);
                }

                return false;
            }
        }

        /**
         * Starts from 1 and mixes in each field as h * 1000003 ^ fieldHash in int arithmetic,
         * where overflow wraps silently. For example, with a content hash of 5: 1 * 1000003 =
         * 1000003, whose low three bits 011 XOR 101 give 110, so h = 1000006.
         */
        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.content.hashCode();
                this.$hashCode = h;
                // Set after $hashCode so that the volatile flag publishes the value; swapping the
                // two writes could let another thread see true and return an unset zero.
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            // The arguments mirror the document. applicationContextInput is a one-entry map whose
            // deviceLocale names the variable through kind Variable, contentId names its variable
            // the same way, and contentType is the literal LINEAR. The builder capacities 3, 1 and
            // 2 match the entry counts of those maps.
            $responseFields = new ResponseField[]{ResponseField.forObject("content", "content", new UnmodifiableMapBuilder(3).put("applicationContextInput", (new UnmodifiableMapBuilder(1)).put("deviceLocale", (new UnmodifiableMapBuilder(2)).put("kind", "Variable").put("variableName", "deviceLocale").build()).build()).put("contentId", (new UnmodifiableMapBuilder(2)).put("kind", "Variable").put("variableName", "contentId").build()).put("contentType", "LINEAR").build(), false, Collections.emptyList())};
        }

        /**
         * Turns the response's root data into Data, reusing one Content.Mapper for every map call
         * on this instance.
         */
        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.Data> {
            public final GetLinearContentQuery.Content.Mapper contentFieldMapper = new GetLinearContentQuery.Content.Mapper();

            public Mapper() {
            }

            public GetLinearContentQuery.Data map(ResponseReader reader) {
                // readObject hands a reader scoped to the content object to the callback, which
                // delegates to Content.Mapper to pick the concrete variant.
                GetLinearContentQuery.Content content = (GetLinearContentQuery.Content) reader.readObject(GetLinearContentQuery.Data.$responseFields[0], new ResponseReader.ObjectReader<GetLinearContentQuery.Content>() {
                    public GetLinearContentQuery.Content read(ResponseReader reader) {
                        return GetLinearContentQuery.Data.Mapper.this.contentFieldMapper.map(reader);
                    }
                });
                // If the reader yields a null content, the Data constructor's null check rejects
                // it.
                return new GetLinearContentQuery.Data(content);
            }
        }
    }

    /**
     * Common type of the two variants built by Content.Mapper; callers test for AsLinearContent
     * with instanceof to reach currentProgram and comingUpNext.
     */
    public interface Content {
        ResponseFieldMarshaller marshaller();

        final class Mapper implements ResponseFieldMapper<Content> {
            /**
             * A fragment field keyed on __typename whose only type condition is LinearContent; it
             * decides which variant map builds.
             */
            public static final ResponseField[] $responseFields =
                    {
                            ResponseField.forFragment("__typename", "__typename", Arrays.asList(
                                    ResponseField.Condition.typeCondition(new String[]
                                            {"LinearContent"})))
                    };

            /**
             * Both sub-mappers are created once per Content.Mapper and reused, since neither keeps
             * state between calls.
             */
            public final AsLinearContent.Mapper asLinearContentFieldMapper = new AsLinearContent.Mapper();
            public final AsContent.Mapper asContentFieldMapper = new AsContent.Mapper();

            public Mapper() {
            }

            public Content map(ResponseReader reader) {
                // The reader checks the type condition against __typename; on a match the callback
                // maps the full linear shape from the same object.
                AsLinearContent asLinearContent = (AsLinearContent) reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<AsLinearContent>() {
                    public AsLinearContent read(ResponseReader reader) {
                        return asLinearContentFieldMapper.map(reader);
                    }
                });

                // A null result means the condition did not match, so any other __typename ends in
                // an AsContent built from the common fields.
                if (asLinearContent != null) {
                    return asLinearContent;
                }

                // Not a LinearContent: read only the common content fields
                return this.asContentFieldMapper.map(reader);
            }
        }
    }

    /**
     * Variant for content whose __typename is not LinearContent; it carries only the three fields
     * selected outside the inline fragment.
     */
    public static class AsContent implements GetLinearContentQuery.Content {
        /**
         * The order is __typename, contentId, name; the marshaller and the mapper both index this
         * array, so reordering it requires updating both.
         */
        public static final ResponseField[] $responseFields;

        public final String __typename;
        public final String contentId;
        public final String name;
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        public transient volatile boolean $hashCodeMemoized;

        /**
         * All three fields are non-optional in $responseFields and each is null-checked here, so a
         * response missing any of them cannot produce an AsContent.
         */
        public AsContent(String __typename, String contentId, String name) {
            this.__typename = (String) Utils.checkNotNull(__typename, "__typename == null");
            this.contentId = (String) Utils.checkNotNull(contentId, "contentId == null");
            this.name = (String) Utils.checkNotNull(name, "name == null");
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], GetLinearContentQuery.AsContent.this.__typename);
                    // contentId is declared as custom type ID, so it is written through
                    // writeCustom with the field cast to CustomTypeField, and the scalar adapters
                    // decide its written form.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], GetLinearContentQuery.AsContent.this.contentId);
                    writer.writeString($responseFields[2], GetLinearContentQuery.AsContent.this.name);
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "AsContent{__typename=" + this.__typename + ", contentId=" + this.contentId + ", name=" + this.name + "}";
            }

            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.AsContent) {
                    GetLinearContentQuery.AsContent other = (GetLinearContentQuery.AsContent) o;
                    // Compares all three fields with String.equals; no null guards are needed
                    // because the constructor rejects nulls.
                    return this.__typename.equals(other.__typename) && this.contentId.equals(other.contentId) && this.name.equals(other.name);
                }

                return false;
            }
        }

        /**
         * Same multiply-by-1000003-and-XOR scheme as Data, applied to __typename, contentId, then
         * name; changing that order changes the hash of every instance.
         */
        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.__typename.hashCode();
                h = h * 1000003 ^ this.contentId.hashCode();
                h = h * 1000003 ^ this.name.hashCode();
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forCustomType("contentId", "contentId", null, false, CustomType.ID, Collections.emptyList()), ResponseField.forString("name", "name", null, false, Collections.emptyList())};
        }

        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.AsContent> {
            public Mapper() {
            }

            /**
             * Reads the fields in array order and hands them to the constructor; readCustomType
             * returns Object, and the cast to String holds only while the ID adapter yields a
             * String.
             */
            public GetLinearContentQuery.AsContent map(ResponseReader reader) {
                String __typename = reader.readString($responseFields[0]);
                String contentId = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                String name = reader.readString($responseFields[2]);
                return new GetLinearContentQuery.AsContent(__typename, contentId, name);
            }
        }
    }

    /**
     * Variant chosen when __typename matches LinearContent: the common fields plus the current
     * program and an optional list of upcoming ones.
     */
    public static class AsLinearContent implements GetLinearContentQuery.Content {
        public static final ResponseField[] $responseFields;
        public final String __typename;
        public final String contentId;
        public final String name;
        public final GetLinearContentQuery.CurrentProgram currentProgram;
        /**
         * The only nullable field in this tree: $responseFields marks comingUpNext optional and
         * the constructor does not check it, so null means the list was absent.
         */
        public final List<GetLinearContentQuery.ComingUpNext> comingUpNext;
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        public transient volatile boolean $hashCodeMemoized;

        public AsLinearContent(String __typename, String contentId, String name, GetLinearContentQuery.CurrentProgram currentProgram, List<GetLinearContentQuery.ComingUpNext> comingUpNext) {
            this.__typename = (String) Utils.checkNotNull(__typename, "__typename == null");
            this.contentId = (String) Utils.checkNotNull(contentId, "contentId == null");
            this.name = (String) Utils.checkNotNull(name, "name == null");
            this.currentProgram = (GetLinearContentQuery.CurrentProgram) Utils.checkNotNull(currentProgram, "currentProgram == null");
            // Unlike currentProgram, this field is not null-checked, so equals and hashCode carry
            // explicit null branches for it.
            this.comingUpNext = comingUpNext;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], GetLinearContentQuery.AsLinearContent.this.__typename);
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], GetLinearContentQuery.AsLinearContent.this.contentId);
                    writer.writeString($responseFields[2], GetLinearContentQuery.AsLinearContent.this.name);
                    writer.writeObject($responseFields[3], GetLinearContentQuery.AsLinearContent.this.currentProgram.marshaller());
                    // The writer passes the list and an item writer to this callback, which writes
                    // each element as an object through that element's own marshaller.
                    writer.writeList($responseFields[4], GetLinearContentQuery.AsLinearContent.this.comingUpNext, new ResponseWriter.ListWriter() {
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            Iterator iterator = items.iterator();

                            while (iterator.hasNext()) {
                                GetLinearContentQuery.ComingUpNext item = (GetLinearContentQuery.ComingUpNext) iterator.next();
                                listItemWriter.writeObject(item.marshaller());
                            }

                        }
                    });
                }
            };
        }

        /**
         * Cached like the other toString methods; a null comingUpNext prints as "null" through
         * string concatenation.
         */
        public String toString() {
            if (this.$toString == null) {
                this.$toString = "AsLinearContent{__typename=" + this.__typename + ", contentId=" + this.contentId + ", name=" + this.name + ", currentProgram=" + this.currentProgram + ", comingUpNext=" + this.comingUpNext + "}";
            }

            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.AsLinearContent) {
                    GetLinearContentQuery.AsLinearContent other = (GetLinearContentQuery.AsLinearContent) o;
                    // comingUpNext is the one field compared with a null check: two nulls are
                    // equal, a null and a list are not, and two lists compare by List.equals,
                    // element by element in order.
                    return this.__typename.equals(other.__typename) && this.contentId.equals(other.contentId) && this.name.equals(other.name) && this.currentProgram.equals(other.currentProgram) && (this.comingUpNext == null ? other.comingUpNext == null : this.comingUpNext.equals(other.comingUpNext));
                }

                return false;
            }
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.__typename.hashCode();
                h = h * 1000003 ^ this.contentId.hashCode();
                h = h * 1000003 ^ this.name.hashCode();
                h = h * 1000003 ^ this.currentProgram.hashCode();
                // An absent list contributes 0 before the XOR, while an empty list contributes 1,
                // its List.hashCode, so a missing list and an empty list hash differently.
                h = h * 1000003 ^ (this.comingUpNext == null ? 0 : this.comingUpNext.hashCode());
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            // Indexes 0 to 4 hold __typename, contentId, name, currentProgram and comingUpNext;
            // only the last has optional set to true.
            $responseFields = new ResponseField[]{
                    ResponseField.forString("__typename", "__typename",
                            null,
                            false,
                            Collections.emptyList()),
                    ResponseField.forCustomType("contentId",
                            "contentId", null,
                            false,
                            CustomType.ID,
                            Collections.emptyList()),
                    ResponseField.forString("name", "name",
                            null,
                            false,
                            Collections.emptyList()),
                    ResponseField.forObject("currentProgram",
                            "currentProgram", null, false,
                            Collections.emptyList()),
                    ResponseField.forList("comingUpNext",
                            "comingUpNext",
                            null, true,
                            Collections.emptyList())

            };
        }

        /**
         * Holds one mapper per nested object type, created along with this mapper and reused
         * across calls.
         */
        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.AsLinearContent> {
            public final CurrentProgram.Mapper currentProgramFieldMapper = new CurrentProgram.Mapper();
            public final ComingUpNext.Mapper comingUpNextFieldMapper = new ComingUpNext.Mapper();

            public Mapper() {
            }

            /**
             * Reads the five fields in $responseFields order, delegating the nested object and
             * each list element to the held sub-mappers.
             */
            public GetLinearContentQuery.AsLinearContent map(ResponseReader reader) {
                String __typename = reader.readString($responseFields[0]);
                String contentId = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                String name = reader.readString($responseFields[2]);
                // currentProgram is mandatory; a null from the reader makes the constructor reject
                // the whole linear variant.
                GetLinearContentQuery.CurrentProgram currentProgram = (GetLinearContentQuery.CurrentProgram) reader.readObject($responseFields[3], new ResponseReader.ObjectReader<GetLinearContentQuery.CurrentProgram>() {
                    public GetLinearContentQuery.CurrentProgram read(ResponseReader reader) {
                        return currentProgramFieldMapper.map(reader);
                    }
                });
                // readList calls the callback once per element; each element is read as an object
                // and mapped by ComingUpNext.Mapper.
                List<GetLinearContentQuery.ComingUpNext> comingUpNext = reader.readList($responseFields[4], new ResponseReader.ListReader<GetLinearContentQuery.ComingUpNext>() {
                    public GetLinearContentQuery.ComingUpNext read(ResponseReader.ListItemReader listItemReader) {
                        return ((GetLinearContentQuery.ComingUpNext) listItemReader.readObject(new ResponseReader.ObjectReader<GetLinearContentQuery.ComingUpNext>() {
                            public GetLinearContentQuery.ComingUpNext read(ResponseReader reader) {
                                return comingUpNextFieldMapper.map(reader);
                            }
                        }));
                    }
                });
                return new GetLinearContentQuery.AsLinearContent(__typename, contentId, name, currentProgram, comingUpNext);
            }
        }
    }

    /**
     * The program currently scheduled on the content, with its name and a ScheduleTime span.
     */
    public static class CurrentProgram {
        public static final ResponseField[] $responseFields;
        public final String __typename;
        public final String name;
        public final GetLinearContentQuery.ScheduleTime scheduleTime;
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        public transient volatile boolean $hashCodeMemoized;

        /**
         * All three fields are required; scheduleTime uses the ScheduleTime type, while
         * ComingUpNext uses ScheduleTime1, which has the same shape.
         */
        public CurrentProgram(String __typename, String name, GetLinearContentQuery.ScheduleTime scheduleTime) {
            this.__typename = (String) Utils.checkNotNull(__typename, "__typename == null");
            this.name = (String) Utils.checkNotNull(name, "name == null");
            this.scheduleTime = (GetLinearContentQuery.ScheduleTime) Utils.checkNotNull(scheduleTime, "scheduleTime == null");
        }

        /**
         * Writes __typename, name and then the nested schedule object through its own marshaller,
         * in $responseFields order.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(GetLinearContentQuery.CurrentProgram.$responseFields[0], GetLinearContentQuery.CurrentProgram.this.__typename);
                    writer.writeString(GetLinearContentQuery.CurrentProgram.$responseFields[1], GetLinearContentQuery.CurrentProgram.this.name);
                    writer.writeObject(GetLinearContentQuery.CurrentProgram.$responseFields[2], GetLinearContentQuery.CurrentProgram.this.scheduleTime.marshaller());
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "CurrentProgram{__typename=" + this.__typename + ", name=" + this.name + ", scheduleTime=" + this.scheduleTime + "}";
            }

            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.CurrentProgram) {
                    GetLinearContentQuery.CurrentProgram other = (GetLinearContentQuery.CurrentProgram) o;
                    return this.__typename.equals(other.__typename) && this.name.equals(other.name) && this.scheduleTime.equals(other.scheduleTime);
                }

                return false;
            }
        }

        /**
         * Same 1000003 scheme over __typename, name and scheduleTime, whose own hash is memoized
         * in the same way.
         */
        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.__typename.hashCode();
                h = h * 1000003 ^ this.name.hashCode();
                h = h * 1000003 ^ this.scheduleTime.hashCode();
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            // Entries in order: __typename, name, scheduleTime, all non-optional.
            $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forString("name", "name", null, false, Collections.emptyList()), ResponseField.forObject("scheduleTime", "scheduleTime", null, false, Collections.emptyList())};
        }

        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.CurrentProgram> {
            public final GetLinearContentQuery.ScheduleTime.Mapper scheduleTimeFieldMapper = new GetLinearContentQuery.ScheduleTime.Mapper();

            public Mapper() {
            }

            /**
             * Reads both strings, then the scheduleTime object through the held
             * ScheduleTime.Mapper, and builds the program.
             */
            public GetLinearContentQuery.CurrentProgram map(ResponseReader reader) {
                String __typename = reader.readString($responseFields[0]);
                String name = reader.readString($responseFields[1]);
                GetLinearContentQuery.ScheduleTime scheduleTime = (GetLinearContentQuery.ScheduleTime) reader.readObject($responseFields[2], new ResponseReader.ObjectReader<GetLinearContentQuery.ScheduleTime>() {
                    public GetLinearContentQuery.ScheduleTime read(ResponseReader reader) {
                        return GetLinearContentQuery.CurrentProgram.Mapper.this.scheduleTimeFieldMapper.map(reader);
                    }
                });
                return new GetLinearContentQuery.CurrentProgram(__typename, name, scheduleTime);
            }
        }
    }

    /**
     * Schedule span used by ComingUpNext; it has the same shape as ScheduleTime but is a separate
     * class, so instances of the two never compare equal, even with identical fields.
     */
    public static class ScheduleTime1 {
        public static final ResponseField[] $responseFields;
        public final String __typename;
        /**
         * Typed Object because the Java type of the LONG custom scalar is whatever the
         * ScalarTypeAdapters produce; equals and hashCode rely on that object's own methods.
         */
        public final Object startDateTimestampUTC;
        public final Object endDateTimestampUTC;
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        public transient volatile boolean $hashCodeMemoized;

        /**
         * Both timestamps are required and null-checked; no order between start and end is
         * enforced.
         */
        public ScheduleTime1(String __typename, Object startDateTimestampUTC, Object endDateTimestampUTC) {
            this.__typename = (String) Utils.checkNotNull(__typename, "__typename == null");
            this.startDateTimestampUTC = Utils.checkNotNull(startDateTimestampUTC, "startDateTimestampUTC == null");
            this.endDateTimestampUTC = Utils.checkNotNull(endDateTimestampUTC, "endDateTimestampUTC == null");
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(GetLinearContentQuery.ScheduleTime1.$responseFields[0], GetLinearContentQuery.ScheduleTime1.this.__typename);
                    // Timestamps go through writeCustom, so the LONG adapter controls how they are
                    // serialized.
                    writer.writeCustom((ResponseField.CustomTypeField) GetLinearContentQuery.ScheduleTime1.$responseFields[1], GetLinearContentQuery.ScheduleTime1.this.startDateTimestampUTC);
                    writer.writeCustom((ResponseField.CustomTypeField) GetLinearContentQuery.ScheduleTime1.$responseFields[2], GetLinearContentQuery.ScheduleTime1.this.endDateTimestampUTC);
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "ScheduleTime1{__typename=" + this.__typename + ", startDateTimestampUTC=" + this.startDateTimestampUTC + ", endDateTimestampUTC=" + this.endDateTimestampUTC + "}";
            }

            return this.$toString;
        }

        /**
         * Timestamps compare with Object.equals, so boxed values of different types, such as a
         * Long and an Integer holding the same number, are not equal.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.ScheduleTime1) {
                    GetLinearContentQuery.ScheduleTime1 other = (GetLinearContentQuery.ScheduleTime1) o;
                    return this.__typename.equals(other.__typename) && this.startDateTimestampUTC.equals(other.startDateTimestampUTC) && this.endDateTimestampUTC.equals(other.endDateTimestampUTC);
                }

                return false;
            }
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.__typename.hashCode();
                h = h * 1000003 ^ this.startDateTimestampUTC.hashCode();
                h = h * 1000003 ^ this.endDateTimestampUTC.hashCode();
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            // Both timestamp fields are declared with CustomType.LONG and are non-optional.
            $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forCustomType("startDateTimestampUTC", "startDateTimestampUTC", null, false, CustomType.LONG, Collections.emptyList()), ResponseField.forCustomType("endDateTimestampUTC", "endDateTimestampUTC", null, false, CustomType.LONG, Collections.emptyList())};
        }

        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.ScheduleTime1> {
            public Mapper() {
            }

            /**
             * readCustomType returns the adapter's decoded value, which is passed on as Object
             * without a cast.
             */
            public GetLinearContentQuery.ScheduleTime1 map(ResponseReader reader) {
                String __typename = reader.readString($responseFields[0]);
                Object startDateTimestampUTC = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                Object endDateTimestampUTC = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
                return new GetLinearContentQuery.ScheduleTime1(__typename, startDateTimestampUTC, endDateTimestampUTC);
            }
        }
    }

    /**
     * One upcoming program in the comingUpNext list: a name and its ScheduleTime1 span.
     */
    public static class ComingUpNext {
        public static final ResponseField[] $responseFields;
        public final String __typename;
        public final String name;
        public final GetLinearContentQuery.ScheduleTime1 scheduleTime;
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        public transient volatile boolean $hashCodeMemoized;

        /**
         * Each element must carry all three fields; a null in any element fails that element's
         * construction, and with it the mapping of the list.
         */
        public ComingUpNext(String __typename, String name, GetLinearContentQuery.ScheduleTime1 scheduleTime) {
            this.__typename = (String) Utils.checkNotNull(__typename, "__typename == null");
            this.name = (String) Utils.checkNotNull(name, "name == null");
            this.scheduleTime = (GetLinearContentQuery.ScheduleTime1) Utils.checkNotNull(scheduleTime, "scheduleTime == null");
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(GetLinearContentQuery.ComingUpNext.$responseFields[0], GetLinearContentQuery.ComingUpNext.this.__typename);
                    writer.writeString(GetLinearContentQuery.ComingUpNext.$responseFields[1], GetLinearContentQuery.ComingUpNext.this.name);
                    writer.writeObject(GetLinearContentQuery.ComingUpNext.$responseFields[2], GetLinearContentQuery.ComingUpNext.this.scheduleTime.marshaller());
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "ComingUpNext{__typename=" + this.__typename + ", name=" + this.name + ", scheduleTime=" + this.scheduleTime + "}";
            }

            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.ComingUpNext) {
                    GetLinearContentQuery.ComingUpNext other = (GetLinearContentQuery.ComingUpNext) o;
                    return this.__typename.equals(other.__typename) && this.name.equals(other.name) && this.scheduleTime.equals(other.scheduleTime);
                }

                return false;
            }
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.__typename.hashCode();
                h = h * 1000003 ^ this.name.hashCode();
                h = h * 1000003 ^ this.scheduleTime.hashCode();
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            // Same layout as CurrentProgram: __typename, name and scheduleTime at indexes 0 to 2.
            $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forString("name", "name", null, false, Collections.emptyList()), ResponseField.forObject("scheduleTime", "scheduleTime", null, false, Collections.emptyList())};
        }

        /**
         * One ScheduleTime1.Mapper per ComingUpNext.Mapper, shared by every list element this
         * mapper reads.
         */
        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.ComingUpNext> {
            public final GetLinearContentQuery.ScheduleTime1.Mapper scheduleTime1FieldMapper = new GetLinearContentQuery.ScheduleTime1.Mapper();

            public Mapper() {
            }

            /**
             * Called once per list element by the list reader in AsLinearContent.Mapper, each time
             * with a reader scoped to that element.
             */
            public GetLinearContentQuery.ComingUpNext map(ResponseReader reader) {
                String __typename = reader.readString($responseFields[0]);
                String name = reader.readString($responseFields[1]);
                GetLinearContentQuery.ScheduleTime1 scheduleTime = (GetLinearContentQuery.ScheduleTime1) reader.readObject($responseFields[2], new ResponseReader.ObjectReader<GetLinearContentQuery.ScheduleTime1>() {
                    public GetLinearContentQuery.ScheduleTime1 read(ResponseReader reader) {
                        return GetLinearContentQuery.ComingUpNext.Mapper.this.scheduleTime1FieldMapper.map(reader);
                    }
                });
                return new GetLinearContentQuery.ComingUpNext(__typename, name, scheduleTime);
            }
        }
    }

    /**
     * Schedule span for CurrentProgram; start and end are custom LONG values kept as Object.
     */
    public static class ScheduleTime {
        public static final ResponseField[] $responseFields;
        public final String __typename;
        public final Object startDateTimestampUTC;
        public final Object endDateTimestampUTC;
        public transient volatile String $toString;
        public transient volatile int $hashCode;
        public transient volatile boolean $hashCodeMemoized;

        /**
         * Rejects a null for either timestamp, in line with their non-optional declaration in
         * $responseFields.
         */
        public ScheduleTime(String __typename, Object startDateTimestampUTC, Object endDateTimestampUTC) {
            this.__typename = (String) Utils.checkNotNull(__typename, "__typename == null");
            this.startDateTimestampUTC = Utils.checkNotNull(startDateTimestampUTC, "startDateTimestampUTC == null");
            this.endDateTimestampUTC = Utils.checkNotNull(endDateTimestampUTC, "endDateTimestampUTC == null");
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(GetLinearContentQuery.ScheduleTime.$responseFields[0], GetLinearContentQuery.ScheduleTime.this.__typename);
                    writer.writeCustom((ResponseField.CustomTypeField) GetLinearContentQuery.ScheduleTime.$responseFields[1], GetLinearContentQuery.ScheduleTime.this.startDateTimestampUTC);
                    writer.writeCustom((ResponseField.CustomTypeField) GetLinearContentQuery.ScheduleTime.$responseFields[2], GetLinearContentQuery.ScheduleTime.this.endDateTimestampUTC);
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "ScheduleTime{__typename=" + this.__typename + ", startDateTimestampUTC=" + this.startDateTimestampUTC + ", endDateTimestampUTC=" + this.endDateTimestampUTC + "}";
            }

            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else {
                if (o instanceof GetLinearContentQuery.ScheduleTime) {
                    GetLinearContentQuery.ScheduleTime other = (GetLinearContentQuery.ScheduleTime) o;
                    // Equality requires an equal __typename and both timestamps equal by their own
                    // equals methods.
                    return this.__typename.equals(other.__typename) && this.startDateTimestampUTC.equals(other.startDateTimestampUTC) && this.endDateTimestampUTC.equals(other.endDateTimestampUTC);
                }

                return false;
            }
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h = h * 1000003 ^ this.__typename.hashCode();
                h = h * 1000003 ^ this.startDateTimestampUTC.hashCode();
                h = h * 1000003 ^ this.endDateTimestampUTC.hashCode();
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }

            return this.$hashCode;
        }

        static {
            // Same field list as ScheduleTime1: index 0 is a string, and indexes 1 and 2 are LONG
            // custom scalars.
            $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forCustomType("startDateTimestampUTC", "startDateTimestampUTC", null, false, CustomType.LONG, Collections.emptyList()), ResponseField.forCustomType("endDateTimestampUTC", "endDateTimestampUTC", null, false, CustomType.LONG, Collections.emptyList())};
        }

        public static final class Mapper implements ResponseFieldMapper<GetLinearContentQuery.ScheduleTime> {
            public Mapper() {
            }

            /**
             * Mirrors ScheduleTime1.Mapper but builds a ScheduleTime, which keeps the two schedule
             * types separate in the tree.
             */
            public GetLinearContentQuery.ScheduleTime map(ResponseReader reader) {
                String __typename = reader.readString($responseFields[0]);
                Object startDateTimestampUTC = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                Object endDateTimestampUTC = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
                return new GetLinearContentQuery.ScheduleTime(__typename, startDateTimestampUTC, endDateTimestampUTC);
            }
        }
    }

    /**
     * Carries the two query variables; request composition reads them through marshaller(), while
     * valueMap() exposes them by name.
     */
    public static final class Variables extends Operation.Variables {
        public final String deviceLocale;
        public final String contentId;
        /**
         * A LinkedHashMap keeps insertion order, so valueMap() lists deviceLocale before
         * contentId; transient keeps it out of Java serialization.
         */
        public final transient Map<String, Object> valueMap = new LinkedHashMap();

        /**
         * Stores the values as given without its own checks; the query constructor checks both for
         * null before calling.
         */
        public Variables(String deviceLocale, String contentId) {
            this.deviceLocale = deviceLocale;
            this.contentId = contentId;
            this.valueMap.put("deviceLocale", deviceLocale);
            this.valueMap.put("contentId", contentId);
        }

        /**
         * deviceLocale is written as a plain string and contentId as the ID custom type, matching
         * the String! and ID! declarations in QUERY_DOCUMENT.
         */
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                public void marshal(InputFieldWriter writer) throws IOException {
                    writer.writeString("deviceLocale", deviceLocale);

                    writer.writeCustom("contentId", CustomType.ID, contentId);

                }
            };
        }

        /**
         * Returns an unmodifiable view, so callers cannot add or change variables; the backing map
         * is not modified after construction.
         */
        public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(this.valueMap);
        }
    }
}
