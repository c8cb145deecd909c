/*
 * Response value holding two lists, the subscriptions and the groups, each set and read as a whole
 * list reference. Equality and hashing both cover the two lists together, after an instanceof
 * check, so a subclass instance can equal a base one.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * The subscriptions of an app install and the groups they belong to.
 */
public class GetNotificationSubscriptionsResponse implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.GetNotificationSubscriptionsResponse"});
   private java.util.List<PushNotificationSubscription> subscriptions;
   private java.util.List<PushNotificationSubscriptionGroup> groups;

   /**
    * Returns the stored reference itself, so changes made through it alter this response's
    * equality and hash.
    */
   public java.util.List<PushNotificationSubscription> getSubscriptions() {
      return this.subscriptions;
   }

   public void setSubscriptions(java.util.List<PushNotificationSubscription> subscriptions) {
      this.subscriptions = subscriptions;
   }

   public java.util.List<PushNotificationSubscriptionGroup> getGroups() {
      return this.groups;
   }

   public void setGroups(java.util.List<PushNotificationSubscriptionGroup> groups) {
      this.groups = groups;
   }

   public int hashCode() {
      // Arrays.hashCode calls each list's own hashCode, so the result follows the lists' elements;
      // a null list contributes 0.
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.subscriptions, this.groups});
   }

   public boolean equals(Object other) {
      if (!(other instanceof GetNotificationSubscriptionsResponse)) {
         return false;
      }
      GetNotificationSubscriptionsResponse o = (GetNotificationSubscriptionsResponse) other;
      return Helper.equals(this.subscriptions, o.subscriptions) && Helper.equals(this.groups, o.groups);
   }
}
