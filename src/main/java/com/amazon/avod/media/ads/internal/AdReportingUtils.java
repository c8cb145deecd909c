/*
 * Holds one AdReportingUtils instance, created when SingletonHolder is first accessed; the private
 * constructor prevents any others.
 */
package com.amazon.avod.media.ads.internal;

public class AdReportingUtils {

    private AdReportingUtils() {

    }
    public static class SingletonHolder {
        public static final AdReportingUtils INSTANCE = new AdReportingUtils();

        private SingletonHolder() {

        }
    }


}
