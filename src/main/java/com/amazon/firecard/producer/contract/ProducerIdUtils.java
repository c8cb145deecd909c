/*
 * Maps producer ids to the package that owns them. A fixed list of packages may act as proxies for
 * several producers. Their producer ids are the proxy package name, a dot and a suffix. Any other
 * id is taken to be its own package name.
 */
package com.amazon.firecard.producer.contract;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Utilities to handle operations related to producer id.
 * Many of the proxy functionalities have a hard coded producer id
 */
public class ProducerIdUtils {
    /**
     * The entries are lower case. isProxyProducerPackage lowercases its input before looking it
     * up, but packageForProducer matches against these entries case-sensitively.
     */
    private static final List<String> PROXY_PRODUCER_PACKAGES = Arrays.asList(
            "com.amazon.kindle.cms",
            "com.amazon.firelauncher",
            "com.amazon.testcardproducer"
    );

    private ProducerIdUtils() {
        // Should not be called
    }

    public static boolean isProxyProducerPackage(final String packageName) {
        // A null input returns false instead of throwing.
        return packageName != null &&
                PROXY_PRODUCER_PACKAGES.contains(packageName.toLowerCase(Locale.US));
    }

    /**
     * Find the package based on the producer id.
     * If the producer id starts with one of the proxy packages followed by a dot, that package is
     * returned. If not then the producer id is just the same as the package.
     *
     * @param producer ID for which package is to be queried
     * @return calculated package name
     */
    public static String packageForProducer(final String producer) {
        if (producer == null) {
            return null;
        }

        for (String packageName : PROXY_PRODUCER_PACKAGES) {
            // The trailing dot stops a longer name that only begins with a proxy name from
            // matching. For a listed package P, "P.x" returns P, while "P2.x" falls through and is
            // returned unchanged.
            if (producer.startsWith(packageName + ".")) {
                return packageName;
            }
        }

        return producer;
    }
}
