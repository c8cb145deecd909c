/*
 * Client request carrying the list of PushNotificationSubscription entries to apply for one
 * application install id. The list is stored as given, so hashCode depends on the list's own hash,
 * which for a List follows element order, and equality goes through Helper.equals on the list.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;
import java.util.List;

public class SetNotificationSubscriptionsRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.SetNotificationSubscriptionsRequest"});
   /**
    * Kept by reference, not copied. Later edits to the caller's list show up here and shift
    * hashCode, which matters if the request sits in a hash-based collection.
    */
   private List<PushNotificationSubscription> subscriptions;
   private String applicationInstallId;

   public List<PushNotificationSubscription> getSubscriptions() {
      return this.subscriptions;
   }

   public void setSubscriptions(List<PushNotificationSubscription> subscriptions) {
      this.subscriptions = subscriptions;
   }

   public String getApplicationInstallId() {
      return this.applicationInstallId;
   }

   public void setApplicationInstallId(String applicationInstallId) {
      this.applicationInstallId = applicationInstallId;
   }

   public int hashCode() {
      // The same two fields used in equals are hashed here, so the two methods stay consistent
      // only while their field sets match.
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.subscriptions, this.applicationInstallId});
   }

   public boolean equals(Object other) {
      if(!(other instanceof SetNotificationSubscriptionsRequest)) {
         return false;
      } else {
         SetNotificationSubscriptionsRequest request = (SetNotificationSubscriptionsRequest)other;
         return Helper.equals(this.subscriptions, request.subscriptions) && Helper.equals(this.applicationInstallId, request.applicationInstallId);
      }
   }
}
