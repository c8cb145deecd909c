/*
 * Abstract base event with no fields of its own. Its equals accepts any PushNotificationEvent, of
 * whatever concrete type, and its hash is a constant, so subclasses that add fields need their own
 * equals and hashCode to tell instances apart.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Base of the events a client reports about a push notification; the concrete type is sent as the
 * event's __type.
 */
public abstract class PushNotificationEvent implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.PushNotificationEvent"});

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode)});
   }

   public boolean equals(Object other) {
      if (!(other instanceof PushNotificationEvent)) {
         return false;
      }
      return true;
   }
}
