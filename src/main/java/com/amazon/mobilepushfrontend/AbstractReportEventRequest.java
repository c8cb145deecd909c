/*
 * Carries an install id and one push event as a mutable bean that serves as both client input and
 * output. Equality compares both fields.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Reports one push notification event for an app install.
 */
public abstract class AbstractReportEventRequest implements ClientOutput, ClientInput {
   /**
    * Computed once from the class name string and shared by every instance, so it shifts the hash
    * away from a hash of the fields alone.
    */
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.AbstractReportEventRequest"});
   private String applicationInstallId;
   private PushNotificationEvent event;

   public String getApplicationInstallId() {
      return this.applicationInstallId;
   }

   public void setApplicationInstallId(String applicationInstallId) {
      this.applicationInstallId = applicationInstallId;
   }

   public PushNotificationEvent getEvent() {
      return this.event;
   }

   public void setEvent(PushNotificationEvent event) {
      this.event = event;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.applicationInstallId, this.event});
   }

   public boolean equals(Object other) {
      // instanceof accepts any subclass, so two different subclasses with equal fields compare
      // equal; a null argument fails the test and returns false.
      if (!(other instanceof AbstractReportEventRequest)) {
         return false;
      }
      AbstractReportEventRequest o = (AbstractReportEventRequest) other;
      return Helper.equals(this.applicationInstallId, o.applicationInstallId) && Helper.equals(this.event, o.event);
   }
}
