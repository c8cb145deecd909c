/*
 * Value object describing a subscription group by id, title and HyperText details, used as both
 * client input and output. It has no superclass state, so hashCode combines only the class-name
 * constant with the three fields, and equals compares those three fields with Helper.equals.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

public class PushNotificationSubscriptionGroup implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.PushNotificationSubscriptionGroup"});
   private HyperText details;
   private String groupId;
   private String title;

   public HyperText getDetails() {
      return this.details;
   }

   public void setDetails(HyperText details) {
      this.details = details;
   }

   public String getGroupId() {
      return this.groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public int hashCode() {
      // Every field compared in equals is hashed here too, which keeps equal groups at equal
      // hashes, so a field added to one method must be added to the other.
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.details, this.groupId, this.title});
   }

   public boolean equals(Object other) {
      // A null argument fails instanceof and yields false.
      if(!(other instanceof PushNotificationSubscriptionGroup)) {
         return false;
      } else {
         PushNotificationSubscriptionGroup group = (PushNotificationSubscriptionGroup)other;
         return Helper.equals(this.details, group.details) && Helper.equals(this.groupId, group.groupId) && Helper.equals(this.title, group.title);
      }
   }
}
