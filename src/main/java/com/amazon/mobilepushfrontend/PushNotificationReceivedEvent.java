/*
 * Push-notification event with no fields of its own. Its value identity is inherited from
 * PushNotificationEvent, with the class-name hash added as an extra term in hashCode.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;

import java.util.Arrays;

public class PushNotificationReceivedEvent extends PushNotificationEvent implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.PushNotificationReceivedEvent"});

   public PushNotificationReceivedEvent() {
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), Integer.valueOf(classNameHashCode)});
   }

   public boolean equals(Object other) {
      // Only instances of this class or its subclasses pass, and the result then rests entirely on
      // super.equals.
      if(!(other instanceof PushNotificationReceivedEvent)) {
         return false;
      } else {
         return super.equals(other);
      }
   }
}
