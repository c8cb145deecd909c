/*
 * Extends the report-event request with a customer id. Hashing and equality chain to
 * AbstractReportEventRequest first, then add the class-name constant and customerId. Two requests
 * therefore match only when the inherited fields and the customer id both agree.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

public class ReportEventInternalRequest extends AbstractReportEventRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.ReportEventInternalRequest"});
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
      if(!(other instanceof ReportEventInternalRequest)) {
         return false;
      } else {
         ReportEventInternalRequest request = (ReportEventInternalRequest)other;
         // super.equals runs first and short-circuits, so customerId is compared through
         // Helper.equals only when the inherited fields already match.
         return super.equals(other) && Helper.equals(this.customerId, request.customerId);
      }
   }
}
