/*
 * Holds the reporting data for one slot impression: slot name, impression ID, providers, expiry,
 * creation time, weblab info, and the unserved and replacement reasons. The Builder collects these
 * and hands them to the private constructor. That constructor is also the JSON creator, so built,
 * deserialized and copied instances all get their collections the same way. Instances have no
 * setters; a changed state such as unserved comes from making a new instance with unservedCopy.
 * Equality and hashing ignore the timestamps, so two reports of the same impression made at
 * different moments compare equal.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.BaseBuilder;
import com.amazon.firecard.template.utils.Copyable;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class MetricReportingInfo implements Copyable {
  private final String slotName;
  private final String impressionId;
  private final List<Provider> providers;
  private final Long expiry;
  private final long creationTime;
  private final Map<String, String> weblabInfo;
  private final String reasonUnserved;
  private final boolean unserved;
  private final String reasonReplacement;

  private @JsonCreator
  MetricReportingInfo(
      @JsonProperty("slotName") String slotName,
      @JsonProperty("impressionId") String impressionId,
      @JsonProperty("providers") List<Provider> providers,
      @JsonProperty("expiry") Long expiry,
      @JsonProperty("creationTime") long creationTime,
      @JsonProperty("weblabInfo") Map<String, String> weblabInfo,
      @JsonProperty("reasonUnserved") String reasonUnserved,
      @JsonProperty("unserved") boolean unserved,
      @JsonProperty("reasonReplacement") String reasonReplacement
  ) {
    this.slotName = slotName;
    this.impressionId = impressionId;
    this.expiry = expiry;
    // A null list becomes an empty list; any other list is snapshotted into a new ArrayList and
    // wrapped unmodifiable, so later changes to the builder's LinkedList or a caller's list never
    // show through. The Provider elements themselves are shared, not copied.
    this.providers = (providers == null) ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(providers));
    this.creationTime = creationTime;
    // Same snapshot rule as providers; the HashMap copy means the builder's insertion order is not
    // kept.
    this.weblabInfo = (weblabInfo == null) ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(weblabInfo));
    this.reasonUnserved = reasonUnserved;
    this.unserved = unserved;
    this.reasonReplacement = reasonReplacement;
  }

  /**
   * Copy constructor.
   */
  private MetricReportingInfo(MetricReportingInfo info) {
    // Passing the already-unmodifiable collections back through the main constructor snapshots
    // them again. Providers are shared rather than cloned through Provider.copy.
    this(info.slotName, info.impressionId, info.providers, info.expiry, info.creationTime, info.weblabInfo,
        info.reasonUnserved, info.unserved, info.reasonReplacement);
  }

  public static final class Builder extends BaseBuilder<MetricReportingInfo, Builder> {
    private final String slotName;
    private final String impressionId;
    private final List<Provider> providers = new LinkedList<>();
    private Long expiry;
    private long creationTime;
    private final Map<String, String> weblabInfo = new HashMap<>();
    private String reasonUnserved;
    private boolean unserved;
    private String reasonReplacement;

    public Builder(String slotName, String impressionId) {
      this.slotName = slotName;
      this.impressionId = impressionId;
      // The creation time defaults to when the builder was made, not when create runs;
      // withCreationTime overrides it.
      this.creationTime = System.currentTimeMillis();
    }

    /**
     * Always sets the flag, even when the reason is null, so a null reason still yields an
     * unserved report.
     */
    public Builder isUnserved(String reason) {
      reasonUnserved = reason;
      unserved = true;
      return this;
    }

    public Builder withProvider(Provider provider) {
      this.providers.add(provider);
      return this;
    }

    public Builder withProviders(Provider... providers) {
      // Providers accumulate across all with-calls, and duplicates are kept.
      Collections.addAll(this.providers, providers);
      return this;
    }

    public Builder withProviders(Collection<Provider> providers) {
      this.providers.addAll(providers);
      return this;
    }

    public Builder withExpiry(Long expiry) {
      this.expiry = expiry;
      return this;
    }

    public Builder withCreationTime(long creationTime) {
      this.creationTime = creationTime;
      return this;
    }


    /**
     * A repeated key replaces the earlier value.
     */
    public Builder withWeblabInfo(String slotKey, String slotVale) {
      weblabInfo.put(slotKey, slotVale);
      return this;
    }

    public Builder withReasonReplacement(String reasonReplacement) {
      this.reasonReplacement = reasonReplacement;
      return this;
    }

    @Override
    public MetricReportingInfo create() {
      // create may be called more than once, and each result gets its own snapshot of the
      // builder's collections.
      return new MetricReportingInfo(slotName, impressionId, providers, expiry, creationTime, weblabInfo, reasonUnserved,
          unserved, reasonReplacement);
    }

    @Override
    public void validate(MetricReportingInfo data) throws ValidationException {
      // Reads the builder's own fields rather than the created data. Only slot name and impression
      // ID are required; providers and weblab info may be empty.
      ValidationUtils.checkNotEmpty(slotName, "slot name");
      ValidationUtils.checkNotEmpty(impressionId, "impression ID");
    }

    @Override
    public Builder getBuilder() {
      return this;
    }
  }

  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  public static class Provider implements Copyable {
    public final String type;

    public final Map<String, String> properties;

    private @JsonCreator
    Provider(
        @JsonProperty("type") String type,
        @JsonProperty("properties") Map<String, String> properties
    ) {
      this.type = type;
      // Copies the caller's map, so the caller can't change this provider afterwards. properties
      // must not be null, because the HashMap copy constructor rejects null.
      this.properties = new HashMap<>(properties);
    }

    /**
     * Copy constructor.
     */
    private Provider(Provider provider) {
      // Goes through the main constructor, so the copy gets its own properties map.
      this(provider.type, provider.properties);
    }

    public Map<String, String> getProperties() {
      return properties;
    }

    public String getType() {
      return type;
    }

    @Override
    public Provider copy() {
      return new Provider(this);
    }

    public static final class Builder extends BaseBuilder<Provider, Builder> {
      private final String type;

      /**
       * Keeps insertion order while building, but the Provider constructor copies into a HashMap,
       * so that order is lost.
       */
      private final Map<String, String> properties = new LinkedHashMap<>();

      public Builder(String type) {
        this.type = type;
      }

      /**
       * A null map is ignored, and keys already present are overwritten by the new values.
       */
      public Builder withProperties(Map<String, String> properties) {
        if (properties != null) {
          this.properties.putAll(properties);
        }
        return this;
      }

      public Builder withProperty(String key, String value) {
        properties.put(key, value);
        return this;
      }

      @Override
      public Provider create() {
        return new Provider(type, properties);
      }

      @Override
      public void validate(Provider data) throws ValidationException {
        // Checks the created Provider: it needs a non-empty type and at least one property.
        ValidationUtils.checkNotEmpty(data.type, "type");
        ValidationUtils.checkNotEmpty(data.properties, "properties");
      }

      @Override
      public Builder getBuilder() {
        return this;
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Provider provider = (Provider) o;
      return type.equals(provider.type) && properties.equals(provider.properties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, properties);
    }
  }

  public long getCreationTime() {
    return creationTime;
  }

  public Long getExpiry() {
    return expiry;
  }

  public String getImpressionId() {
    return impressionId;
  }

  public List<Provider> getProviders() {
    return providers;
  }

  public String getReasonUnserved() {
    return reasonUnserved;
  }

  public String getSlotName() {
    return slotName;
  }

  public Map<String, String> getWeblabInfo() {
    return weblabInfo;
  }

  public String getReasonReplacement() {
    return reasonReplacement;
  }

  public boolean isUnserved() {
    return unserved;
  }

  /**
   * Keeps every field, creationTime included. It forces unserved to true and replaces any earlier
   * unserved reason with the given one.
   */
  public MetricReportingInfo unservedCopy(String reason) {
    return createUnservedCopy(this, reason);
  }

  private static MetricReportingInfo createUnservedCopy(MetricReportingInfo metricReportingInfo, String reasonUnserved) {
    return new MetricReportingInfo(metricReportingInfo.slotName, metricReportingInfo.impressionId,
        metricReportingInfo.providers, metricReportingInfo.expiry, metricReportingInfo.creationTime,
        metricReportingInfo.weblabInfo, reasonUnserved, true, metricReportingInfo.reasonReplacement);
  }

  @Override
  public MetricReportingInfo copy() {
    return new MetricReportingInfo(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    // Expiry is left out of the comparison along with creationTime, so reports that differ only in
    // those two fields are equal.
    MetricReportingInfo that = (MetricReportingInfo) o;

    //don't compare creationTime
    return slotName.equals(that.slotName) &&
        impressionId.equals(that.impressionId) &&
        providers.equals(that.providers) &&
        weblabInfo.equals(that.weblabInfo) &&
        (reasonUnserved != null ? reasonUnserved.equals(that.reasonUnserved) : that.reasonUnserved == null) &&
        unserved == that.unserved &&
        (reasonReplacement != null ? reasonReplacement.equals(that.reasonReplacement) : that.reasonReplacement == null);
  }

  @Override
  public int hashCode() {
    // Hashes only fields that equals also compares, so equal instances always share a hash code.
    return Objects.hash(slotName, impressionId, providers);
  }
}
