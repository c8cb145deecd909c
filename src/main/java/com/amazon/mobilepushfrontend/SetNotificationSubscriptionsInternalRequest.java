/*
 * Wraps a SetNotificationSubscriptionsRequest together with CustomerInformation, so the
 * client-supplied request and the customer data travel as one object. The other internal requests
 * here get their base data through inheritance instead. Each part is set separately and may be
 * left null. hashCode and equals delegate to the wrapped objects, so their own hashing and
 * equality decide whether two internal requests match.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

public class SetNotificationSubscriptionsInternalRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.SetNotificationSubscriptionsInternalRequest"});
   /**
    * Held by reference: changing the wrapped request after storing it changes this object's hash
    * and equality.
    */
   private SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest;
   private CustomerInformation customerInformation;

   public SetNotificationSubscriptionsRequest getSetNotificationSubscriptionsRequest() {
      return this.setNotificationSubscriptionsRequest;
   }

   public void setSetNotificationSubscriptionsRequest(SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest) {
      this.setNotificationSubscriptionsRequest = setNotificationSubscriptionsRequest;
   }

   public CustomerInformation getCustomerInformation() {
      return this.customerInformation;
   }

   public void setCustomerInformation(CustomerInformation customerInformation) {
      this.customerInformation = customerInformation;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.setNotificationSubscriptionsRequest, this.customerInformation});
   }

   public boolean equals(Object other) {
      if(!(other instanceof SetNotificationSubscriptionsInternalRequest)) {
         return false;
      } else {
         SetNotificationSubscriptionsInternalRequest request = (SetNotificationSubscriptionsInternalRequest)other;
         // Compares the wrapped request first and then the customer information, both through
         // Helper.equals. A mismatch in the first skips the second.
         return Helper.equals(this.setNotificationSubscriptionsRequest, request.setNotificationSubscriptionsRequest) && Helper.equals(this.customerInformation, request.customerInformation);
      }
   }
}
