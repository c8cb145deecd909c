/*
 * Builds, once per instance, a fixed table from marketplace id to an HTTPS events URL, and answers
 * lookups from it with a fallback to one default key. All URLs share the same path, which is
 * chosen from the endpoint type and an optional test source group.
 */
package com.amazon.client.metrics.nexus;

import com.amazon.client.metrics.nexus.EndpointTypeProvider.EndpointType;
import com.amazon.client.metrics.nexus.utils.TestUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Provides endpoint configuration for {@link EventsUploader} */
public class EndpointConfiguration {

  /**
   * Filled only in the constructor; keys are marketplace ids, and the values differ only in host.
   */
  private final Map<String, URL> URLS;
  private final EndpointType mEndpointType;

  public EndpointConfiguration(
      final EndpointType endpointType, final TestUtils testUtils) {
    mEndpointType = endpointType;
    URLS =
        new HashMap<String, URL>() {
          {
            final String basePath = "/1/events/";
            final String preprod = "com.amazon.mbm.nexus.events.multiapps.preprod";
            final String prod = "com.amazon.mbm.nexus.events.multiapps";
            // Only PREPROD selects the preprod suffix; PROD and any other value, including null,
            // use the prod suffix.
            String path = (mEndpointType == EndpointType.PREPROD) ? basePath + preprod : basePath + prod;

            final String testGroup = testUtils.getTestSourceGroup();
            // A non-null test group replaces the suffix for either endpoint type; for example,
            // group "g" gives "/1/events/g".
            if (testGroup != null) {
              path = basePath + testGroup;
            }

            try {
              String protocol = "https";
              int port = 443;
              // Each URL is https on port 443 with the same path; only the host varies by key.
              put("ATVPDKIKX0DER", new URL(protocol, "events-na.example", port, path));
              put("A2EUQ1WTGCTBG2", new URL(protocol, "events-na.example", port, path));
              put("A2Q3Y263D00KWC", new URL(protocol, "events-na.example", port, path));
              put("A1AM78C64UM0Y8", new URL(protocol, "events-na.example", port, path));
              put("A1F83G8C2ARO7P", new URL(protocol, "events-eu.example", port, path));
              put("A1PA6795UKMFR9", new URL(protocol, "events-eu.example", port, path));
              put("A13V1IB3VIYZZH", new URL(protocol, "events-eu.example", port, path));
              put("APJ6JRA9NG5V4", new URL(protocol, "events-eu.example", port, path));
              put("A1RKKUPIHCS9HS", new URL(protocol, "events-eu.example", port, path));
              put("A1805IZSGTT6HS", new URL(protocol, "events-eu.example", port, path));
              put("A21TJRUUN4KGV",  new URL(protocol, "events-eu.example", port, path));
              put("A1VC38T7YXB528", new URL(protocol, "events-fe.example", port, path));
              put("AD2EMQ3L3PG8S",  new URL(protocol, "events-fe.example", port, path));
              put("A39IBJ37TRP1C6", new URL(protocol, "events-fe.example", port, path));
              put("AAHKV2X7AFYLW",  new URL(protocol, "events-cn.example", port, path));
            } catch (final MalformedURLException exception) {
            }
          }
        };
  }

  /**
   * Unknown ids, including null, get the entry for the default key rather than null.
   */
  public URL getUrlForMarketplaceId(final String marketplaceId) {
    if (URLS.containsKey(marketplaceId)) {
      return URLS.get(marketplaceId);
    }

    return URLS.get("ATVPDKIKX0DER");
  }
}
