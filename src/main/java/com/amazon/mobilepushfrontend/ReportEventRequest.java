/*
 * Report-event request with no fields beyond AbstractReportEventRequest. The class-name hash gives
 * it a hash term of its own alongside ReportEventInternalRequest, which shares the same base.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;

import java.util.Arrays;

public class ReportEventRequest extends AbstractReportEventRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.ReportEventRequest"});

   public ReportEventRequest() {
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), Integer.valueOf(classNameHashCode)});
   }

   public boolean equals(Object other) {
      // ReportEventInternalRequest does not extend this class, so it fails this check and never
      // equals a ReportEventRequest, even with identical base fields.
      if(!(other instanceof ReportEventRequest)) {
         return false;
      } else {
         return super.equals(other);
      }
   }
}
