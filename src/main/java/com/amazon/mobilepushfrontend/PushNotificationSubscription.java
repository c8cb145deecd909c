/*
 * Pairs a group id with a boxed subscribed flag. Equality requires both to match through
 * Helper.equals, and the hash mixes both with the class constant. Instances sit in the
 * subscriptions list of GetNotificationSubscriptionsResponse, whose equality depends on theirs.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Whether the install is subscribed to one subscription group.
 */
public class PushNotificationSubscription implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.PushNotificationSubscription"});
   private String groupId;
   /**
    * Boxed, so an unset flag stays null; in the hash null adds 0 while Boolean.TRUE adds 1231.
    */
   private Boolean subscribed;

   public String getGroupId() {
      return this.groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }

   public Boolean getSubscribed() {
      return this.subscribed;
   }

   public void setSubscribed(Boolean subscribed) {
      this.subscribed = subscribed;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.groupId, this.subscribed});
   }

   public boolean equals(Object other) {
      if (!(other instanceof PushNotificationSubscription)) {
         return false;
      }
      PushNotificationSubscription o = (PushNotificationSubscription) other;
      return Helper.equals(this.groupId, o.groupId) && Helper.equals(this.subscribed, o.subscribed);
   }
}
