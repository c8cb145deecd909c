/*
 * GraphQL input object for the application-context request. Seven optional fields are each wrapped
 * in Apollo's Input, so an unset (absent) field differs from one explicitly set to null.
 * marshaller() writes only defined fields, so absent ones are left out of the request and defined
 * nulls are sent as null. Lists are written item by item, and feature capabilities go out as their
 * raw string values. Equality and hashing cover all seven fields, and the hash is computed once
 * and then cached.
 */
package com.amazon.imdb.tv.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public final class ApplicationContextInput implements InputType {
  public final Input<String> deviceLocale;

  public final Input<String> sessionIdToken;

  public final Input<String> clientId;

  public final Input<List<String>> stringIds;

  public final Input<List<String>> weblabIds;

  public final Input<DeviceParameters> deviceParameters;

  /**
   * Sent as each capability's rawValue string, not as an enum name or ordinal.
   */
  public final Input<List<FeatureCapability>> featureCapabilities;

  /**
   * This flag and $hashCode cache the result of hashCode(). They are volatile so other threads see
   * the stored value, and transient so they stay out of any serialized form.
   */
  public volatile transient boolean $hashCodeMemoized;

  public volatile transient int $hashCode;

  /**
   * Every wrapper must be non-null, with Input.absent() used for unset fields, because marshal,
   * equals and hashCode dereference each one. Lists are stored by reference.
   */
  public ApplicationContextInput(Input<String> deviceLocale, Input<String> sessionIdToken,
      Input<String> clientId, Input<List<String>> stringIds, Input<List<String>> weblabIds,
      Input<DeviceParameters> deviceParameters, Input<List<FeatureCapability>> featureCapabilities) {
    this.deviceLocale = deviceLocale;
    this.sessionIdToken = sessionIdToken;
    this.clientId = clientId;
    this.stringIds = stringIds;
    this.weblabIds = weblabIds;
    this.deviceParameters = deviceParameters;
    this.featureCapabilities = featureCapabilities;
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // The defined check decides whether a key is sent at all. An untouched builder therefore
        // yields an input that marshals to an empty object.
        if (deviceLocale.defined) {
          writer.writeString("deviceLocale", deviceLocale.value);
        }
        if (sessionIdToken.defined) {
          writer.writeString("sessionIdToken", sessionIdToken.value);
        }
        if (clientId.defined) {
          writer.writeString("clientId", clientId.value);
        }
        if (stringIds.defined) {
          // A defined list whose value is null is written as a null value, not as an empty list.
          writer.writeList("stringIds", stringIds.value != null ? new InputFieldWriter.ListWriter() {
            @Override
            public void write(InputFieldWriter.ListItemWriter listItemWriter) throws IOException {
              for (String $item : ApplicationContextInput.this.stringIds.value) {
                listItemWriter.writeString($item);
              }
            }
          } : null);
        }
        if (weblabIds.defined) {
          writer.writeList("weblabIds", weblabIds.value != null ? new InputFieldWriter.ListWriter() {
            @Override
            public void write(InputFieldWriter.ListItemWriter listItemWriter) throws IOException {
              for (String $item : ApplicationContextInput.this.weblabIds.value) {
                listItemWriter.writeString($item);
              }
            }
          } : null);
        }
        if (deviceParameters.defined) {
          // The nested object is delegated to DeviceParametersMarshaller, which writes the four
          // required fields and any defined optional ones.
          writer.writeObject("deviceParameters", deviceParameters.value != null ? new DeviceParametersMarshaller(deviceParameters.value) : null);
        }
        if (featureCapabilities.defined) {
          writer.writeList("featureCapabilities", featureCapabilities.value != null ? new InputFieldWriter.ListWriter() {
            @Override
            public void write(InputFieldWriter.ListItemWriter listItemWriter) throws IOException {
              for (FeatureCapability $item : ApplicationContextInput.this.featureCapabilities.value) {
                // For example, [DISPLAY_ADS] is written as ["DISPLAY_ADS"]. A null element in the
                // list is written as a null item.
                listItemWriter.writeString($item != null ? $item.rawValue : null);
              }
            }
          } : null);
        }
      }
    };
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ApplicationContextInput) {
      ApplicationContextInput that = (ApplicationContextInput) o;
      // Equality is checked field by field on the Input wrappers, using their own equals.
      return this.deviceLocale.equals(that.deviceLocale)
       && this.sessionIdToken.equals(that.sessionIdToken)
       && this.clientId.equals(that.clientId)
       && this.stringIds.equals(that.stringIds)
       && this.weblabIds.equals(that.weblabIds)
       && this.deviceParameters.equals(that.deviceParameters)
       && this.featureCapabilities.equals(that.featureCapabilities);
    }
    return false;
  }

  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      // Each step multiplies by 1000003 and then XORs in the next field's hash, in declaration
      // order. Int overflow simply wraps, as Java arithmetic does.
      h *= 1000003;
      h ^= deviceLocale.hashCode();
      h *= 1000003;
      h ^= sessionIdToken.hashCode();
      h *= 1000003;
      h ^= clientId.hashCode();
      h *= 1000003;
      h ^= stringIds.hashCode();
      h *= 1000003;
      h ^= weblabIds.hashCode();
      h *= 1000003;
      h ^= deviceParameters.hashCode();
      h *= 1000003;
      h ^= featureCapabilities.hashCode();
      // $hashCode is written before the flag, so a thread that sees the flag set also sees the
      // stored hash. The cache is never recomputed, so lists passed in must not change after the
      // first call.
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Input<String> deviceLocale = Input.absent();

    public Input<String> sessionIdToken = Input.absent();

    public Input<String> clientId = Input.absent();

    public Input<List<String>> stringIds = Input.absent();

    public Input<List<String>> weblabIds = Input.absent();

    public Input<DeviceParameters> deviceParameters = Input.absent();

    public Input<List<FeatureCapability>> featureCapabilities = Input.absent();

    public Builder() {
    }

    /**
     * Input.fromNullable marks the field as defined even for null. Passing null therefore sends an
     * explicit null instead of omitting the field, and the same holds for every setter below.
     */
    public Builder deviceLocale(@Nullable String deviceLocale) {
      this.deviceLocale = Input.fromNullable(deviceLocale);
      return this;
    }

    public Builder sessionIdToken(@Nullable String sessionIdToken) {
      this.sessionIdToken = Input.fromNullable(sessionIdToken);
      return this;
    }

    public Builder clientId(@Nullable String clientId) {
      this.clientId = Input.fromNullable(clientId);
      return this;
    }

    public Builder stringIds(@Nullable List<String> stringIds) {
      this.stringIds = Input.fromNullable(stringIds);
      return this;
    }

    public Builder weblabIds(@Nullable List<String> weblabIds) {
      this.weblabIds = Input.fromNullable(weblabIds);
      return this;
    }

    public Builder deviceParameters(@Nullable DeviceParameters deviceParameters) {
      this.deviceParameters = Input.fromNullable(deviceParameters);
      return this;
    }

    public Builder featureCapabilities(@Nullable List<FeatureCapability> featureCapabilities) {
      this.featureCapabilities = Input.fromNullable(featureCapabilities);
      return this;
    }

    /**
     * No field is required, so build() does no checks. The current wrappers are passed in, and
     * because later setter calls replace the builder's references, they do not affect an object
     * already built.
     */
    public ApplicationContextInput build() {
      return new ApplicationContextInput(deviceLocale, sessionIdToken, clientId, stringIds, weblabIds, deviceParameters, featureCapabilities);
    }
  }
}
