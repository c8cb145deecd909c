package com.amazon.avod.purchase;

import com.google.common.base.Preconditions;

/**
 * An enum representation of the sources that request the associate tag.
 * The provided metric name is used as an identifier to distinguish among callers.
 */
public enum PlayerAssociateTagRequestSource implements AssociateTagRequester {
  QOS("QoS"),
  Aloysius("Aloysius");

  public final String mMetricName;

  /**
   * Creates a PlayerAssociateTagRequestSource.
   *
   * @param reportableString A string used to distinguish between callers.
   */
  private PlayerAssociateTagRequestSource(final String reportableString)
  {
    // A constant declared with a null name fails when the enum class initializes.
    Preconditions.checkNotNull(reportableString, "metricName");
    mMetricName = reportableString;
  }

  @Override
  public String toReportableString() {
    // Reports the metric name, so QOS and Aloysius report distinct identifiers.
    return mMetricName;
  }
}
