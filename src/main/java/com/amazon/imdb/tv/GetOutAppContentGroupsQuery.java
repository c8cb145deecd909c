/*
 * Builds one GraphQL query for content groups and turns its JSON response into typed objects,
 * using the Apollo runtime and okio. The query object holds its variables, the minified query text
 * and a fixed operation id, and passes them to OperationRequestBodyComposer to build the request
 * body. The parse overloads all end in SimpleOperationResponseParser, which drives Data.Mapper
 * top-down: the root object, then a list of groups, where each group is resolved by type condition
 * into AsBrowseContentGroup or a typename-only fallback, then each browse group's
 * prioritizedContent list, resolved the same way into season, movie, series, linear or
 * typename-only items. Each model's marshaller writes its fields back in the order of its
 * $responseFields array, and each model caches its toString and hashCode after first use.
 */
package com.amazon.imdb.tv;

import okio.BufferedSource;
import okio.Buffer;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.Response;
import com.amazon.imdb.tv.type.ContentType;
import com.amazon.imdb.tv.type.CustomType;
import com.amazon.imdb.tv.type.OutAppFeatureCapability;
import com.apollographql.apollo.api.Input;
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
 * Ties the fixed query text, operation name and operation id to one set of variables. The only
 * instance field is the Variables object, so one instance holds no response state and can build
 * any number of requests and parse any number of responses.
 */
public final class GetOutAppContentGroupsQuery implements Query {
   /**
    * Minified once, when the class loads, and shared by all instances. The model classes below
    * mirror this selection set field for field, so any change to the text needs matching changes
    * to the $responseFields arrays, the mappers and the constructors' null checks.
    */
   public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify("query getOutAppContentGroups($deviceLocale: String, $outAppFeatureCapability: OutAppFeatureCapability!) {\n  getOutAppContentGroups(applicationContextInput: {deviceLocale: $deviceLocale}, outAppContentGroupsInput: {outAppFeatureCapability: $outAppFeatureCapability}) {\n    __typename\n    outAppContentGroups {\n      __typename\n      ... on BrowseContentGroup {\n        __typename\n        contentGroupId\n        contentGroupName\n        refMarker\n        prioritizedContent {\n          __typename\n          ... on Season {\n            __typename\n            seasonId\n            name\n            images\n          }\n          ... on MovieContent {\n            __typename\n            contentId\n            contentType\n            name\n            images\n          }\n          ... on Series {\n            __typename\n            seriesId\n            name\n            images\n          }\n          ... on LinearContent {\n            contentId\n            __typename\n            name\n            contentType\n            images\n          }\n        }\n      }\n    }\n  }\n}");
   /**
    * Anonymous OperationName returning the same name that the query text declares after the
    * keyword query.
    */
   public static final OperationName OPERATION_NAME = new OperationName() {
      public String name() {
         return "getOutAppContentGroups";
      }
   };
   /**
    * Set once by the constructor and exposed through variables(); the Variables object does not
    * change after it is built.
    */
   public final GetOutAppContentGroupsQuery.Variables variables;

   /**
    * Both arguments are required. The locale is wrapped in an Input so a caller can leave it out
    * by passing an undefined Input rather than null; a null Input or a null capability makes
    * checkNotNull throw a NullPointerException with the given message.
    */
   public GetOutAppContentGroupsQuery(Input<String> deviceLocale, OutAppFeatureCapability outAppFeatureCapability) {
      Utils.checkNotNull(deviceLocale, "deviceLocale == null");
      Utils.checkNotNull(outAppFeatureCapability, "outAppFeatureCapability == null");
      this.variables = new GetOutAppContentGroupsQuery.Variables(deviceLocale, outAppFeatureCapability);
   }

   /**
    * Returns the same fixed hex string for every instance, whatever the variables. It is the
    * identifier paired with QUERY_DOCUMENT, so the two belong together when either is changed.
    */
   public String operationId() {
      return "d95acf37307083831bc08a8b457574877678ae1c6fdc71ce3cb88e64a4e5d7cb";
   }

   /**
    * Returns the shared minified text, not a per-instance copy.
    */
   public String queryDocument() {
      return QUERY_DOCUMENT;
   }

   /**
    * By the parameter names of the overload below, this passes autoPersistQueries as false and
    * withQueryDocument as true, so each request carries the full query text.
    */
   public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
      return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
   }

   /**
    * Passes both flags through unchanged, letting the caller choose persisted-query behaviour and
    * whether the query text is included.
    */
   public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
      return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
   }

   /**
    * Only narrows the type by a cast. A Data object from any other operation fails here with a
    * ClassCastException.
    */
   public Object wrapData(Operation.Data data) {
      return (GetOutAppContentGroupsQuery.Data) data;
   }

   public OperationName name() {
      return OPERATION_NAME;
   }

   /**
    * Returns the Variables object, which gives the runtime two views of the same values:
    * valueMap() as a map, and marshaller() for writing JSON.
    */
   public Operation.Variables variables() {
      return this.variables;
   }

   /**
    * A new Data.Mapper is created on each call, and its constructor builds the whole chain of
    * child mappers as final fields, so one call yields one complete mapper tree for reading a
    * single response.
    */
   public ResponseFieldMapper<GetOutAppContentGroupsQuery.Data> responseFieldMapper() {
      return new GetOutAppContentGroupsQuery.Data.Mapper();
   }

   /**
    * Holds the two query variables in two forms that must stay in step: a map for callers that
    * want the values, and a marshaller that writes them as JSON.
    */
   public static final class Variables extends Operation.Variables {
      public final Input<String> deviceLocale;
      public final OutAppFeatureCapability outAppFeatureCapability;
      /**
       * A LinkedHashMap keeps insertion order, so deviceLocale, when present, always comes before
       * outAppFeatureCapability. Marked transient, so Java serialization skips it. It is filled
       * only in the constructor.
       */
      public final transient Map<String, Object> valueMap = new LinkedHashMap();

      public Variables(Input<String> deviceLocale, OutAppFeatureCapability outAppFeatureCapability) {
         this.deviceLocale = deviceLocale;
         this.outAppFeatureCapability = outAppFeatureCapability;
         // Only a defined Input adds a key. Input.absent leaves deviceLocale out entirely, while a
         // defined Input whose value is null still adds the key, with a null value, so the map can
         // hold one or two entries.
         if (deviceLocale.defined) {
            this.valueMap.put("deviceLocale", deviceLocale.value);
         }

         // Always stored, as the enum object itself; the marshaller instead writes its rawValue
         // string, so the map and the JSON differ in value type.
         this.valueMap.put("outAppFeatureCapability", outAppFeatureCapability);
      }

      /**
       * Returns a read-only view: callers cannot add or remove entries through it, but it is
       * backed by valueMap and not a separate snapshot.
       */
      public Map<String, Object> valueMap() {
         return Collections.unmodifiableMap(this.valueMap);
      }

      /**
       * Writes the same keys, under the same condition and in the same order, as valueMap, so the
       * JSON variables and the map always agree on which keys are present.
       */
      public InputFieldMarshaller marshaller() {
         return new InputFieldMarshaller() {
            public void marshal(InputFieldWriter writer) throws IOException {
               // The same defined check as the constructor. An undefined locale is skipped rather
               // than written as null, so the server sees the variable as absent.
               if (GetOutAppContentGroupsQuery.Variables.this.deviceLocale.defined) {
                  // Input.value is untyped here, hence the cast. The constructor only accepts an
                  // Input<String>, so the value is a String or null.
                  writer.writeString("deviceLocale", (String)GetOutAppContentGroupsQuery.Variables.this.deviceLocale.value);
               }

               // Sends the enum's rawValue string, the form the schema's OutAppFeatureCapability
               // type uses. The constructor's non-null check means this dereference cannot meet a
               // null capability.
               writer.writeString("outAppFeatureCapability", GetOutAppContentGroupsQuery.Variables.this.outAppFeatureCapability.rawValue);
            }
         };
      }
   }

   /**
    * Same flags as the one-argument overload (no auto-persist, query text included), with the
    * library's default scalar adapters.
    */
   @Override

   public ByteString composeRequestBody() {

     return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);

   }


   /**
    * The main parse path: the parser reads the JSON from the source and uses responseFieldMapper()
    * to build Data, so every other parse overload ends here.
    */
   @Override

   public Response parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {

     return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);

   }


   /**
    * Copies the bytes into a fresh okio Buffer so they can be read as a BufferedSource, then takes
    * the adapter-aware path above.
    */
   @Override

   public Response parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {

     return parse(new Buffer().write(byteString), scalarTypeAdapters);

   }


   /**
    * Uses ScalarTypeAdapters.DEFAULT, so custom scalars such as the ID and MAP fields below are
    * decoded by whatever adapters that default provides.
    */
   @Override

   public Response parse(BufferedSource source) throws IOException {

     return parse(source, ScalarTypeAdapters.DEFAULT);

   }


   /**
    * Goes from ByteString to Buffer to the source-based parse, each step adding only the default
    * adapters.
    */
   @Override

   public Response parse(ByteString byteString) throws IOException {

     return parse(byteString, ScalarTypeAdapters.DEFAULT);

   }


   /**
    * Root of the response model: wraps the single required getOutAppContentGroups object named in
    * the query.
    */
   public static class Data implements Operation.Data {
      public static final ResponseField[] $responseFields;
      /**
       * Never null: the constructor rejects a missing root object.
       */
      public final GetOutAppContentGroupsQuery.GetOutAppContentGroups getOutAppContentGroups;
      /**
       * Caches the string built on the first toString call; transient keeps it out of Java
       * serialization, and volatile lets other threads see the cached value once it is stored.
       */
      public transient volatile String $toString;
      /**
       * Holds the computed hash. It is only read as valid once $hashCodeMemoized is true, because
       * 0 is a possible hash value.
       */
      public transient volatile int $hashCode;
      /**
       * Guards $hashCode. Two threads racing on the first call both compute and store the same
       * number, because the hash depends only on final fields.
       */
      public transient volatile boolean $hashCodeMemoized;

      /**
       * A null child fails here with a NullPointerException, including when the mapper read no
       * object for the root field.
       */
      public Data(GetOutAppContentGroupsQuery.GetOutAppContentGroups getOutAppContentGroups) {
         this.getOutAppContentGroups = (GetOutAppContentGroupsQuery.GetOutAppContentGroups)Utils.checkNotNull(getOutAppContentGroups, "getOutAppContentGroups == null");
      }

      /**
       * Writes the one root field with the child's own marshaller, so nesting in the output
       * follows nesting in the objects.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeObject(GetOutAppContentGroupsQuery.Data.$responseFields[0], GetOutAppContentGroupsQuery.Data.this.getOutAppContentGroups.marshaller());
            }
         };
      }

      /**
       * Built once and then reused; the nested part comes from the child's own cached toString.
       */
      public String toString() {
         if (this.$toString == null) {
            this.$toString = "Data{getOutAppContentGroups=" + this.getOutAppContentGroups + "}";
         }

         return this.$toString;
      }

      /**
       * Two Data objects are equal when their root objects are equal; the class check rejects null
       * and every other type.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.Data) {
            GetOutAppContentGroupsQuery.Data that = (GetOutAppContentGroupsQuery.Data)o;
            return this.getOutAppContentGroups.equals(that.getOutAppContentGroups);
         } else {
            return false;
         }
      }

      /**
       * Starts from 1, multiplies by 1000003, then XORs in the child's hash, so the result is
       * 1000003 ^ child.hashCode(); for a child hash of 65 that gives 999938.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.getOutAppContentGroups.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Both input objects are bound to the operation's variables.
         $responseFields = new ResponseField[]{ResponseField.forObject("getOutAppContentGroups", "getOutAppContentGroups", (new UnmodifiableMapBuilder(2)).put("applicationContextInput", (new UnmodifiableMapBuilder(1)).put("deviceLocale", (new UnmodifiableMapBuilder(2)).put("kind", "Variable").put("variableName", "deviceLocale").build()).build()).put("outAppContentGroupsInput", (new UnmodifiableMapBuilder(1)).put("outAppFeatureCapability", (new UnmodifiableMapBuilder(2)).put("kind", "Variable").put("variableName", "outAppFeatureCapability").build()).build()).build(), false, Collections.emptyList())};
      }

      /**
       * Reads the root object and hands its contents to the child mapper; created together with
       * its child mapper by responseFieldMapper().
       */
      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.Data> {
         /**
          * Built once per Data.Mapper and reused for every read that mapper performs.
          */
         public final GetOutAppContentGroupsQuery.GetOutAppContentGroups.Mapper getOutAppContentGroupsFieldMapper = new GetOutAppContentGroupsQuery.GetOutAppContentGroups.Mapper();

         public GetOutAppContentGroupsQuery.Data map(ResponseReader reader) {
            // Reads the root field described by $responseFields[0], which also carries the
            // argument map tying it to the variables, and delegates the nested object to the child
            // mapper through the callback.
            GetOutAppContentGroupsQuery.GetOutAppContentGroups getOutAppContentGroups = (GetOutAppContentGroupsQuery.GetOutAppContentGroups)reader.readObject(GetOutAppContentGroupsQuery.Data.$responseFields[0], new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.GetOutAppContentGroups>() {
               public GetOutAppContentGroupsQuery.GetOutAppContentGroups read(ResponseReader reader) {
                  return GetOutAppContentGroupsQuery.Data.Mapper.this.getOutAppContentGroupsFieldMapper.map(reader);
               }
            });
            return new GetOutAppContentGroupsQuery.Data(getOutAppContentGroups);
         }
      }
   }

   /**
    * Body of the root field: its GraphQL __typename plus the required list of content groups, kept
    * in response order.
    */
   public static class GetOutAppContentGroups {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      /**
       * Items are OutAppContentGroup variants; code that needs group details has to check for
       * AsBrowseContentGroup.
       */
      public final List<GetOutAppContentGroupsQuery.OutAppContentGroup> outAppContentGroups;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * Both values are required; a null typename or a null list throws a NullPointerException. An
       * empty list is accepted.
       */
      public GetOutAppContentGroups(String __typename, List<GetOutAppContentGroupsQuery.OutAppContentGroup> outAppContentGroups) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
         this.outAppContentGroups = (List)Utils.checkNotNull(outAppContentGroups, "outAppContentGroups == null");
      }

      /**
       * Writes __typename first, then the list, which matches the index order of $responseFields.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.GetOutAppContentGroups.$responseFields[0], GetOutAppContentGroupsQuery.GetOutAppContentGroups.this.__typename);
               writer.writeList(GetOutAppContentGroupsQuery.GetOutAppContentGroups.$responseFields[1], GetOutAppContentGroupsQuery.GetOutAppContentGroups.this.outAppContentGroups, new ResponseWriter.ListWriter() {
                  // Each item uses its own marshaller, so the concrete variant decides which
                  // fields are written: a browse group writes five fields, a fallback group only
                  // its typename.
                  public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                     // Iteration keeps list order, so the written list has the items in the order
                     // they were read.
                     Iterator iterator = items.iterator();

                     while(iterator.hasNext()) {
                        GetOutAppContentGroupsQuery.OutAppContentGroup $item = (GetOutAppContentGroupsQuery.OutAppContentGroup)iterator.next();
                        listItemWriter.writeObject($item.marshaller());
                     }

                  }
               });
            }
         };
      }

      /**
       * Built once from the field values at the first call; the list part uses the list's own
       * toString, which in turn calls each item's cached toString.
       */
      public String toString() {
         if (this.$toString == null) {
            this.$toString = "GetOutAppContentGroups{__typename=" + this.__typename + ", outAppContentGroups=" + this.outAppContentGroups + "}";
         }

         return this.$toString;
      }

      /**
       * Both fields must match; list equality is element by element in order, so the same groups
       * in a different order are not equal.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.GetOutAppContentGroups) {
            GetOutAppContentGroupsQuery.GetOutAppContentGroups that = (GetOutAppContentGroupsQuery.GetOutAppContentGroups)o;
            return this.__typename.equals(that.__typename) && this.outAppContentGroups.equals(that.outAppContentGroups);
         } else {
            return false;
         }
      }

      /**
       * Two-step form of the shared hash. With __typename "A" (hash 65) and an empty list (hash
       * 1), h becomes 999938 after the first XOR, 999938 * 1000003 wraps to -786380154 in int
       * arithmetic, and XOR 1 gives -786380153.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.outAppContentGroups.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Index 0 is __typename and index 1 is the group list. Both are marked non-optional (the
         // false argument), and the marshaller and mapper refer to them by these indices.
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList()), ResponseField.forList("outAppContentGroups", "outAppContentGroups", (Map)null, false, Collections.emptyList())};
      }

      /**
       * Maps one root body; its group mapper is built once and reused for every list item.
       */
      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.GetOutAppContentGroups> {
         public final GetOutAppContentGroupsQuery.OutAppContentGroup.Mapper outAppContentGroupFieldMapper = new GetOutAppContentGroupsQuery.OutAppContentGroup.Mapper();

         /**
          * Reads the typename, then the list, each by its $responseFields index, and passes both
          * to the constructor, which enforces the non-null rules.
          */
         public GetOutAppContentGroupsQuery.GetOutAppContentGroups map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.GetOutAppContentGroups.$responseFields[0]);
            // Each list element is read as a nested object and handed to
            // OutAppContentGroup.Mapper, which picks the concrete variant per element.
            List<GetOutAppContentGroupsQuery.OutAppContentGroup> outAppContentGroups = reader.readList(GetOutAppContentGroupsQuery.GetOutAppContentGroups.$responseFields[1], new ResponseReader.ListReader<GetOutAppContentGroupsQuery.OutAppContentGroup>() {
               public GetOutAppContentGroupsQuery.OutAppContentGroup read(ResponseReader.ListItemReader reader) {
                  return (GetOutAppContentGroupsQuery.OutAppContentGroup)reader.readObject(new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.OutAppContentGroup>() {
                     public GetOutAppContentGroupsQuery.OutAppContentGroup read(ResponseReader reader) {
                        return GetOutAppContentGroupsQuery.GetOutAppContentGroups.Mapper.this.outAppContentGroupFieldMapper.map(reader);
                     }
                  });
               }
            });
            return new GetOutAppContentGroupsQuery.GetOutAppContentGroups(__typename, outAppContentGroups);
         }
      }
   }

   /**
    * Common view of a content group in the response. Only __typename and the marshaller are
    * shared, so callers must test for AsBrowseContentGroup to reach the group's id, name, marker
    * and content.
    */
   public interface OutAppContentGroup {
      String __typename();

      ResponseFieldMarshaller marshaller();

      /**
       * Picks the concrete group class from the element's __typename, holding one mapper for each
       * possible outcome.
       */
      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.OutAppContentGroup> {
         public static final ResponseField[] $responseFields;
         /**
          * Used when the element's __typename matches the BrowseContentGroup type condition.
          */
         public final GetOutAppContentGroupsQuery.AsBrowseContentGroup.Mapper asBrowseContentGroupFieldMapper = new GetOutAppContentGroupsQuery.AsBrowseContentGroup.Mapper();
         /**
          * Fallback used for every other typename; it reads nothing beyond __typename.
          */
         public final GetOutAppContentGroupsQuery.AsOutAppContentGroups.Mapper asOutAppContentGroupsFieldMapper = new GetOutAppContentGroupsQuery.AsOutAppContentGroups.Mapper();

         public GetOutAppContentGroupsQuery.OutAppContentGroup map(ResponseReader reader) {
            // readFragment checks the condition in $responseFields[0] against the element's
            // __typename and calls the reader only on a match, returning null otherwise; the null
            // is what sends control to the fallback below.
            GetOutAppContentGroupsQuery.OutAppContentGroup outAppContentGroup = (GetOutAppContentGroupsQuery.OutAppContentGroup)reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.AsBrowseContentGroup>() {
               public GetOutAppContentGroupsQuery.AsBrowseContentGroup read(ResponseReader reader) {
                  return GetOutAppContentGroupsQuery.OutAppContentGroup.Mapper.this.asBrowseContentGroupFieldMapper.map(reader);
               }
            });
            // Groups of any other type only carry their __typename.
            return outAppContentGroup != null ? outAppContentGroup : this.asOutAppContentGroupsFieldMapper.map(reader);
         }

         static {
            // One entry, whose type condition names BrowseContentGroup; index 0 is how map()
            // refers to it.
            $responseFields = new ResponseField[]{ResponseField.forFragment("__typename", "__typename", Arrays.asList(ResponseField.Condition.typeCondition(new String[]{"BrowseContentGroup"})))};
         }
      }
   }

   /**
    * Fallback group variant for any typename other than BrowseContentGroup: it holds the typename
    * and nothing else.
    */
   public static class AsOutAppContentGroups implements GetOutAppContentGroupsQuery.OutAppContentGroup {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * A null typename throws a NullPointerException, so every fallback group carries a type
       * name.
       */
      public AsOutAppContentGroups(String __typename) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Writes only __typename, so a fallback group writes back exactly the one field that was
       * read.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsOutAppContentGroups.$responseFields[0], GetOutAppContentGroupsQuery.AsOutAppContentGroups.this.__typename);
            }
         };
      }

      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsOutAppContentGroups{__typename=" + this.__typename + "}";
         }

         return this.$toString;
      }

      /**
       * Equality needs the same class and typename; an AsBrowseContentGroup with the same typename
       * is never equal to this.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsOutAppContentGroups) {
            GetOutAppContentGroupsQuery.AsOutAppContentGroups that = (GetOutAppContentGroupsQuery.AsOutAppContentGroups)o;
            return this.__typename.equals(that.__typename);
         } else {
            return false;
         }
      }

      /**
       * Single-field hash: 1000003 ^ __typename.hashCode(), for example 999938 for the typename
       * "A".
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Only __typename, marked non-optional.
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList())};
      }

      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsOutAppContentGroups> {
         /**
          * Reads the typename and builds the object; a missing typename reaches the constructor as
          * null and is rejected there.
          */
         public GetOutAppContentGroupsQuery.AsOutAppContentGroups map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsOutAppContentGroups.$responseFields[0]);
            return new GetOutAppContentGroupsQuery.AsOutAppContentGroups(__typename);
         }
      }
   }

   /**
    * Group variant chosen when __typename matches BrowseContentGroup. It carries the group id,
    * name, marker and an ordered list of content items, each resolved to its own variant.
    */
   public static class AsBrowseContentGroup implements GetOutAppContentGroupsQuery.OutAppContentGroup {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public final String contentGroupId;
      public final String contentGroupName;
      public final String refMarker;
      public final List<GetOutAppContentGroupsQuery.PrioritizedContent> prioritizedContent;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * __typename and prioritizedContent are required. contentGroupId, contentGroupName and
       * refMarker may be null, matching their optional flags in $responseFields and the
       * null-tolerant equals and hashCode.
       */
      public AsBrowseContentGroup(String __typename, String contentGroupId, String contentGroupName, String refMarker, List<GetOutAppContentGroupsQuery.PrioritizedContent> prioritizedContent) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
         this.contentGroupId = contentGroupId;
         this.contentGroupName = contentGroupName;
         this.refMarker = refMarker;
         this.prioritizedContent = (List)Utils.checkNotNull(prioritizedContent, "prioritizedContent == null");
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Fields are written in index order 0 to 4, each through the writer method that matches how
       * the mapper reads it: custom for the id, string for the two names, list for the content.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[0], GetOutAppContentGroupsQuery.AsBrowseContentGroup.this.__typename);
               // The id goes through writeCustom with the ID field entry at index 1, so the
               // registered ID adapter encodes it, just as readCustomType decodes it.
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[1], GetOutAppContentGroupsQuery.AsBrowseContentGroup.this.contentGroupId);
               writer.writeString(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[2], GetOutAppContentGroupsQuery.AsBrowseContentGroup.this.contentGroupName);
               writer.writeString(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[3], GetOutAppContentGroupsQuery.AsBrowseContentGroup.this.refMarker);
               // Each content item writes itself through its own marshaller, so the variant
               // decides the fields, from one typename-only field up to five.
               writer.writeList(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[4], GetOutAppContentGroupsQuery.AsBrowseContentGroup.this.prioritizedContent, new ResponseWriter.ListWriter() {
                  public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                     Iterator iterator = items.iterator();

                     while(iterator.hasNext()) {
                        GetOutAppContentGroupsQuery.PrioritizedContent $item = (GetOutAppContentGroupsQuery.PrioritizedContent)iterator.next();
                        listItemWriter.writeObject($item.marshaller());
                     }

                  }
               });
            }
         };
      }

      /**
       * Built once and then reused; null optional fields appear as the text null.
       */
      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsBrowseContentGroup{__typename=" + this.__typename + ", contentGroupId=" + this.contentGroupId + ", contentGroupName=" + this.contentGroupName + ", refMarker=" + this.refMarker + ", prioritizedContent=" + this.prioritizedContent + "}";
         }

         return this.$toString;
      }

      /**
       * Nullable fields are compared null-safely (both null counts as equal); required fields are
       * compared directly.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsBrowseContentGroup) {
            GetOutAppContentGroupsQuery.AsBrowseContentGroup that = (GetOutAppContentGroupsQuery.AsBrowseContentGroup)o;
            return this.__typename.equals(that.__typename) && (this.contentGroupId == null ? that.contentGroupId == null : this.contentGroupId.equals(that.contentGroupId)) && (this.contentGroupName == null ? that.contentGroupName == null : this.contentGroupName.equals(that.contentGroupName)) && (this.refMarker == null ? that.refMarker == null : this.refMarker.equals(that.refMarker)) && this.prioritizedContent.equals(that.prioritizedContent);
         } else {
            return false;
         }
      }

      /**
       * Five rounds of multiply-then-XOR; a null optional field adds 0 in its round, so a group
       * with no id and one with an id whose hash is 0 differ only in the other fields.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.contentGroupId == null ? 0 : this.contentGroupId.hashCode();
            h *= 1000003;
            h ^= this.contentGroupName == null ? 0 : this.contentGroupName.hashCode();
            h *= 1000003;
            h ^= this.refMarker == null ? 0 : this.refMarker.hashCode();
            h *= 1000003;
            h ^= this.prioritizedContent.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Order fixes the indices used everywhere in this class: 0 __typename, 1 contentGroupId
         // (custom ID), 2 contentGroupName, 3 refMarker, 4 prioritizedContent. Entries 1 to 3 are
         // marked optional; 0 and 4 are not.
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("contentGroupId", "contentGroupId", (Map)null, true, CustomType.ID, Collections.emptyList()), ResponseField.forString("contentGroupName", "contentGroupName", (Map)null, true, Collections.emptyList()), ResponseField.forString("refMarker", "refMarker", (Map)null, true, Collections.emptyList()), ResponseField.forList("prioritizedContent", "prioritizedContent", (Map)null, false, Collections.emptyList())};
      }

      /**
       * Reads one browse group; its content-item mapper is built once and reused for every item in
       * the list.
       */
      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsBrowseContentGroup> {
         public final GetOutAppContentGroupsQuery.PrioritizedContent.Mapper prioritizedContentFieldMapper = new GetOutAppContentGroupsQuery.PrioritizedContent.Mapper();

         public GetOutAppContentGroupsQuery.AsBrowseContentGroup map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[0]);
            // The value produced for the ID custom type is cast to String, so the adapter used for
            // ID must return a String here or the cast fails.
            String contentGroupId = (String)reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[1]);
            String contentGroupName = reader.readString(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[2]);
            String refMarker = reader.readString(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[3]);
            // Each element is read as a nested object and dispatched through
            // PrioritizedContent.Mapper, which returns a concrete item variant, keeping list
            // order.
            List<GetOutAppContentGroupsQuery.PrioritizedContent> prioritizedContent = reader.readList(GetOutAppContentGroupsQuery.AsBrowseContentGroup.$responseFields[4], new ResponseReader.ListReader<GetOutAppContentGroupsQuery.PrioritizedContent>() {
               public GetOutAppContentGroupsQuery.PrioritizedContent read(ResponseReader.ListItemReader reader) {
                  return (GetOutAppContentGroupsQuery.PrioritizedContent)reader.readObject(new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.PrioritizedContent>() {
                     public GetOutAppContentGroupsQuery.PrioritizedContent read(ResponseReader reader) {
                        return GetOutAppContentGroupsQuery.AsBrowseContentGroup.Mapper.this.prioritizedContentFieldMapper.map(reader);
                     }
                  });
               }
            });
            // Passes all five values to the constructor, which throws if __typename or the list is
            // null.
            return new GetOutAppContentGroupsQuery.AsBrowseContentGroup(__typename, contentGroupId, contentGroupName, refMarker, prioritizedContent);
         }
      }
   }

   /**
    * Common view of one content item. Only __typename and the marshaller are shared; the id, name
    * and image fields live on the concrete variants, which callers reach by type test.
    */
   public interface PrioritizedContent {
      String __typename();

      ResponseFieldMarshaller marshaller();

      /**
       * Tries four type conditions in a fixed order and falls back to a typename-only item; it
       * holds one mapper for each outcome.
       */
      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.PrioritizedContent> {
         public static final ResponseField[] $responseFields;
         public final GetOutAppContentGroupsQuery.AsSeason.Mapper asSeasonFieldMapper = new GetOutAppContentGroupsQuery.AsSeason.Mapper();
         public final GetOutAppContentGroupsQuery.AsMovieContent.Mapper asMovieContentFieldMapper = new GetOutAppContentGroupsQuery.AsMovieContent.Mapper();
         public final GetOutAppContentGroupsQuery.AsSeries.Mapper asSeriesFieldMapper = new GetOutAppContentGroupsQuery.AsSeries.Mapper();
         public final GetOutAppContentGroupsQuery.AsLinearContent.Mapper asLinearContentFieldMapper = new GetOutAppContentGroupsQuery.AsLinearContent.Mapper();
         /**
          * Fallback mapper, used only when none of the four fragments in $responseFields matches.
          */
         public final GetOutAppContentGroupsQuery.AsBrowseElement.Mapper asBrowseElementFieldMapper = new GetOutAppContentGroupsQuery.AsBrowseElement.Mapper();

         /**
          * A chain of readFragment calls over $responseFields[0] to [3]: Season, then
          * MovieContent, then Series, then LinearContent. The first non-null result is returned
          * and the rest are skipped, so an item with __typename "Series" fails the first two
          * checks and is built by asSeriesFieldMapper.
          */
         public GetOutAppContentGroupsQuery.PrioritizedContent map(ResponseReader reader) {
            GetOutAppContentGroupsQuery.PrioritizedContent prioritizedContent = (GetOutAppContentGroupsQuery.PrioritizedContent)reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.AsSeason>() {
               public GetOutAppContentGroupsQuery.AsSeason read(ResponseReader reader) {
                  return GetOutAppContentGroupsQuery.PrioritizedContent.Mapper.this.asSeasonFieldMapper.map(reader);
               }
            });
            // A match on Season ends the search at once; without this return a later mapper could
            // read the same element again.
            if (prioritizedContent != null) {
               return prioritizedContent;
            } else {
               prioritizedContent = (GetOutAppContentGroupsQuery.PrioritizedContent)reader.readFragment($responseFields[1], new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.AsMovieContent>() {
                  public GetOutAppContentGroupsQuery.AsMovieContent read(ResponseReader reader) {
                     return GetOutAppContentGroupsQuery.PrioritizedContent.Mapper.this.asMovieContentFieldMapper.map(reader);
                  }
               });
               // Second check: reached only when the typename was not Season.
               if (prioritizedContent != null) {
                  return prioritizedContent;
               } else {
                  prioritizedContent = (GetOutAppContentGroupsQuery.PrioritizedContent)reader.readFragment($responseFields[2], new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.AsSeries>() {
                     public GetOutAppContentGroupsQuery.AsSeries read(ResponseReader reader) {
                        return GetOutAppContentGroupsQuery.PrioritizedContent.Mapper.this.asSeriesFieldMapper.map(reader);
                     }
                  });
                  // Third check: reached only when the typename was neither Season nor
                  // MovieContent.
                  if (prioritizedContent != null) {
                     return prioritizedContent;
                  } else {
                     // Last fragment check; a null here means none of the four conditions matched.
                     prioritizedContent = (GetOutAppContentGroupsQuery.PrioritizedContent)reader.readFragment($responseFields[3], new ResponseReader.ObjectReader<GetOutAppContentGroupsQuery.AsLinearContent>() {
                        public GetOutAppContentGroupsQuery.AsLinearContent read(ResponseReader reader) {
                           return GetOutAppContentGroupsQuery.PrioritizedContent.Mapper.this.asLinearContentFieldMapper.map(reader);
                        }
                     });
                     // No fragment matched: keep only the __typename.
                     return (GetOutAppContentGroupsQuery.PrioritizedContent)(prioritizedContent != null ? prioritizedContent : this.asBrowseElementFieldMapper.map(reader));
                  }
               }
            }
         }

         static {
            // The list order is the order in which map() tries the fragments, and map() refers to
            // each entry by index. Reordering the entries changes which mapper runs for which
            // index unless map() is changed to match.
            $responseFields = new ResponseField[]{ResponseField.forFragment("__typename", "__typename", Arrays.asList(ResponseField.Condition.typeCondition(new String[]{"Season"}))), ResponseField.forFragment("__typename", "__typename", Arrays.asList(ResponseField.Condition.typeCondition(new String[]{"MovieContent"}))), ResponseField.forFragment("__typename", "__typename", Arrays.asList(ResponseField.Condition.typeCondition(new String[]{"Series"}))), ResponseField.forFragment("__typename", "__typename", Arrays.asList(ResponseField.Condition.typeCondition(new String[]{"LinearContent"})))};
         }
      }
   }

   /**
    * Fallback item variant for a typename that none of the four content fragments names; it holds
    * only that typename.
    */
   public static class AsBrowseElement implements GetOutAppContentGroupsQuery.PrioritizedContent {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * Rejects a null typename, which is the only data this variant has.
       */
      public AsBrowseElement(String __typename) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Writes only __typename, the one field this fallback ever reads.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsBrowseElement.$responseFields[0], GetOutAppContentGroupsQuery.AsBrowseElement.this.__typename);
            }
         };
      }

      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsBrowseElement{__typename=" + this.__typename + "}";
         }

         return this.$toString;
      }

      /**
       * Equal only to another AsBrowseElement with the same typename.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsBrowseElement) {
            GetOutAppContentGroupsQuery.AsBrowseElement that = (GetOutAppContentGroupsQuery.AsBrowseElement)o;
            return this.__typename.equals(that.__typename);
         } else {
            return false;
         }
      }

      /**
       * Example: a typename "A" has hash 65, and 1000003 ^ 65 is 999938, which is stored and
       * returned on every later call.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // A single non-optional __typename entry.
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList())};
      }

      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsBrowseElement> {
         /**
          * Reads only the typename; any other fields the element has are left unread.
          */
         public GetOutAppContentGroupsQuery.AsBrowseElement map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsBrowseElement.$responseFields[0]);
            return new GetOutAppContentGroupsQuery.AsBrowseElement(__typename);
         }
      }
   }

   /**
    * Item variant for the LinearContent fragment: required typename, id, name and content type,
    * plus an optional images value.
    */
   public static class AsLinearContent implements GetOutAppContentGroupsQuery.PrioritizedContent {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public final String contentId;
      public final String name;
      public final ContentType contentType;
      /**
       * Comes from the MAP custom type and is kept as an untyped Object; it may be null.
       */
      public final Object images;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * contentId, name and contentType must all be non-null or a NullPointerException is thrown;
       * images is stored as given, null included.
       */
      public AsLinearContent(String __typename, String contentId, String name, ContentType contentType, Object images) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
         this.contentId = (String)Utils.checkNotNull(contentId, "contentId == null");
         this.name = (String)Utils.checkNotNull(name, "name == null");
         this.contentType = (ContentType)Utils.checkNotNull(contentType, "contentType == null");
         this.images = images;
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Writes the fields in $responseFields index order; the content type goes out as its
       * rawValue string and images through the MAP custom adapter.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[0], GetOutAppContentGroupsQuery.AsLinearContent.this.__typename);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[1], GetOutAppContentGroupsQuery.AsLinearContent.this.contentId);
               writer.writeString(GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[2], GetOutAppContentGroupsQuery.AsLinearContent.this.name);
               // The enum goes back to the same string form the mapper read, so a write followed
               // by a read gives the same constant.
               writer.writeString(GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[3], GetOutAppContentGroupsQuery.AsLinearContent.this.contentType.rawValue);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[4], GetOutAppContentGroupsQuery.AsLinearContent.this.images);
            }
         };
      }

      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsLinearContent{__typename=" + this.__typename + ", contentId=" + this.contentId + ", name=" + this.name + ", contentType=" + this.contentType + ", images=" + this.images + "}";
         }

         return this.$toString;
      }

      /**
       * All required fields are compared directly; only images is compared null-safely.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsLinearContent) {
            GetOutAppContentGroupsQuery.AsLinearContent that = (GetOutAppContentGroupsQuery.AsLinearContent)o;
            return this.__typename.equals(that.__typename) && this.contentId.equals(that.contentId) && this.name.equals(that.name) && this.contentType.equals(that.contentType) && (this.images == null ? that.images == null : this.images.equals(that.images));
         } else {
            return false;
         }
      }

      /**
       * Hash over five fields in declaration order; a null images contributes 0 in the last round.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.contentId.hashCode();
            h *= 1000003;
            h ^= this.name.hashCode();
            h *= 1000003;
            h ^= this.contentType.hashCode();
            h *= 1000003;
            h ^= this.images == null ? 0 : this.images.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Indices: 0 __typename, 1 contentId (custom ID), 2 name, 3 contentType (read as a plain
         // string), 4 images (custom MAP, the only optional entry).
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("contentId", "contentId", (Map)null, false, CustomType.ID, Collections.emptyList()), ResponseField.forString("name", "name", (Map)null, false, Collections.emptyList()), ResponseField.forString("contentType", "contentType", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("images", "images", (Map)null, true, CustomType.MAP, Collections.emptyList())};
      }

      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsLinearContent> {
         /**
          * Reads the fields by index and builds the item; the constructor enforces which ones may
          * be missing.
          */
         public GetOutAppContentGroupsQuery.AsLinearContent map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[0]);
            // Cast to String, so the adapter for ID must return a String.
            String contentId = (String)reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[1]);
            String name = reader.readString(GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[2]);
            // Read as a raw string and only converted to the enum when the item is built.
            String contentType = reader.readString(GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[3]);
            Object images = reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsLinearContent.$responseFields[4]);
            // safeValueOf runs only for a non-null string. A missing contentType is passed on as
            // null and then rejected by the constructor's non-null check.
            return new GetOutAppContentGroupsQuery.AsLinearContent(__typename, contentId, name, contentType != null ? ContentType.safeValueOf(contentType) : null, images);
         }
      }
   }

   /**
    * Item variant for the Series fragment: required typename, id and name, plus an optional images
    * value; it has no content type.
    */
   public static class AsSeries implements GetOutAppContentGroupsQuery.PrioritizedContent {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public final String seriesId;
      public final String name;
      public final Object images;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * seriesId and name are required along with the typename; images may be null.
       */
      public AsSeries(String __typename, String seriesId, String name, Object images) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
         this.seriesId = (String)Utils.checkNotNull(seriesId, "seriesId == null");
         this.name = (String)Utils.checkNotNull(name, "name == null");
         this.images = images;
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Index order 0 to 3: typename, the ID-typed series id, name, then images through the MAP
       * adapter.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsSeries.$responseFields[0], GetOutAppContentGroupsQuery.AsSeries.this.__typename);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeries.$responseFields[1], GetOutAppContentGroupsQuery.AsSeries.this.seriesId);
               writer.writeString(GetOutAppContentGroupsQuery.AsSeries.$responseFields[2], GetOutAppContentGroupsQuery.AsSeries.this.name);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeries.$responseFields[3], GetOutAppContentGroupsQuery.AsSeries.this.images);
            }
         };
      }

      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsSeries{__typename=" + this.__typename + ", seriesId=" + this.seriesId + ", name=" + this.name + ", images=" + this.images + "}";
         }

         return this.$toString;
      }

      /**
       * Same class and same field values; a Season with matching values is still a different class
       * and never equal.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsSeries) {
            GetOutAppContentGroupsQuery.AsSeries that = (GetOutAppContentGroupsQuery.AsSeries)o;
            return this.__typename.equals(that.__typename) && this.seriesId.equals(that.seriesId) && this.name.equals(that.name) && (this.images == null ? that.images == null : this.images.equals(that.images));
         } else {
            return false;
         }
      }

      /**
       * Four rounds of multiply-then-XOR, with 0 standing in for a null images.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.seriesId.hashCode();
            h *= 1000003;
            h ^= this.name.hashCode();
            h *= 1000003;
            h ^= this.images == null ? 0 : this.images.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Indices: 0 __typename, 1 seriesId (custom ID), 2 name, 3 images (custom MAP, optional).
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("seriesId", "seriesId", (Map)null, false, CustomType.ID, Collections.emptyList()), ResponseField.forString("name", "name", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("images", "images", (Map)null, true, CustomType.MAP, Collections.emptyList())};
      }

      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsSeries> {
         /**
          * Reads four fields by index; the id cast needs the ID adapter to return a String.
          */
         public GetOutAppContentGroupsQuery.AsSeries map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsSeries.$responseFields[0]);
            String seriesId = (String)reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeries.$responseFields[1]);
            String name = reader.readString(GetOutAppContentGroupsQuery.AsSeries.$responseFields[2]);
            Object images = reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeries.$responseFields[3]);
            return new GetOutAppContentGroupsQuery.AsSeries(__typename, seriesId, name, images);
         }
      }
   }

   /**
    * Item variant for the MovieContent fragment. It has the same fields as AsLinearContent but
    * declares contentType before name, following the order in the query text.
    */
   public static class AsMovieContent implements GetOutAppContentGroupsQuery.PrioritizedContent {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public final String contentId;
      public final ContentType contentType;
      public final String name;
      public final Object images;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * contentId, contentType and name are required; only images may be null.
       */
      public AsMovieContent(String __typename, String contentId, ContentType contentType, String name, Object images) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
         this.contentId = (String)Utils.checkNotNull(contentId, "contentId == null");
         this.contentType = (ContentType)Utils.checkNotNull(contentType, "contentType == null");
         this.name = (String)Utils.checkNotNull(name, "name == null");
         this.images = images;
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Field indices here put contentType at 2 and name at 3, the reverse of AsLinearContent, so
       * the two classes' index numbers cannot be used for each other.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[0], GetOutAppContentGroupsQuery.AsMovieContent.this.__typename);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[1], GetOutAppContentGroupsQuery.AsMovieContent.this.contentId);
               // Writes the enum's rawValue, the same string form the mapper reads back.
               writer.writeString(GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[2], GetOutAppContentGroupsQuery.AsMovieContent.this.contentType.rawValue);
               writer.writeString(GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[3], GetOutAppContentGroupsQuery.AsMovieContent.this.name);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[4], GetOutAppContentGroupsQuery.AsMovieContent.this.images);
            }
         };
      }

      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsMovieContent{__typename=" + this.__typename + ", contentId=" + this.contentId + ", contentType=" + this.contentType + ", name=" + this.name + ", images=" + this.images + "}";
         }

         return this.$toString;
      }

      /**
       * Required fields compared directly, images null-safely; the comparison order follows the
       * fields, with contentType before name.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsMovieContent) {
            GetOutAppContentGroupsQuery.AsMovieContent that = (GetOutAppContentGroupsQuery.AsMovieContent)o;
            return this.__typename.equals(that.__typename) && this.contentId.equals(that.contentId) && this.contentType.equals(that.contentType) && this.name.equals(that.name) && (this.images == null ? that.images == null : this.images.equals(that.images));
         } else {
            return false;
         }
      }

      /**
       * Hash rounds follow this class's field order, so a movie and a linear item with equal
       * values generally hash differently.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.contentId.hashCode();
            h *= 1000003;
            h ^= this.contentType.hashCode();
            h *= 1000003;
            h ^= this.name.hashCode();
            h *= 1000003;
            h ^= this.images == null ? 0 : this.images.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Indices: 0 __typename, 1 contentId (custom ID), 2 contentType (plain string), 3 name, 4
         // images (custom MAP, optional).
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("contentId", "contentId", (Map)null, false, CustomType.ID, Collections.emptyList()), ResponseField.forString("contentType", "contentType", (Map)null, false, Collections.emptyList()), ResponseField.forString("name", "name", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("images", "images", (Map)null, true, CustomType.MAP, Collections.emptyList())};
      }

      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsMovieContent> {
         /**
          * Reads each field at this class's own indices; using AsLinearContent's indices here
          * would swap name and contentType.
          */
         public GetOutAppContentGroupsQuery.AsMovieContent map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[0]);
            String contentId = (String)reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[1]);
            String contentType = reader.readString(GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[2]);
            String name = reader.readString(GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[3]);
            Object images = reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsMovieContent.$responseFields[4]);
            // A non-null raw type string is turned into the enum with safeValueOf; a missing one
            // arrives as null and the constructor rejects it.
            return new GetOutAppContentGroupsQuery.AsMovieContent(__typename, contentId, contentType != null ? ContentType.safeValueOf(contentType) : null, name, images);
         }
      }
   }

   /**
    * Item variant for the Season fragment: required typename, season id and name, plus an optional
    * images value.
    */
   public static class AsSeason implements GetOutAppContentGroupsQuery.PrioritizedContent {
      public static final ResponseField[] $responseFields;
      public final String __typename;
      public final String seasonId;
      public final String name;
      public final Object images;
      public transient volatile String $toString;
      public transient volatile int $hashCode;
      public transient volatile boolean $hashCodeMemoized;

      /**
       * seasonId and name must be non-null, as must the typename; images may be null.
       */
      public AsSeason(String __typename, String seasonId, String name, Object images) {
         this.__typename = (String)Utils.checkNotNull(__typename, "__typename == null");
         this.seasonId = (String)Utils.checkNotNull(seasonId, "seasonId == null");
         this.name = (String)Utils.checkNotNull(name, "name == null");
         this.images = images;
      }

      public String __typename() {
         return this.__typename;
      }

      /**
       * Writes index 0 to 3 in order; the id and images go through their custom-type adapters, the
       * others as strings.
       */
      public ResponseFieldMarshaller marshaller() {
         return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
               writer.writeString(GetOutAppContentGroupsQuery.AsSeason.$responseFields[0], GetOutAppContentGroupsQuery.AsSeason.this.__typename);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeason.$responseFields[1], GetOutAppContentGroupsQuery.AsSeason.this.seasonId);
               writer.writeString(GetOutAppContentGroupsQuery.AsSeason.$responseFields[2], GetOutAppContentGroupsQuery.AsSeason.this.name);
               writer.writeCustom((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeason.$responseFields[3], GetOutAppContentGroupsQuery.AsSeason.this.images);
            }
         };
      }

      public String toString() {
         if (this.$toString == null) {
            this.$toString = "AsSeason{__typename=" + this.__typename + ", seasonId=" + this.seasonId + ", name=" + this.name + ", images=" + this.images + "}";
         }

         return this.$toString;
      }

      /**
       * Same class and same field values, with images compared null-safely.
       */
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (o instanceof GetOutAppContentGroupsQuery.AsSeason) {
            GetOutAppContentGroupsQuery.AsSeason that = (GetOutAppContentGroupsQuery.AsSeason)o;
            return this.__typename.equals(that.__typename) && this.seasonId.equals(that.seasonId) && this.name.equals(that.name) && (this.images == null ? that.images == null : this.images.equals(that.images));
         } else {
            return false;
         }
      }

      /**
       * Four multiply-then-XOR rounds in field order; a null images adds 0.
       */
      public int hashCode() {
         if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.seasonId.hashCode();
            h *= 1000003;
            h ^= this.name.hashCode();
            h *= 1000003;
            h ^= this.images == null ? 0 : this.images.hashCode();
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
         }

         return this.$hashCode;
      }

      static {
         // Indices: 0 __typename, 1 seasonId (custom ID), 2 name, 3 images (custom MAP, the only
         // optional entry).
         $responseFields = new ResponseField[]{ResponseField.forString("__typename", "__typename", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("seasonId", "seasonId", (Map)null, false, CustomType.ID, Collections.emptyList()), ResponseField.forString("name", "name", (Map)null, false, Collections.emptyList()), ResponseField.forCustomType("images", "images", (Map)null, true, CustomType.MAP, Collections.emptyList())};
      }

      public static final class Mapper implements ResponseFieldMapper<GetOutAppContentGroupsQuery.AsSeason> {
         /**
          * First variant tried by PrioritizedContent.Mapper; reads the four fields by index,
          * casting the ID value to String.
          */
         public GetOutAppContentGroupsQuery.AsSeason map(ResponseReader reader) {
            String __typename = reader.readString(GetOutAppContentGroupsQuery.AsSeason.$responseFields[0]);
            String seasonId = (String)reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeason.$responseFields[1]);
            String name = reader.readString(GetOutAppContentGroupsQuery.AsSeason.$responseFields[2]);
            Object images = reader.readCustomType((ResponseField.CustomTypeField)GetOutAppContentGroupsQuery.AsSeason.$responseFields[3]);
            return new GetOutAppContentGroupsQuery.AsSeason(__typename, seasonId, name, images);
         }
      }
   }
}
