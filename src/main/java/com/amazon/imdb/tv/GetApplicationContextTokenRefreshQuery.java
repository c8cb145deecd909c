/*
 * Defines a GraphQL query that sends one ApplicationContextInput variable and reads back a
 * playback token, its optional expiry and the customer's current-location marketplace id. The
 * constructor wraps the input in Variables, whose valueMap and marshaller feed
 * OperationRequestBodyComposer when a composeRequestBody overload builds the request. On the way
 * back, every parse overload ends in SimpleOperationResponseParser, which uses Data.Mapper; that
 * mapper delegates to GetApplicationContext.Mapper and then CustomerInformation.Mapper, each
 * reading fields by index from its own $responseFields array. The three response types are
 * immutable and cache toString and hashCode after first use.
 */
package com.amazon.imdb.tv;

import okio.BufferedSource;
import okio.Buffer;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.Response;
import com.amazon.imdb.tv.type.ApplicationContextInput;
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

public final class GetApplicationContextTokenRefreshQuery implements Query<GetApplicationContextTokenRefreshQuery.Data, Operation.Data, GetApplicationContextTokenRefreshQuery.Variables> {
  /**
   * Opaque constant returned by operationId(); the request-body composer reaches it through this
   * query object rather than through this field.
   */
  public static final String OPERATION_ID = "1765c27a19b0c08af6596636572a272b913f6eb02026f1a9e5e9ed58d9501c93";

  /**
   * Minified once at class load. The fields selected at each level, including __typename, must
   * line up with the $responseFields arrays of Data, GetApplicationContext and
   * CustomerInformation, because those arrays are what the mappers read.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
      "query GetApplicationContextTokenRefresh($applicationContextInput: ApplicationContextInput!) {\n"
          + "  getApplicationContext(applicationContextInput: $applicationContextInput) {\n"
          + "    __typename\n"
          + "    playbackToken\n"
          + "    playbackTokenExp\n"
          + "    customerInformation {\n"
          + "      __typename\n"
          + "      currentLocationAVMarketplaceId\n"
          + "    }\n"
          + "  }\n"
          + "}");

  /**
   * A single shared instance, so every query object reports the same operation name from name().
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "GetApplicationContextTokenRefresh";
    }
  };

  public final GetApplicationContextTokenRefreshQuery.Variables variables;

  /**
   * The null check here means Variables built through this constructor never holds null, so its
   * marshaller can call applicationContextInput.marshaller() without a check of its own.
   */
  public GetApplicationContextTokenRefreshQuery(
      ApplicationContextInput applicationContextInput) {
    Utils.checkNotNull(applicationContextInput, "applicationContextInput == null");
    variables = new GetApplicationContextTokenRefreshQuery.Variables(applicationContextInput);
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
  public GetApplicationContextTokenRefreshQuery.Data wrapData(GetApplicationContextTokenRefreshQuery.Data data) {
    // The query's data type is used as is, so no conversion is needed.
    return data;
  }

  @Override
  public GetApplicationContextTokenRefreshQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<GetApplicationContextTokenRefreshQuery.Data> responseFieldMapper() {
    return new GetApplicationContextTokenRefreshQuery.Data.Mapper();
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Default request: no automatic query persistence, and the full query text is included.
    return composeRequestBody(false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument,
      ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this,  autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  /**
   * Holds the single query variable twice, as a typed field for the marshaller and as an entry in
   * a name-keyed map for valueMap().
   */
  public static final class Variables extends Operation.Variables {
    public final ApplicationContextInput applicationContextInput;

    /**
     * LinkedHashMap keeps insertion order; transient keeps the map out of Java serialization,
     * while the typed field stays in.
     */
    public final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    public Variables(ApplicationContextInput applicationContextInput) {
      this.applicationContextInput = applicationContextInput;
      // The key must match $applicationContextInput in QUERY_DOCUMENT and the variableName in
      // Data.$responseFields.
      this.valueMap.put("applicationContextInput", applicationContextInput);
    }

    @Override
    public Map<String, Object> valueMap() {
      // Returns a read-only view, so callers cannot add or replace variables.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Written under the query variable's name; the input type's own marshaller writes its
          // nested fields.
          writer.writeObject("applicationContextInput", applicationContextInput.marshaller());
        }
      };
    }
  }

  @Override
  public ByteString composeRequestBody() {
    // Same result as composeRequestBody(false, true, ScalarTypeAdapters.DEFAULT).
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<Operation.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // All four parse overloads end here, with the default adapters when none are passed.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<Operation.Data> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Writes the bytes into a fresh okio Buffer so ByteString input takes the same BufferedSource
    // path.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<Operation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<Operation.Data> parse(ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  public static class Data implements Operation.Data {
    /**
     * Single non-optional object field whose argument is a variable reference, the map {kind:
     * Variable, variableName: applicationContextInput}, not a literal value.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forObject("getApplicationContext", "getApplicationContext", new UnmodifiableMapBuilder<String, Object>(1)
        .put("applicationContextInput", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "applicationContextInput")
        .build())
      .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    public final GetApplicationContext getApplicationContext;

    /**
     * Built lazily by toString(). Two threads may each compute it once, but they produce equal
     * strings because every field is final.
     */
    public transient volatile String $toString;

    public transient volatile int $hashCode;

    /**
     * Kept apart from $hashCode because 0 is a valid hash and cannot mark "not yet computed".
     */
    public transient volatile boolean $hashCodeMemoized;

    public Data(GetApplicationContext getApplicationContext) {
      this.getApplicationContext = Utils.checkNotNull(getApplicationContext, "getApplicationContext == null");
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeObject($responseFields[0], getApplicationContext.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "getApplicationContext=" + getApplicationContext
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        // Equality rests only on the nested object, which never holds null after construction.
        return this.getApplicationContext.equals(that.getApplicationContext);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // With one field, the result is 1 * 1000003 XOR the child's hash; a child hash of 0 gives
        // 1000003.
        int h = 1;
        h *= 1000003;
        h ^= getApplicationContext.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per mapper and reused for every read.
       */
      public final GetApplicationContext.Mapper getApplicationContextFieldMapper = new GetApplicationContext.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The reader enters the nested JSON object and hands it to the child mapper, which builds
        // the value.
        final GetApplicationContext getApplicationContext = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<GetApplicationContext>() {
          @Override
          public GetApplicationContext read(ResponseReader reader) {
            return getApplicationContextFieldMapper.map(reader);
          }
        });
        return new Data(getApplicationContext);
      }
    }
  }

  public static class GetApplicationContext {
    /**
     * Index order is relied on by both marshaller() and Mapper.map(); playbackTokenExp is the only
     * entry marked optional (true).
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("playbackToken", "playbackToken", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("playbackTokenExp", "playbackTokenExp", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("customerInformation", "customerInformation", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    public final String __typename;

    public final String playbackToken;

    /**
     * May be null, because the response field is optional.
     */
    public final String playbackTokenExp;

    public final CustomerInformation customerInformation;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public GetApplicationContext(String __typename, String playbackToken,
        String playbackTokenExp,
        CustomerInformation customerInformation) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.playbackToken = Utils.checkNotNull(playbackToken, "playbackToken == null");
      // No null check here, unlike the other fields, matching the optional response field.
      this.playbackTokenExp = playbackTokenExp;
      this.customerInformation = Utils.checkNotNull(customerInformation, "customerInformation == null");
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], playbackToken);
          writer.writeString($responseFields[2], playbackTokenExp);
          // The nested object is written through its own marshaller, mirroring how Mapper reads
          // it.
          writer.writeObject($responseFields[3], customerInformation.marshaller());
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
          + "customerInformation=" + customerInformation
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof GetApplicationContext) {
        GetApplicationContext that = (GetApplicationContext) o;
        // Null-safe comparison for playbackTokenExp; the other fields are non-null after
        // construction.
        return this.__typename.equals(that.__typename)
         && this.playbackToken.equals(that.playbackToken)
         && ((this.playbackTokenExp == null) ? (that.playbackTokenExp == null) : this.playbackTokenExp.equals(that.playbackTokenExp))
         && this.customerInformation.equals(that.customerInformation);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Each field multiplies the running value by 1000003 and then XORs in that field's hash; a
        // null playbackTokenExp contributes 0.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= playbackToken.hashCode();
        h *= 1000003;
        h ^= (playbackTokenExp == null) ? 0 : playbackTokenExp.hashCode();
        h *= 1000003;
        h ^= customerInformation.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<GetApplicationContext> {
      public final CustomerInformation.Mapper customerInformationFieldMapper = new CustomerInformation.Mapper();

      @Override
      public GetApplicationContext map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String playbackToken = reader.readString($responseFields[1]);
        // May yield null for the optional field, which the constructor accepts.
        final String playbackTokenExp = reader.readString($responseFields[2]);
        final CustomerInformation customerInformation = reader.readObject($responseFields[3], new ResponseReader.ObjectReader<CustomerInformation>() {
          @Override
          public CustomerInformation read(ResponseReader reader) {
            return customerInformationFieldMapper.map(reader);
          }
        });
        // Any required field that comes back null makes the constructor's checkNotNull reject it.
        return new GetApplicationContext(__typename, playbackToken, playbackTokenExp, customerInformation);
      }
    }
  }

  public static class CustomerInformation {
    /**
     * Both fields are required; the marshaller and Mapper read them by index 0 and 1.
     */
    public static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("currentLocationAVMarketplaceId", "currentLocationAVMarketplaceId", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    public final String __typename;

    public final String currentLocationAVMarketplaceId;

    public transient volatile String $toString;

    public transient volatile int $hashCode;

    public transient volatile boolean $hashCodeMemoized;

    public CustomerInformation(String __typename,
        String currentLocationAVMarketplaceId) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      // Both values are required, so equals and hashCode below call them without null guards.
      this.currentLocationAVMarketplaceId = Utils.checkNotNull(currentLocationAVMarketplaceId, "currentLocationAVMarketplaceId == null");
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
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
          + "currentLocationAVMarketplaceId=" + currentLocationAVMarketplaceId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CustomerInformation) {
        CustomerInformation that = (CustomerInformation) o;
        return this.__typename.equals(that.__typename)
         && this.currentLocationAVMarketplaceId.equals(that.currentLocationAVMarketplaceId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Same scheme as the parent: (1 * 1000003 XOR typename hash) * 1000003, then XOR the
        // marketplace id's hash.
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

    public static final class Mapper implements ResponseFieldMapper<CustomerInformation> {
      @Override
      public CustomerInformation map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String currentLocationAVMarketplaceId = reader.readString($responseFields[1]);
        // Only strings are read at this level, so no nested mapper is needed.
        return new CustomerInformation(__typename, currentLocationAVMarketplaceId);
      }
    }
  }
}
