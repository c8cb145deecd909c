/*
 * Describes one GraphQL query that asks for the "next up" list for a content item, plus the typed
 * model used to build its request and read its response. The constructor checks the device locale,
 * content id and optional list size, then packs them into Variables, which supplies them as a
 * value map and writes them into the request body next to the minified query document. On the way
 * back, parse hands the JSON to the library parser, which runs Data.Mapper, then GetNextUp.Mapper,
 * then PrioritizedContent.Mapper once per list item. That last mapper picks AsMovieContent,
 * AsEpisode or the bare AsContent from the item's type name. Each model class is immutable once
 * built, caches its toString and hashCode in transient volatile fields, and can write itself back
 * out through a marshaller that uses the same field table as its mapper.
 */
package com.amazon.imdb.tv;

import okio.BufferedSource;
import okio.Buffer;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.Response;
import com.amazon.imdb.tv.type.ContentType;
import com.amazon.imdb.tv.type.CustomType;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data fills both the raw-data and wrapped-data slots of the Query type, which is why wrapData
 * below returns its argument unchanged.
 */
public final class GetNextUpQuery implements Query<GetNextUpQuery.Data, GetNextUpQuery.Data, GetNextUpQuery.Variables> {
  /**
   * Fixed identifier returned by operationId(); the request composer reads it from this object
   * through that method.
   */
  public static final String OPERATION_ID =
      "fa1d53664447231d6370d50d3743d911fa654b3a3012d266ae5a7786af761f41";

  /**
   * Minified once at class load and returned unchanged by queryDocument(). $deviceLocale and
   * $contentId are non-null (String!, ID!), while $contentSize is a nullable Int, which matches
   * Variables leaving contentSize out when its Input is undefined. Each selection here must have a
   * matching entry in a $responseFields table below, because the mappers read the response only by
   * those field names.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
      "query getNextUp($deviceLocale: String!, $contentId: ID!, $contentSize: Int) {\n"
          + "  getNextUp(applicationContextInput: {deviceLocale: $deviceLocale}, contentId: $contentId, contentListSize: $contentSize) {\n"
          + "    __typename\n"
          + "    prioritizedContent {\n"
          + "      __typename\n"
          + "      ... on MovieContent {\n"
          + "        contentId\n"
          + "        contentType\n"
          + "        name\n"
          + "        images\n"
          + "        regulatoryRating\n"
          + "        watchedPercentage\n"
          + "        description {\n"
          + "          __typename\n"
          + "          contentLengthInSeconds\n"
          + "        }\n"
          + "        timecode {\n"
          + "          __typename\n"
          + "          endCreditsTime\n"
          + "        }\n"
          + "        itemProducerID\n"
          + "      }\n"
          + "      ... on Episode {\n"
          + "        contentId\n"
          + "        contentType\n"
          + "        name\n"
          + "        episodeImages\n"
          + "        regulatoryRating\n"
          + "        watchedPercentage\n"
          + "        description {\n"
          + "          __typename\n"
          + "          contentLengthInSeconds\n"
          + "        }\n"
          + "        seriesName\n"
          + "        seasonNumber\n"
          + "        episodeNumber\n"
          + "        timecode {\n"
          + "          __typename\n"
          + "          endCreditsTime\n"
          + "        }\n"
          + "        itemProducerID\n"
          + "      }\n"
          + "    }\n"
          + "  }\n"
          + "}");

  /**
   * Returns the same name as the operation declared in QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "getNextUp";
    }
  };

  /**
   * Built once in the constructor and never replaced, so the query's inputs are fixed for the life
   * of the object.
   */
  public final GetNextUpQuery.Variables variables;

  /**
   * contentSize is an Input wrapper, so "no list size" is expressed by an undefined Input rather
   * than null; a null for any of the three arguments fails in checkNotNull with the message given.
   */
  public GetNextUpQuery(@NotNull String deviceLocale, @NotNull String contentId,
      @NotNull Input<Integer> contentSize) {
    Utils.checkNotNull(deviceLocale, "deviceLocale == null");
    Utils.checkNotNull(contentId, "contentId == null");
    Utils.checkNotNull(contentSize, "contentSize == null");
    // The checks must come first because the Variables constructor checks nothing itself and
    // dereferences contentSize to read its defined flag.
    variables = new GetNextUpQuery.Variables(deviceLocale, contentId, contentSize);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public GetNextUpQuery.Data wrapData(GetNextUpQuery.Data data) {
    return data;
  }

  @Override
  public GetNextUpQuery.Variables variables() {
    return variables;
  }

  /**
   * Each call builds a fresh mapper tree; every mapper holds its child mappers as final fields and
   * reuses them for every object it reads.
   */
  @Override
  public ResponseFieldMapper<GetNextUpQuery.Data> responseFieldMapper() {
    return new GetNextUpQuery.Data.Mapper();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Passes fixed flag values and the caller's scalar adapters to the composer, which reads the
    // id, document and variables from this query.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(boolean withQueryDocument,
      boolean autoPersistQueries, ScalarTypeAdapters scalarTypeAdapters) {
    // Passes the caller's two flags to the composer in the order this method receives them.
    return OperationRequestBodyComposer.compose(this, withQueryDocument, autoPersistQueries,
        scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    // Same fixed flags as the adapter-taking overload, but with the library's default scalar
    // adapters.
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<GetNextUpQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // The library parser reads the JSON envelope and calls responseFieldMapper() to turn the data
    // part into a Data tree.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<GetNextUpQuery.Data> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Copies the bytes into a new okio Buffer so the BufferedSource overload does all the parsing.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<GetNextUpQuery.Data> parse(BufferedSource source) throws IOException {
    // Uses the default scalar adapters, which decide the Java form of the ID, MAP and LONG custom
    // types read below.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<GetNextUpQuery.Data> parse(ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Root of the response tree: holds the single getNextUp object and exposes a marshaller that
   * writes it back in the same shape.
   */
  public static class Data implements Operation.Data {
    /**
     * The argument map mirrors the call in QUERY_DOCUMENT: applicationContextInput is a nested
     * object whose deviceLocale refers to the variable of that name, and contentListSize refers to
     * the variable named contentSize, so the argument and variable names differ. The false marks
     * the field as non-optional.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forObject("getNextUp", "getNextUp", new UnmodifiableMapBuilder<String, Object>(3)
      .put("applicationContextInput", new UnmodifiableMapBuilder<String, Object>(1)
          .put("deviceLocale", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "deviceLocale")
        .build())
        .build())
      .put("contentId", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "contentId")
        .build())
      .put("contentListSize", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "contentSize")
        .build())
      .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final GetNextUpQuery.GetNextUp getNextUp;

    /**
     * Cached toString result; transient so it is not serialized, volatile so a value written by
     * one thread is seen by others. Two threads may both build it, but they produce the same
     * string because every field is final.
     */
    public transient volatile String $toString;

    /**
     * Holds the memoized hash; only read once $hashCodeMemoized is true, so a real hash of 0 is
     * still cached correctly.
     */
    public transient volatile int $hashCode;

    /**
     * Written after $hashCode, so a thread that reads true here through this volatile field also
     * sees the stored hash.
     */
    public transient volatile boolean $hashCodeMemoized;

    public Data(@NotNull GetNextUpQuery.GetNextUp getNextUp) {
      // A response whose getNextUp is null fails here, since the mapper passes whatever it read
      // straight to this constructor.
      this.getNextUp = Utils.checkNotNull(getNextUp, "getNextUp == null");
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Delegates to the child's own marshaller so the output nests exactly as the response
          // did.
          writer.writeObject($responseFields[0], getNextUp.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      // Built lazily on first call; since fields are final the cached string stays valid for the
      // object's lifetime.
      if ($toString == null) {
        $toString = "Data{"
          + "getNextUp=" + getNextUp
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Compares only the single field; any non-Data argument, including null, gives false.
      if (o instanceof Data) {
        GetNextUpQuery.Data that = (GetNextUpQuery.Data) o;
        return this.getNextUp.equals(that.getNextUp);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Starts at 1, multiplies by 1000003 and XORs in each field hash, wrapping on int overflow.
      // With one field whose hash is 0, the result is 1 * 1000003 ^ 0 = 1000003.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= getNextUp.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused for every read it performs.
       */
      public final GetNextUpQuery.GetNextUp.Mapper getNextUpFieldMapper = new GetNextUpQuery.GetNextUp.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The callback receives a reader positioned inside the getNextUp object and hands it to
        // the child mapper.
        final GetNextUpQuery.GetNextUp getNextUp = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<GetNextUpQuery.GetNextUp>() {
          @Override
          public GetNextUpQuery.GetNextUp read(ResponseReader reader) {
            return getNextUpFieldMapper.map(reader);
          }
        });
        return new Data(getNextUp);
      }
    }
  }

  /**
   * Holds the type name and the ordered list of prioritized items, each of which may be one of
   * three concrete shapes.
   */
  public static class GetNextUp {
    /**
     * Index 0 is __typename and index 1 is the list; the marshaller and mapper address fields by
     * these indexes, so reordering the array means changing both.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("prioritizedContent", "prioritizedContent", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    @NotNull
    public final List<PrioritizedContent> prioritizedContent;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public GetNextUp(@NotNull String __typename, @NotNull List<PrioritizedContent> prioritizedContent) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      // The list is stored as the reference passed in; equals and hashCode use it as it stands.
      this.prioritizedContent = Utils.checkNotNull(prioritizedContent, "prioritizedContent == null");
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The list writer works for any PrioritizedContent implementation because each element
          // supplies its own marshaller.
          writer.writeList($responseFields[1], prioritizedContent, new ResponseWriter.ListWriter<PrioritizedContent>() {
            @Override
            public void write(List<? extends PrioritizedContent> items, ResponseWriter.ListItemWriter listItemWriter) {
              // Items are written in list order, so a round trip keeps the server's priority
              // order.
              for (PrioritizedContent item : items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "GetNextUp{"
          + "__typename=" + __typename + ", "
          + "prioritizedContent=" + prioritizedContent
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof GetNextUp) {
        GetNextUpQuery.GetNextUp that = (GetNextUpQuery.GetNextUp) o;
        // List equality is order-sensitive and compares elements with their own equals, so the
        // same items in a different order are not equal.
        return this.__typename.equals(that.__typename)
         && this.prioritizedContent.equals(that.prioritizedContent);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Two-field form of the same mixing scheme: h = ((1 * 1000003) ^ typenameHash) * 1000003 ^
      // listHash, with every multiply wrapping on int overflow.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= prioritizedContent.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<GetNextUp> {
      /**
       * A single dispatching mapper shared by every element of the list.
       */
      public final GetNextUpQuery.PrioritizedContent.Mapper prioritizedContentFieldMapper = new GetNextUpQuery.PrioritizedContent.Mapper();

      @Override
      public GetNextUp map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The ListReader callback runs once per array element; each element is read as an object
        // and passed to the dispatching mapper, so the result list has one entry per element in
        // response order.
        final List<PrioritizedContent> prioritizedContent = reader.readList($responseFields[1], new ResponseReader.ListReader<PrioritizedContent>() {
          @Override
          public PrioritizedContent read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<PrioritizedContent>() {
              @Override
              public PrioritizedContent read(ResponseReader reader) {
                return prioritizedContentFieldMapper.map(reader);
              }
            });
          }
        });
        return new GetNextUp(__typename, prioritizedContent);
      }
    }
  }

  /**
   * Common view over the three item shapes; only the type name and a marshaller are shared, so
   * callers test with instanceof to reach movie or episode fields.
   */
  public interface PrioritizedContent {
    @NotNull
    String __typename();

    ResponseFieldMarshaller marshaller();

    /**
     * Chooses a concrete item class by trying the fragment conditions in a fixed order and falling
     * back to AsContent.
     */
    final class Mapper implements ResponseFieldMapper<PrioritizedContent> {
      /**
       * Both entries are fragment fields named __typename that differ only by their type
       * condition, MovieContent or Episode; the mapper treats a null result from readFragment as
       * "this item is not that type".
       */
      public static final ResponseField[] $responseFields = {
        ResponseField.forFragment("__typename", "__typename", Arrays.asList(new ResponseField.Condition[] {
          ResponseField.Condition.typeCondition(new String[] {"MovieContent"})
        })),
        ResponseField.forFragment("__typename", "__typename", Arrays.asList(new ResponseField.Condition[] {
          ResponseField.Condition.typeCondition(new String[] {"Episode"})
        }))
      };

      public final GetNextUpQuery.AsMovieContent.Mapper asMovieContentFieldMapper = new GetNextUpQuery.AsMovieContent.Mapper();

      public final GetNextUpQuery.AsEpisode.Mapper asEpisodeFieldMapper = new GetNextUpQuery.AsEpisode.Mapper();

      public final GetNextUpQuery.AsContent.Mapper asContentFieldMapper = new GetNextUpQuery.AsContent.Mapper();

      /**
       * Tried in order: MovieContent first, then Episode, then the fallback. For an item whose
       * __typename is "Episode", the first readFragment gives null and the second builds an
       * AsEpisode; for any other type name both give null and an AsContent holding only the type
       * name is returned.
       */
      @Override
      public PrioritizedContent map(ResponseReader reader) {
        final AsMovieContent asMovieContent = reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<AsMovieContent>() {
          @Override
          public AsMovieContent read(ResponseReader reader) {
            return asMovieContentFieldMapper.map(reader);
          }
        });
        if (asMovieContent != null) {
          return asMovieContent;
        }
        final AsEpisode asEpisode = reader.readFragment($responseFields[1], new ResponseReader.ObjectReader<AsEpisode>() {
          @Override
          public AsEpisode read(ResponseReader reader) {
            return asEpisodeFieldMapper.map(reader);
          }
        });
        if (asEpisode != null) {
          return asEpisode;
        }
        // The fallback reads only __typename, so every other field present on such an item is
        // dropped.
        return asContentFieldMapper.map(reader);
      }
    }
  }

  /**
   * Full shape of a movie item, filled from the "... on MovieContent" selection of QUERY_DOCUMENT.
   */
  public static class AsMovieContent implements PrioritizedContent {
    /**
     * Ten fields in the order of the query selection. The fourth argument marks a field as
     * optional: contentId, contentType, name, description and __typename are non-optional and the
     * constructor rejects null for them. contentId uses the ID custom type and images the MAP
     * custom type, so both pass through the scalar adapters.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("contentId", "contentId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("contentType", "contentType", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("images", "images", null, true, CustomType.MAP, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("regulatoryRating", "regulatoryRating", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forDouble("watchedPercentage", "watchedPercentage", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("description", "description", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("timecode", "timecode", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("itemProducerID", "itemProducerID", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    @NotNull
    public final String contentId;

    /**
     * Stored as the enum; it is read from a string and written back through rawValue.
     */
    @NotNull
    public final ContentType contentType;

    @NotNull
    public final String name;

    /**
     * Typed as Object because its Java form is whatever the scalar adapter for the MAP custom type
     * produces.
     */
    @Nullable
    public final Object images;

    @Nullable
    public final String regulatoryRating;

    /**
     * Null when the response has no value for the field.
     */
    @Nullable
    public final Double watchedPercentage;

    @NotNull
    public final Description description;

    /**
     * Optional sub-object; null is allowed and handled in the marshaller, equals and hashCode.
     */
    @Nullable
    public final Timecode timecode;

    @Nullable
    public final String itemProducerID;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public AsMovieContent(@NotNull String __typename, @NotNull String contentId,
        @NotNull ContentType contentType, @NotNull String name, @Nullable Object images,
        @Nullable String regulatoryRating, @Nullable Double watchedPercentage,
        @NotNull Description description, @Nullable Timecode timecode,
        @Nullable String itemProducerID) {
      // Only the fields that are non-optional in $responseFields are checked; the optional ones
      // are stored even when null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.contentId = Utils.checkNotNull(contentId, "contentId == null");
      this.contentType = Utils.checkNotNull(contentType, "contentType == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.images = images;
      this.regulatoryRating = regulatoryRating;
      this.watchedPercentage = watchedPercentage;
      this.description = Utils.checkNotNull(description, "description == null");
      this.timecode = timecode;
      this.itemProducerID = itemProducerID;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], contentId);
          // Writes the enum's raw string, which is the form the mapper reads back through
          // ContentType.safeValueOf.
          writer.writeString($responseFields[2], contentType.rawValue);
          writer.writeString($responseFields[3], name);
          // Passes the adapter-produced object back through the MAP custom type field, so the same
          // adapters must be in use for reading and writing.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[4], images);
          writer.writeString($responseFields[5], regulatoryRating);
          writer.writeDouble($responseFields[6], watchedPercentage);
          writer.writeObject($responseFields[7], description.marshaller());
          // Timecode is optional, so a null timecode writes a null object instead of calling a
          // method on null.
          writer.writeObject($responseFields[8], timecode != null ? timecode.marshaller() : null);
          writer.writeString($responseFields[9], itemProducerID);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        // Nested objects appear through their own toString, so the cached text includes
        // description and timecode in full.
        $toString = "AsMovieContent{"
          + "__typename=" + __typename + ", "
          + "contentId=" + contentId + ", "
          + "contentType=" + contentType + ", "
          + "name=" + name + ", "
          + "images=" + images + ", "
          + "regulatoryRating=" + regulatoryRating + ", "
          + "watchedPercentage=" + watchedPercentage + ", "
          + "description=" + description + ", "
          + "timecode=" + timecode + ", "
          + "itemProducerID=" + itemProducerID
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AsMovieContent) {
        GetNextUpQuery.AsMovieContent that = (GetNextUpQuery.AsMovieContent) o;
        // Non-null fields are compared directly; each nullable field counts as equal when both
        // sides are null or when equals holds.
        return this.__typename.equals(that.__typename)
         && this.contentId.equals(that.contentId)
         && this.contentType.equals(that.contentType)
         && this.name.equals(that.name)
         && (this.images == null ? that.images == null : this.images.equals(that.images))
         && (this.regulatoryRating == null ? that.regulatoryRating == null : this.regulatoryRating.equals(that.regulatoryRating))
         && (this.watchedPercentage == null ? that.watchedPercentage == null : this.watchedPercentage.equals(that.watchedPercentage))
         && this.description.equals(that.description)
         && (this.timecode == null ? that.timecode == null : this.timecode.equals(that.timecode))
         && (this.itemProducerID == null ? that.itemProducerID == null : this.itemProducerID.equals(that.itemProducerID));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Each null field XORs in 0 after its multiply, so the step count stays fixed at ten
      // whichever fields are present.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= contentId.hashCode();
        h *= 1000003;
        h ^= contentType.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= (images == null) ? 0 : images.hashCode();
        h *= 1000003;
        h ^= (regulatoryRating == null) ? 0 : regulatoryRating.hashCode();
        h *= 1000003;
        h ^= (watchedPercentage == null) ? 0 : watchedPercentage.hashCode();
        h *= 1000003;
        h ^= description.hashCode();
        h *= 1000003;
        h ^= (timecode == null) ? 0 : timecode.hashCode();
        h *= 1000003;
        h ^= (itemProducerID == null) ? 0 : itemProducerID.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    @Override
    public String __typename() {
      return __typename;
    }

    public static final class Mapper implements ResponseFieldMapper<AsMovieContent> {
      /**
       * Child mappers are created once per movie mapper and reused for every movie item it reads.
       */
      public final GetNextUpQuery.Description.Mapper descriptionFieldMapper = new GetNextUpQuery.Description.Mapper();

      public final GetNextUpQuery.Timecode.Mapper timecodeFieldMapper = new GetNextUpQuery.Timecode.Mapper();

      @Override
      public AsMovieContent map(ResponseReader reader) {
        // Reads follow $responseFields index order, the same order the marshaller writes in.
        final String __typename = reader.readString($responseFields[0]);
        // The ID custom type is read through the scalar adapters and stored as a String.
        final String contentId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String contentTypeStr = reader.readString($responseFields[2]);
        // A missing string becomes null here, and the constructor then rejects it because
        // contentType is non-optional.
        final ContentType contentType = contentTypeStr != null ? ContentType.safeValueOf(contentTypeStr) : null;
        final String name = reader.readString($responseFields[3]);
        final Object images = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[4]);
        final String regulatoryRating = reader.readString($responseFields[5]);
        final Double watchedPercentage = reader.readDouble($responseFields[6]);
        // Description is non-optional, so a null result fails the check in the constructor.
        final Description description = reader.readObject($responseFields[7], new ResponseReader.ObjectReader<Description>() {
          @Override
          public Description read(ResponseReader reader) {
            return descriptionFieldMapper.map(reader);
          }
        });
        // Timecode may come back null; the constructor accepts that.
        final Timecode timecode = reader.readObject($responseFields[8], new ResponseReader.ObjectReader<Timecode>() {
          @Override
          public Timecode read(ResponseReader reader) {
            return timecodeFieldMapper.map(reader);
          }
        });
        final String itemProducerID = reader.readString($responseFields[9]);
        // Arguments follow the constructor's parameter order, which matches the $responseFields
        // order.
        return new AsMovieContent(__typename, contentId, contentType, name, images, regulatoryRating, watchedPercentage, description, timecode, itemProducerID);
      }
    }
  }

  /**
   * Description sub-object for movie items, holding the type name and an optional length in
   * seconds.
   */
  public static class Description {
    /**
     * Index 0 is the type name and index 1 the optional Int length.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("contentLengthInSeconds", "contentLengthInSeconds", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    /**
     * Length of this content in seconds
     */
    @Nullable
    public final Integer contentLengthInSeconds;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    /**
     * Only __typename is checked; a missing length is kept as null.
     */
    public Description(@NotNull String __typename, @Nullable Integer contentLengthInSeconds) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.contentLengthInSeconds = contentLengthInSeconds;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // A null length is passed to writeInt unchanged, keeping the field present with a null
          // value.
          writer.writeInt($responseFields[1], contentLengthInSeconds);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Description{"
          + "__typename=" + __typename + ", "
          + "contentLengthInSeconds=" + contentLengthInSeconds
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Description) {
        GetNextUpQuery.Description that = (GetNextUpQuery.Description) o;
        // The length is compared null-safely, so two descriptions with no length and the same type
        // name are equal.
        return this.__typename.equals(that.__typename)
         && (this.contentLengthInSeconds == null ? that.contentLengthInSeconds == null : this.contentLengthInSeconds.equals(that.contentLengthInSeconds));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // For a length of 5400 (Integer hash 5400) and type name hash t, the result is ((1000003 ^
      // t) * 1000003) ^ 5400, wrapping on int overflow.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= (contentLengthInSeconds == null) ? 0 : contentLengthInSeconds.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Description> {
      @Override
      public Description map(ResponseReader reader) {
        // Reads by index in the same order as the marshaller writes.
        final String __typename = reader.readString($responseFields[0]);
        final Integer contentLengthInSeconds = reader.readInt($responseFields[1]);
        return new Description(__typename, contentLengthInSeconds);
      }
    }
  }

  /**
   * Timecode sub-object for movie items, holding the type name and the end-credits time.
   */
  public static class Timecode {
    /**
     * endCreditsTime uses the LONG custom type, so its Java value comes from the scalar adapters
     * and is held as Object.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("endCreditsTime", "endCreditsTime", null, true, CustomType.LONG, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    /**
     * Timecode where the end credits begin
     */
    @Nullable
    public final Object endCreditsTime;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public Timecode(@NotNull String __typename, @Nullable Object endCreditsTime) {
      // Only the type name is checked; a missing end-credits time stays null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.endCreditsTime = endCreditsTime;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // Written through the same LONG custom type field so the adapters can turn the object
          // back into JSON.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], endCreditsTime);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Timecode{"
          + "__typename=" + __typename + ", "
          + "endCreditsTime=" + endCreditsTime
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Timecode) {
        GetNextUpQuery.Timecode that = (GetNextUpQuery.Timecode) o;
        // endCreditsTime is compared with Object.equals, so its equality depends on the adapter's
        // Java type.
        return this.__typename.equals(that.__typename)
         && (this.endCreditsTime == null ? that.endCreditsTime == null : this.endCreditsTime.equals(that.endCreditsTime));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Same two-field mixing as Description, with a null end-credits time contributing 0.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= (endCreditsTime == null) ? 0 : endCreditsTime.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Timecode> {
      @Override
      public Timecode map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The custom-type read goes through the scalar adapters, matching how the marshaller
        // writes the value.
        final Object endCreditsTime = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        return new Timecode(__typename, endCreditsTime);
      }
    }
  }

  /**
   * Full shape of an episode item, filled from the "... on Episode" selection. It adds series,
   * season and episode fields and uses episodeImages in place of images. Its sub-objects are the
   * separate classes Description1 and Timecode1, so they never equal the movie's Description or
   * Timecode even with the same values, because each equals checks its own class.
   */
  public static class AsEpisode implements PrioritizedContent {
    /**
     * Thirteen fields in query order; indexes 8 to 10 are the episode-only fields, which pushes
     * timecode to 11 and itemProducerID to 12 compared with the movie table.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("contentId", "contentId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("contentType", "contentType", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("episodeImages", "episodeImages", null, true, CustomType.MAP, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("regulatoryRating", "regulatoryRating", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forDouble("watchedPercentage", "watchedPercentage", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("description", "description", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("seriesName", "seriesName", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("seasonNumber", "seasonNumber", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("episodeNumber", "episodeNumber", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("timecode", "timecode", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("itemProducerID", "itemProducerID", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    @NotNull
    public final String contentId;

    @NotNull
    public final ContentType contentType;

    @NotNull
    public final String name;

    /**
     * Typed as Object for the same reason as the movie's images: the MAP custom type adapter
     * decides its Java form.
     */
    @Nullable
    public final Object episodeImages;

    @Nullable
    public final String regulatoryRating;

    @Nullable
    public final Double watchedPercentage;

    /**
     * Non-optional, and of type Description1 rather than Description.
     */
    @NotNull
    public final Description1 description;

    @Nullable
    public final String seriesName;

    /**
     * Integer so that a missing season can be null.
     */
    @Nullable
    public final Integer seasonNumber;

    /**
     * Integer so that a missing episode number can be null.
     */
    @Nullable
    public final Integer episodeNumber;

    /**
     * Optional and of type Timecode1 rather than Timecode.
     */
    @Nullable
    public final Timecode1 timecode;

    @Nullable
    public final String itemProducerID;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public AsEpisode(@NotNull String __typename, @NotNull String contentId,
        @NotNull ContentType contentType, @NotNull String name, @Nullable Object episodeImages,
        @Nullable String regulatoryRating, @Nullable Double watchedPercentage,
        @NotNull Description1 description, @Nullable String seriesName,
        @Nullable Integer seasonNumber, @Nullable Integer episodeNumber,
        @Nullable Timecode1 timecode, @Nullable String itemProducerID) {
      // Same checks as the movie constructor: type name, id, content type, name and description
      // must be non-null; every episode-only field may be null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.contentId = Utils.checkNotNull(contentId, "contentId == null");
      this.contentType = Utils.checkNotNull(contentType, "contentType == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.episodeImages = episodeImages;
      this.regulatoryRating = regulatoryRating;
      this.watchedPercentage = watchedPercentage;
      this.description = Utils.checkNotNull(description, "description == null");
      this.seriesName = seriesName;
      this.seasonNumber = seasonNumber;
      this.episodeNumber = episodeNumber;
      this.timecode = timecode;
      this.itemProducerID = itemProducerID;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], contentId);
          writer.writeString($responseFields[2], contentType.rawValue);
          writer.writeString($responseFields[3], name);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[4], episodeImages);
          writer.writeString($responseFields[5], regulatoryRating);
          writer.writeDouble($responseFields[6], watchedPercentage);
          writer.writeObject($responseFields[7], description.marshaller());
          // Writes the episode-only fields at indexes 8 to 10; the nullable Integers pass through
          // writeInt as they are.
          writer.writeString($responseFields[8], seriesName);
          writer.writeInt($responseFields[9], seasonNumber);
          writer.writeInt($responseFields[10], episodeNumber);
          // Null-guarded like the movie marshaller, since timecode is optional.
          writer.writeObject($responseFields[11], timecode != null ? timecode.marshaller() : null);
          writer.writeString($responseFields[12], itemProducerID);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "AsEpisode{"
          + "__typename=" + __typename + ", "
          + "contentId=" + contentId + ", "
          + "contentType=" + contentType + ", "
          + "name=" + name + ", "
          + "episodeImages=" + episodeImages + ", "
          + "regulatoryRating=" + regulatoryRating + ", "
          + "watchedPercentage=" + watchedPercentage + ", "
          + "description=" + description + ", "
          + "seriesName=" + seriesName + ", "
          + "seasonNumber=" + seasonNumber + ", "
          + "episodeNumber=" + episodeNumber + ", "
          + "timecode=" + timecode + ", "
          + "itemProducerID=" + itemProducerID
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AsEpisode) {
        GetNextUpQuery.AsEpisode that = (GetNextUpQuery.AsEpisode) o;
        // Every nullable field, including the three episode-only ones, is compared null-safely;
        // the sub-objects use the equals of Description1 and Timecode1.
        return this.__typename.equals(that.__typename)
         && this.contentId.equals(that.contentId)
         && this.contentType.equals(that.contentType)
         && this.name.equals(that.name)
         && (this.episodeImages == null ? that.episodeImages == null : this.episodeImages.equals(that.episodeImages))
         && (this.regulatoryRating == null ? that.regulatoryRating == null : this.regulatoryRating.equals(that.regulatoryRating))
         && (this.watchedPercentage == null ? that.watchedPercentage == null : this.watchedPercentage.equals(that.watchedPercentage))
         && this.description.equals(that.description)
         && (this.seriesName == null ? that.seriesName == null : this.seriesName.equals(that.seriesName))
         && (this.seasonNumber == null ? that.seasonNumber == null : this.seasonNumber.equals(that.seasonNumber))
         && (this.episodeNumber == null ? that.episodeNumber == null : this.episodeNumber.equals(that.episodeNumber))
         && (this.timecode == null ? that.timecode == null : this.timecode.equals(that.timecode))
         && (this.itemProducerID == null ? that.itemProducerID == null : this.itemProducerID.equals(that.itemProducerID));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Thirteen multiply-and-XOR steps in field order; a null field contributes 0, so two
      // episodes that differ only in which optional field is null can still differ in hash through
      // their positions.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= contentId.hashCode();
        h *= 1000003;
        h ^= contentType.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= (episodeImages == null) ? 0 : episodeImages.hashCode();
        h *= 1000003;
        h ^= (regulatoryRating == null) ? 0 : regulatoryRating.hashCode();
        h *= 1000003;
        h ^= (watchedPercentage == null) ? 0 : watchedPercentage.hashCode();
        h *= 1000003;
        h ^= description.hashCode();
        h *= 1000003;
        h ^= (seriesName == null) ? 0 : seriesName.hashCode();
        h *= 1000003;
        h ^= (seasonNumber == null) ? 0 : seasonNumber.hashCode();
        h *= 1000003;
        h ^= (episodeNumber == null) ? 0 : episodeNumber.hashCode();
        h *= 1000003;
        h ^= (timecode == null) ? 0 : timecode.hashCode();
        h *= 1000003;
        h ^= (itemProducerID == null) ? 0 : itemProducerID.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    @Override
    public String __typename() {
      return __typename;
    }

    public static final class Mapper implements ResponseFieldMapper<AsEpisode> {
      /**
       * Child mappers for the episode's own sub-object classes, reused for every episode item
       * read.
       */
      public final GetNextUpQuery.Description1.Mapper description1FieldMapper = new GetNextUpQuery.Description1.Mapper();

      public final GetNextUpQuery.Timecode1.Mapper timecode1FieldMapper = new GetNextUpQuery.Timecode1.Mapper();

      @Override
      public AsEpisode map(ResponseReader reader) {
        // Reads follow the thirteen-entry index order, the same order the marshaller writes in.
        final String __typename = reader.readString($responseFields[0]);
        final String contentId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String contentTypeStr = reader.readString($responseFields[2]);
        // As with movies, a missing content type string becomes null and the constructor then
        // rejects it.
        final ContentType contentType = contentTypeStr != null ? ContentType.safeValueOf(contentTypeStr) : null;
        final String name = reader.readString($responseFields[3]);
        final Object episodeImages = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[4]);
        final String regulatoryRating = reader.readString($responseFields[5]);
        final Double watchedPercentage = reader.readDouble($responseFields[6]);
        // A null description fails in the constructor because the field is non-optional.
        final Description1 description = reader.readObject($responseFields[7], new ResponseReader.ObjectReader<Description1>() {
          @Override
          public Description1 read(ResponseReader reader) {
            return description1FieldMapper.map(reader);
          }
        });
        final String seriesName = reader.readString($responseFields[8]);
        // readInt returns an Integer, so season and episode numbers absent from the response
        // arrive as null.
        final Integer seasonNumber = reader.readInt($responseFields[9]);
        final Integer episodeNumber = reader.readInt($responseFields[10]);
        // Timecode for an episode may be null; the constructor accepts it.
        final Timecode1 timecode = reader.readObject($responseFields[11], new ResponseReader.ObjectReader<Timecode1>() {
          @Override
          public Timecode1 read(ResponseReader reader) {
            return timecode1FieldMapper.map(reader);
          }
        });
        final String itemProducerID = reader.readString($responseFields[12]);
        // Argument order must match the constructor, which follows the field table order.
        return new AsEpisode(__typename, contentId, contentType, name, episodeImages, regulatoryRating, watchedPercentage, description, seriesName, seasonNumber, episodeNumber, timecode, itemProducerID);
      }
    }
  }

  /**
   * Same fields and behavior as Description, kept as a separate class for the episode selection;
   * its toString uses its own class name.
   */
  public static class Description1 {
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("contentLengthInSeconds", "contentLengthInSeconds", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    /**
     * Length of this content in seconds
     */
    @Nullable
    public final Integer contentLengthInSeconds;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    /**
     * Only the type name is checked; the length may be null.
     */
    public Description1(@NotNull String __typename, @Nullable Integer contentLengthInSeconds) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.contentLengthInSeconds = contentLengthInSeconds;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // A null length is written as a null Int value.
          writer.writeInt($responseFields[1], contentLengthInSeconds);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Description1{"
          + "__typename=" + __typename + ", "
          + "contentLengthInSeconds=" + contentLengthInSeconds
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Description1) {
        GetNextUpQuery.Description1 that = (GetNextUpQuery.Description1) o;
        // Equality needs the same class, so a Description1 never equals a Description.
        return this.__typename.equals(that.__typename)
         && (this.contentLengthInSeconds == null ? that.contentLengthInSeconds == null : this.contentLengthInSeconds.equals(that.contentLengthInSeconds));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Same mixing as Description; for equal field values the two classes give equal hashes even
      // though equals is false between them.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= (contentLengthInSeconds == null) ? 0 : contentLengthInSeconds.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Description1> {
      @Override
      public Description1 map(ResponseReader reader) {
        // Reads by index, matching the marshaller's write order.
        final String __typename = reader.readString($responseFields[0]);
        final Integer contentLengthInSeconds = reader.readInt($responseFields[1]);
        return new Description1(__typename, contentLengthInSeconds);
      }
    }
  }

  /**
   * Same fields and behavior as Timecode, kept as a separate class for the episode selection.
   */
  public static class Timecode1 {
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("endCreditsTime", "endCreditsTime", null, true, CustomType.LONG, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    /**
     * Timecode where the end credits begin
     */
    @Nullable
    public final Object endCreditsTime;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public Timecode1(@NotNull String __typename, @Nullable Object endCreditsTime) {
      // Only the type name is checked; a missing end-credits time stays null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.endCreditsTime = endCreditsTime;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // Written back through the LONG custom type field, so the adapters handle the
          // conversion.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], endCreditsTime);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Timecode1{"
          + "__typename=" + __typename + ", "
          + "endCreditsTime=" + endCreditsTime
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Timecode1) {
        GetNextUpQuery.Timecode1 that = (GetNextUpQuery.Timecode1) o;
        // Equality needs the same class, so a Timecode1 never equals a Timecode with the same
        // values.
        return this.__typename.equals(that.__typename)
         && (this.endCreditsTime == null ? that.endCreditsTime == null : this.endCreditsTime.equals(that.endCreditsTime));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Same two-field mixing, with a null end-credits time contributing 0.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= (endCreditsTime == null) ? 0 : endCreditsTime.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Timecode1> {
      @Override
      public Timecode1 map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The value comes from the scalar adapters for the LONG custom type.
        final Object endCreditsTime = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        return new Timecode1(__typename, endCreditsTime);
      }
    }
  }

  /**
   * Fallback item for any type name other than MovieContent or Episode; it keeps only the type
   * name, so callers can see what the item was but get no other data.
   */
  public static class AsContent implements PrioritizedContent {
    /**
     * A single entry, which is why the fallback mapper reads nothing but __typename.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    public final String __typename;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public AsContent(@NotNull String __typename) {
      // The type name is the only content, and it must be non-null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes only the type name, so a round trip through this class loses any other fields
          // the item had.
          writer.writeString($responseFields[0], __typename);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "AsContent{"
          + "__typename=" + __typename
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AsContent) {
        GetNextUpQuery.AsContent that = (GetNextUpQuery.AsContent) o;
        // Two fallback items are equal exactly when their type names match.
        return this.__typename.equals(that.__typename);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        // A single mixing step: 1000003 ^ typenameHash.
        h ^= __typename.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    @Override
    public String __typename() {
      return __typename;
    }

    public static final class Mapper implements ResponseFieldMapper<AsContent> {
      @Override
      public AsContent map(ResponseReader reader) {
        // Reads only index 0, using the same reader the fragment attempts were made on.
        final String __typename = reader.readString($responseFields[0]);
        return new AsContent(__typename);
      }
    }
  }

  /**
   * Carries the three query variables in two forms: a name-to-value map and a marshaller that
   * writes them into the request body.
   */
  public static final class Variables extends Operation.Variables {
    @NotNull
    public final String deviceLocale;

    @NotNull
    public final String contentId;

    @NotNull
    public final Input<Integer> contentSize;

    /**
     * A LinkedHashMap keeps insertion order, so the map lists deviceLocale, contentId and then
     * contentSize; transient keeps it out of serialization.
     */
    public final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    /**
     * Nothing is checked here, so passing a null contentSize fails when its defined flag is read;
     * the query constructor checks all three before calling this.
     */
    public Variables(@NotNull String deviceLocale, @NotNull String contentId,
        @NotNull Input<Integer> contentSize) {
      this.deviceLocale = deviceLocale;
      this.contentId = contentId;
      this.contentSize = contentSize;
      this.valueMap.put("deviceLocale", deviceLocale);
      this.valueMap.put("contentId", contentId);
      // An undefined Input adds no key at all, while a defined Input holding null adds the key
      // with a null value, so "not sent" and "sent as null" stay distinct.
      if (contentSize.defined) {
        this.valueMap.put("contentSize", contentSize.value);
      }
    }

    @Override public Map<String, Object> valueMap() {
      // Callers get a read-only view of the live map rather than a separate copy.
      return Collections.unmodifiableMap(valueMap);
    }

    /**
     * The key names written here must match the $ variable names in QUERY_DOCUMENT; contentSize is
     * the variable name, not the contentListSize argument name.
     */
    @Override public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override public void marshal(InputFieldWriter writer) throws IOException {
          writer.writeString("deviceLocale", deviceLocale);
          // contentId is written through the ID custom type, so the scalar adapters turn the
          // String into JSON.
          writer.writeCustom("contentId", CustomType.ID, contentId);
          // Uses the same defined test as the constructor, so the body and valueMap agree on
          // whether contentSize is present.
          if (contentSize.defined) {
            // A defined Input holding null reaches writeInt with a null value.
            writer.writeInt("contentSize", contentSize.value);
          }
        }
      };
    }
  }
}
