/*
 * Adds a customer id to AbstractSetSubscriptionsRequest. hashCode puts the parent's hash and the
 * class-name constant before customerId. equals needs both the inherited comparison and a matching
 * customerId, following the same pattern as the internal report-event request.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

public class SetSubscriptionsInternalRequest extends AbstractSetSubscriptionsRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.SetSubscriptionsInternalRequest"});
   private String customerId;

   public String getCustomerId() {
      return this.customerId;
   }

   public void setCustomerId(String customerId) {
      this.customerId = customerId;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), Integer.valueOf(classNameHashCode), this.customerId});
   }

   public boolean equals(Object other) {
      if(!(other instanceof SetSubscriptionsInternalRequest)) {
         return false;
      } else {
         SetSubscriptionsInternalRequest request = (SetSubscriptionsInternalRequest)other;
         // Checking super.equals first keeps inherited fields in the comparison. Without it,
         // requests with different base data would match on customer id alone.
         return super.equals(other) && Helper.equals(this.customerId, request.customerId);
      }
   }
}
