/*
 * Holds four required strings and two optional Input values, iFA and optOutFlag. The builder
 * checks the required strings for null in build(). The optional values start absent and have no
 * setters, so they stay absent unless the builder's public fields are assigned directly or the
 * constructor is used. Marshalling is delegated to DeviceParametersMarshaller. Equality covers all
 * six fields, and the hash is cached after its first use.
 */
package com.amazon.imdb.tv.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.Utils;
import org.jetbrains.annotations.NotNull;

/** Structure defining parameters that identify the client device */
public final class DeviceParameters implements InputType {
  public final String deviceMake;

  public final String deviceOS;

  public final String deviceModel;

  public final String appId;

  public final Input<String> iFA;

  public final Input<Boolean> optOutFlag;

  public volatile transient boolean $hashCodeMemoized;

  public volatile transient int $hashCode;

  /**
   * There are no null checks here. The four strings and both wrappers must be non-null, because
   * equals and hashCode dereference each one.
   */
  public DeviceParameters(String deviceMake, String deviceOS, String deviceModel, String appId,
      Input<String> iFA, Input<Boolean> optOutFlag) {
    this.deviceMake = deviceMake;
    this.deviceOS = deviceOS;
    this.deviceModel = deviceModel;
    this.appId = appId;
    this.iFA = iFA;
    this.optOutFlag = optOutFlag;
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new DeviceParametersMarshaller(this);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DeviceParameters) {
      DeviceParameters that = (DeviceParameters) o;
      return this.deviceMake.equals(that.deviceMake)
       && this.deviceOS.equals(that.deviceOS)
       && this.deviceModel.equals(that.deviceModel)
       && this.appId.equals(that.appId)
       && this.iFA.equals(that.iFA)
       && this.optOutFlag.equals(that.optOutFlag);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-then-XOR mix as ApplicationContextInput, cached the same way, with $hashCode
    // stored before the flag is set.
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= deviceMake.hashCode();
      h *= 1000003;
      h ^= deviceOS.hashCode();
      h *= 1000003;
      h ^= deviceModel.hashCode();
      h *= 1000003;
      h ^= appId.hashCode();
      h *= 1000003;
      h ^= iFA.hashCode();
      h *= 1000003;
      h ^= optOutFlag.hashCode();
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public String deviceMake;

    public String deviceOS;

    public String deviceModel;

    public String appId;

    /**
     * These default to absent. The only way to change them is to assign these public fields
     * directly.
     */
    public Input<String> iFA = Input.absent();

    public Input<Boolean> optOutFlag = Input.absent();

    public Builder() {
    }

    public Builder deviceMake(@NotNull String deviceMake) {
      this.deviceMake = deviceMake;
      return this;
    }

    public Builder deviceOS(@NotNull String deviceOS) {
      this.deviceOS = deviceOS;
      return this;
    }

    public Builder deviceModel(@NotNull String deviceModel) {
      this.deviceModel = deviceModel;
      return this;
    }

    public Builder appId(@NotNull String appId) {
      this.appId = appId;
      return this;
    }

    public DeviceParameters build() {
      // The checks run in field order and throw on the first null. For example, a builder with
      // only appId set fails with "deviceMake == null".
      Utils.checkNotNull(deviceMake, "deviceMake == null");
      Utils.checkNotNull(deviceOS, "deviceOS == null");
      Utils.checkNotNull(deviceModel, "deviceModel == null");
      Utils.checkNotNull(appId, "appId == null");
      return new DeviceParameters(deviceMake, deviceOS, deviceModel, appId, iFA, optOutFlag);
    }
  }
}
