/*
 * Defines a GraphQL query that sends one required ApplicationContextInput variable and turns the
 * JSON reply into immutable value objects. A caller builds the query with that input. The Apollo
 * runtime then reads the operation id, the minified document and the Variables to compose a
 * request body, and passes the reply bytes back through parse, which hands a ResponseReader to
 * Data.Mapper. That mapper delegates to GetApplicationContext.Mapper, which delegates to
 * CustomerInformation.Mapper, so the nesting of mappers follows the nesting of the query's
 * selection sets. Each value class also has a marshaller that writes its fields back in descriptor
 * order, and it caches toString and hashCode in transient volatile fields.
 */
package com.amazon.imdb.tv;

import okio.BufferedSource;
import okio.Buffer;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.Response;
import com.amazon.imdb.tv.type.ApplicationContextInput;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data serves as both the raw and the wrapped result type, which is why wrapData can return its
 * argument unchanged.
 */
public final class GetApplicationContextQuery implements Query<GetApplicationContextQuery.Data, GetApplicationContextQuery.Data, GetApplicationContextQuery.Variables> {
  /**
   * Returned by operationId(); the request body composer can send this identifier in place of, or
   * next to, the document text, depending on the autoPersistQueries and withQueryDocument flags.
   */
  public static final String OPERATION_ID = "7a1fd95d9ca73a7559fc54d48517d0ba0dec8f51087157443fb043c70408cbdd";

  /**
   * Minified once when the class loads. The selected field names must match the ResponseField
   * names declared in the value classes below, because the mappers look up reply fields by those
   * names; the variable name must match the key used in Variables.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query GetApplicationContext($applicationContextInput: ApplicationContextInput!) {\n" +
    "  getApplicationContext(applicationContextInput: $applicationContextInput) {\n" +
    "    __typename\n" +
    "    playbackToken\n" +
    "    playbackTokenExp\n" +
    "    sessionId\n" +
    "    customerInformation {\n" +
    "      __typename\n" +
    "      currentLocationAVMarketplaceId\n" +
    "    }\n" +
    "    stringTranslationMap\n" +
    "  }\n" +
    "}"
  );

  /**
   * One shared anonymous instance, returned by name() for every query of this type.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "GetApplicationContext";
    }
  };

  /**
   * Built once in the constructor and never replaced, so every request body composed from this
   * query carries the same input.
   */
  public final GetApplicationContextQuery.Variables variables;

  public GetApplicationContextQuery(@NotNull ApplicationContextInput applicationContextInput) {
    // Null is rejected here, before Variables is built, because the Variables constructor does no
    // check of its own.
    Utils.checkNotNull(applicationContextInput, "applicationContextInput == null");
    variables = new GetApplicationContextQuery.Variables(applicationContextInput);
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
  public GetApplicationContextQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<GetApplicationContextQuery.Data> responseFieldMapper() {
    // A new mapper on each call; the mapper owns a child mapper that it reuses for the nested
    // object.
    return new GetApplicationContextQuery.Data.Mapper();
  }

  @Override
  public GetApplicationContextQuery.Data wrapData(GetApplicationContextQuery.Data data) {
    return data;
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Uses the defaults of no automatic persisted-query flag and full document text, with the
    // scalar adapters the caller supplies.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument,
      ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    // Same defaults as the overload above, but with ScalarTypeAdapters.DEFAULT;
    // stringTranslationMap is a custom MAP scalar, so a caller that needs its own adapter for it
    // should pass adapters explicitly.
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<GetApplicationContextQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Every parse overload ends here; the parser reads the reply and maps its data through
    // responseFieldMapper().
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<GetApplicationContextQuery.Data> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Wraps the bytes in an okio Buffer so the BufferedSource path can be reused.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<GetApplicationContextQuery.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<GetApplicationContextQuery.Data> parse(ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  public static class Data implements Operation.Data {
    /**
     * Holds the single top-level field. The argument map records that the value of
     * applicationContextInput is the variable of that name, not a literal, giving
     * {"applicationContextInput": {"kind": "Variable", "variableName":
     * "applicationContextInput"}}. The false marks the field non-nullable.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forObject("getApplicationContext", "getApplicationContext", new UnmodifiableMapBuilder<String, Object>(1)
        .put("applicationContextInput", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "applicationContextInput")
        .build())
      .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    public final @NotNull GetApplicationContextQuery.GetApplicationContext getApplicationContext;

    public Data(@NotNull GetApplicationContextQuery.GetApplicationContext getApplicationContext) {
      // The constructor enforces the non-null rule from the field descriptor, so a reply without
      // this object cannot produce a Data.
      this.getApplicationContext = Utils.checkNotNull(getApplicationContext, "getApplicationContext == null");
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(@NotNull ResponseWriter writer) {
          // Writes the nested object under descriptor 0 and delegates the inner fields to the
          // child's marshaller.
          writer.writeObject($responseFields[0], getApplicationContext.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      // Built on first call and then reused. Because every field is final, the cached text cannot
      // go stale; two threads racing here each build the same string.
      if ($toString == null) {
        $toString = "Data{"
          + "getApplicationContext=" + getApplicationContext + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof GetApplicationContextQuery.Data) {
        GetApplicationContextQuery.Data that = (GetApplicationContextQuery.Data) o;
        // No null guard is needed because the constructor has already rejected null.
        return this.getApplicationContext.equals(that.getApplicationContext);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // A separate flag marks the cache as filled, because 0 is a legal hash value and cannot
      // serve as an "unset" marker.
      if (!$hashCodeMemoized) {
        // The hash starts at 1, is multiplied by 1000003, and is then XORed with the field hash.
        // For a field hash of 5 this gives 1 * 1000003 = 1000003, and 1000003 ^ 5 = 1000006.
        int h = 1;
        h *= 1000003;
        h ^= getApplicationContext.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    @SuppressWarnings("StaticInnerClassInGenericType")
    public static final class Mapper implements ResponseFieldMapper<GetApplicationContextQuery.Data> {
      /**
       * Created once per Data.Mapper and reused for each read of the nested object.
       */
      public final GetApplicationContextQuery.GetApplicationContext.Mapper getApplicationContextFieldMapper = new GetApplicationContextQuery.GetApplicationContext.Mapper();

      @Override
      public GetApplicationContextQuery.Data map(@NotNull ResponseReader reader) {
        // readObject calls the ObjectReader with a reader scoped to the nested JSON object, and
        // the child mapper builds the value from it.
        final GetApplicationContextQuery.GetApplicationContext getApplicationContext = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<GetApplicationContextQuery.GetApplicationContext>() {
          @Override
          public GetApplicationContextQuery.GetApplicationContext read(@NotNull ResponseReader reader) {
            return getApplicationContextFieldMapper.map(reader);
          }
        });
        return new GetApplicationContextQuery.Data(getApplicationContext);
      }
    }

    /**
     * Transient, so the cache is left out of serialization; volatile, so a value written by one
     * thread is seen by others.
     */
    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;
  }

  public static class GetApplicationContext {
    /**
     * Array positions 0 to 5 are used by index in both the marshaller and the mapper, so
     * reordering entries here breaks both. Only playbackTokenExp and stringTranslationMap are
     * declared nullable (true).
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("playbackToken", "playbackToken", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("playbackTokenExp", "playbackTokenExp", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("sessionId", "sessionId", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("customerInformation", "customerInformation", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("stringTranslationMap", "stringTranslationMap", null, true, CustomType.MAP, Collections.<ResponseField.Condition>emptyList())
    };

    public final @NotNull String __typename;

    public final @NotNull String playbackToken;

    public final @Nullable String playbackTokenExp;

    public final @NotNull String sessionId;

    public final @NotNull GetApplicationContextQuery.CustomerInformation customerInformation;

    public final @Nullable Object stringTranslationMap;

    public GetApplicationContext(@NotNull String __typename, @NotNull String playbackToken,
        @Nullable String playbackTokenExp, @NotNull String sessionId,
        @NotNull GetApplicationContextQuery.CustomerInformation customerInformation,
        @Nullable Object stringTranslationMap) {
      // Each non-null check matches a field declared non-nullable above; the two nullable fields
      // are stored as given.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.playbackToken = Utils.checkNotNull(playbackToken, "playbackToken == null");
      this.playbackTokenExp = playbackTokenExp;
      this.sessionId = Utils.checkNotNull(sessionId, "sessionId == null");
      this.customerInformation = Utils.checkNotNull(customerInformation, "customerInformation == null");
      this.stringTranslationMap = stringTranslationMap;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(@NotNull ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], playbackToken);
          writer.writeString($responseFields[2], playbackTokenExp);
          writer.writeString($responseFields[3], sessionId);
          writer.writeObject($responseFields[4], customerInformation.marshaller());
          // The cast is needed because the array is typed as ResponseField, while writeCustom
          // takes the CustomTypeField that forCustomType created.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[5], stringTranslationMap);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "GetApplicationContext{"
          + "__typename=" + __typename + ", "
          + "playbackToken=" + playbackToken + ", "
          + "playbackTokenExp=" + playbackTokenExp + ", "
          + "sessionId=" + sessionId + ", "
          + "customerInformation=" + customerInformation + ", "
          + "stringTranslationMap=" + stringTranslationMap + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof GetApplicationContextQuery.GetApplicationContext) {
        GetApplicationContextQuery.GetApplicationContext that = (GetApplicationContextQuery.GetApplicationContext) o;
        // The two nullable fields are compared null-safely; two nulls count as equal.
        return this.__typename.equals(that.__typename)
          && this.playbackToken.equals(that.playbackToken)
          && ((this.playbackTokenExp == null) ? (that.playbackTokenExp == null) : this.playbackTokenExp.equals(that.playbackTokenExp))
          && this.sessionId.equals(that.sessionId)
          && this.customerInformation.equals(that.customerInformation)
          && ((this.stringTranslationMap == null) ? (that.stringTranslationMap == null) : this.stringTranslationMap.equals(that.stringTranslationMap));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= playbackToken.hashCode();
        h *= 1000003;
        // A null field contributes 0, so an absent playbackTokenExp still goes through the
        // multiply step and keeps later fields in the same positions.
        h ^= (playbackTokenExp == null) ? 0 : playbackTokenExp.hashCode();
        h *= 1000003;
        h ^= sessionId.hashCode();
        h *= 1000003;
        h ^= customerInformation.hashCode();
        h *= 1000003;
        h ^= (stringTranslationMap == null) ? 0 : stringTranslationMap.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    @SuppressWarnings("StaticInnerClassInGenericType")
    public static final class Mapper implements ResponseFieldMapper<GetApplicationContextQuery.GetApplicationContext> {
      /**
       * Reused for each nested customerInformation object read by this mapper.
       */
      public final GetApplicationContextQuery.CustomerInformation.Mapper customerInformationFieldMapper = new GetApplicationContextQuery.CustomerInformation.Mapper();

      @Override
      public GetApplicationContextQuery.GetApplicationContext map(@NotNull ResponseReader reader) {
        // Fields are read in descriptor order. If the reply lacks a non-nullable string,
        // readString yields null and the constructor's checkNotNull rejects it.
        final String __typename = reader.readString($responseFields[0]);
        final String playbackToken = reader.readString($responseFields[1]);
        final String playbackTokenExp = reader.readString($responseFields[2]);
        final String sessionId = reader.readString($responseFields[3]);
        final GetApplicationContextQuery.CustomerInformation customerInformation = reader.readObject($responseFields[4], new ResponseReader.ObjectReader<GetApplicationContextQuery.CustomerInformation>() {
          @Override
          public GetApplicationContextQuery.CustomerInformation read(@NotNull ResponseReader reader) {
            return customerInformationFieldMapper.map(reader);
          }
        });
        // The value is converted by whatever adapter is registered for CustomType.MAP and is kept
        // as a plain Object; equals and hashCode rely on that object's own implementations.
        final Object stringTranslationMap = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[5]);
        return new GetApplicationContextQuery.GetApplicationContext(__typename, playbackToken, playbackTokenExp, sessionId, customerInformation, stringTranslationMap);
      }
    }

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;
  }

  public static class CustomerInformation {
    /**
     * Both strings are non-nullable, and the constructor enforces this.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("currentLocationAVMarketplaceId", "currentLocationAVMarketplaceId", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    public final @NotNull String __typename;

    public final @NotNull String currentLocationAVMarketplaceId;

    public CustomerInformation(@NotNull String __typename,
        @NotNull String currentLocationAVMarketplaceId) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.currentLocationAVMarketplaceId = Utils.checkNotNull(currentLocationAVMarketplaceId, "currentLocationAVMarketplaceId == null");
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(@NotNull ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], currentLocationAVMarketplaceId);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "CustomerInformation{"
          + "__typename=" + __typename + ", "
          + "currentLocationAVMarketplaceId=" + currentLocationAVMarketplaceId + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof GetApplicationContextQuery.CustomerInformation) {
        GetApplicationContextQuery.CustomerInformation that = (GetApplicationContextQuery.CustomerInformation) o;
        return this.__typename.equals(that.__typename)
          && this.currentLocationAVMarketplaceId.equals(that.currentLocationAVMarketplaceId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= currentLocationAVMarketplaceId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    @SuppressWarnings("StaticInnerClassInGenericType")
    public static final class Mapper implements ResponseFieldMapper<GetApplicationContextQuery.CustomerInformation> {
      @Override
      public GetApplicationContextQuery.CustomerInformation map(@NotNull ResponseReader reader) {
        // Read in the same order as the descriptors at indices 0 and 1.
        final String __typename = reader.readString($responseFields[0]);
        final String currentLocationAVMarketplaceId = reader.readString($responseFields[1]);
        return new GetApplicationContextQuery.CustomerInformation(__typename, currentLocationAVMarketplaceId);
      }
    }

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;
  }

  public static final class Variables extends Operation.Variables {
    public final @NotNull ApplicationContextInput applicationContextInput;

    /**
     * LinkedHashMap keeps the insertion order of the keys. It is transient, so it is left out of
     * serialization.
     */
    public final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    public Variables(@NotNull ApplicationContextInput applicationContextInput) {
      // No null check is done here; GetApplicationContextQuery's constructor checks the input
      // before it creates this object.
      this.applicationContextInput = applicationContextInput;
      this.valueMap.put("applicationContextInput", applicationContextInput);
    }

    @Override
    public Map<String, Object> valueMap() {
      // Returns a read-only view, so callers cannot add or remove variables.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // The key must match the $applicationContextInput variable declared in QUERY_DOCUMENT,
          // and the input's own marshaller writes the nested fields.
          writer.writeObject("applicationContextInput", applicationContextInput.marshaller());
        }
      };
    }
  }
}
