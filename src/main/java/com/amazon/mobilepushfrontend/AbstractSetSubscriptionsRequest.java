/*
 * Carries an install id, a marketplace id and a list of subscriptions as a mutable bean that
 * serves as both client input and output. Equality and hashCode cover all three fields.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Sets the subscription states of an app install in a marketplace.
 */
public abstract class AbstractSetSubscriptionsRequest implements ClientOutput, ClientInput {
   /**
    * Computed once from the class name string and shared by every instance.
    */
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.AbstractSetSubscriptionsRequest"});
   private String applicationInstallId;
   private String marketplaceId;
   private java.util.List<PushNotificationSubscription> subscriptions;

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

   public java.util.List<PushNotificationSubscription> getSubscriptions() {
      return this.subscriptions;
   }

   /**
    * Stores the caller's list itself, so later changes to that list also change this request, its
    * equality and its hash.
    */
   public void setSubscriptions(java.util.List<PushNotificationSubscription> subscriptions) {
      this.subscriptions = subscriptions;
   }

   public int hashCode() {
      // List hashes depend on element order, so the same subscriptions in another order give a
      // different hash.
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.applicationInstallId, this.marketplaceId, this.subscriptions});
   }

   public boolean equals(Object other) {
      // Any subclass passes this check, so different subclasses with equal fields compare equal;
      // null returns false.
      if (!(other instanceof AbstractSetSubscriptionsRequest)) {
         return false;
      }
      AbstractSetSubscriptionsRequest o = (AbstractSetSubscriptionsRequest) other;
      return Helper.equals(this.applicationInstallId, o.applicationInstallId) && Helper.equals(this.marketplaceId, o.marketplaceId) && Helper.equals(this.subscriptions, o.subscriptions);
   }
}
