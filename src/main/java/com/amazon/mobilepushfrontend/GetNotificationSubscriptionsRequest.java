/*
 * Request value carrying one install id, read and written through its getter and setter. Equality
 * compares only that id through Helper.equals, after an instanceof check that makes null and other
 * types unequal. The hash mixes the same id with a per-class constant, so equal objects hash
 * alike.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Asks for the notification subscriptions of an app install.
 */
public class GetNotificationSubscriptionsRequest implements ClientOutput, ClientInput {
   /**
    * Arrays.hashCode of a one-element array gives 31 plus the name string's hashCode.
    */
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.GetNotificationSubscriptionsRequest"});
   private String applicationInstallId;

   public String getApplicationInstallId() {
      return this.applicationInstallId;
   }

   public void setApplicationInstallId(String applicationInstallId) {
      this.applicationInstallId = applicationInstallId;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.applicationInstallId});
   }

   public boolean equals(Object other) {
      if (!(other instanceof GetNotificationSubscriptionsRequest)) {
         return false;
      }
      GetNotificationSubscriptionsRequest o = (GetNotificationSubscriptionsRequest) other;
      return Helper.equals(this.applicationInstallId, o.applicationInstallId);
   }
}
