/*
 * Request value with the install id, the marketplace id and a boxed Boolean flag, each set
 * separately. Equality needs all three fields to match through Helper.equals, and the hash covers
 * the same three, so two requests built from the same values behave as the same map key.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Turns the notifications of a marketplace on or off for an app install.
 */
public class MShopToggleMarketplaceNotificationsRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.MShopToggleMarketplaceNotificationsRequest"});
   private String applicationInstallId;
   private String marketplaceId;
   /**
    * Boxed rather than primitive, so it stays null when never set, and that differs from false in
    * the hash: null adds 0 while Boolean.FALSE adds 1237.
    */
   private Boolean enabled;

   public String getApplicationInstallId() {
      return this.applicationInstallId;
   }

   public void setApplicationInstallId(String applicationInstallId) {
      this.applicationInstallId = applicationInstallId;
   }

   public String getMarketplaceId() {
      return this.marketplaceId;
   }

   public void setMarketplaceId(String marketplaceId) {
      this.marketplaceId = marketplaceId;
   }

   public Boolean getEnabled() {
      return this.enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.applicationInstallId, this.marketplaceId, this.enabled});
   }

   public boolean equals(Object other) {
      if (!(other instanceof MShopToggleMarketplaceNotificationsRequest)) {
         return false;
      }
      MShopToggleMarketplaceNotificationsRequest o = (MShopToggleMarketplaceNotificationsRequest) other;
      return Helper.equals(this.applicationInstallId, o.applicationInstallId) && Helper.equals(this.marketplaceId, o.marketplaceId) && Helper.equals(this.enabled, o.enabled);
   }
}
