/*
 * Request value naming an install, a locale and a marketplace id, each a plain string with a
 * getter and setter. Two requests are equal only when all three fields match pairwise through
 * Helper.equals, and the hash is built from the same three fields plus the class constant, which
 * keeps equals and hashCode consistent.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Asks for the subscriptions of an app install, in a locale and marketplace.
 */
public class GetSubscriptionsRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.GetSubscriptionsRequest"});
   private String applicationInstallId;
   private String locale;
   private String marketplaceId;

   public String getApplicationInstallId() {
      return this.applicationInstallId;
   }

   public void setApplicationInstallId(String applicationInstallId) {
      this.applicationInstallId = applicationInstallId;
   }

   public String getLocale() {
      return this.locale;
   }

   public void setLocale(String locale) {
      this.locale = locale;
   }

   public String getMarketplaceId() {
      return this.marketplaceId;
   }

   public void setMarketplaceId(String marketplaceId) {
      this.marketplaceId = marketplaceId;
   }

   public int hashCode() {
      // Field order matters to the result: swapping the locale and marketplaceId values gives a
      // different hash in general, since Arrays.hashCode weights each position by a power of 31.
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.applicationInstallId, this.locale, this.marketplaceId});
   }

   public boolean equals(Object other) {
      if (!(other instanceof GetSubscriptionsRequest)) {
         return false;
      }
      GetSubscriptionsRequest o = (GetSubscriptionsRequest) other;
      return Helper.equals(this.applicationInstallId, o.applicationInstallId) && Helper.equals(this.locale, o.locale) && Helper.equals(this.marketplaceId, o.marketplaceId);
   }
}
