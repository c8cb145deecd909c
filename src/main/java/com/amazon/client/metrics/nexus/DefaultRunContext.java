/*
 * Fallback RunContext that reports empty strings for every identifier except the marketplace id,
 * ignores context updates and drops any listener passed in.
 */
package com.amazon.client.metrics.nexus;

public class DefaultRunContext implements RunContext {
  @Override
  public String getDeviceId() {
    return "";
  }

  @Override
  public String getCustomerId() {
    return "";
  }

  @Override
  public String getAppVersion() {
    return "";
  }

  @Override
  public String getOsVersion() {
    return "";
  }

  @Override
  public String getMarketplaceId() {
    // Same key that EndpointConfiguration falls back to, so URL lookups with this context use that
    // entry.
    return "ATVPDKIKX0DER";
  }

  @Override
  public String getDeviceType() {
    return "";
  }

  @Override
  public String getAppName() {
    return "";
  }

  @Override
  public String getSessionId() {
    return "";
  }

  @Override
  public String getDeviceModel() {
    return "";
  }

  @Override
  public String getOsName() {
    return "";
  }

  @Override
  public void updateContext() {}

  @Override
  public void addListener(RunContextListener listener) {}
}
