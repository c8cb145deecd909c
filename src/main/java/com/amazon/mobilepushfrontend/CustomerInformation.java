/*
 * Holds a single customer id as a mutable bean that serves as both client input and output. Two
 * instances are equal when their ids match.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * The customer an internal request is made for.
 */
public class CustomerInformation implements ClientOutput, ClientInput {
   /**
    * Computed once from the class name and mixed into every hash, so the hash differs from one of
    * customerId alone.
    */
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.CustomerInformation"});
   private String customerId;

   public String getCustomerId() {
      return this.customerId;
   }

   public void setCustomerId(String customerId) {
      this.customerId = customerId;
   }

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.customerId});
   }

   public boolean equals(Object other) {
      // instanceof also accepts subclasses and rejects null.
      if (!(other instanceof CustomerInformation)) {
         return false;
      }
      CustomerInformation o = (CustomerInformation) other;
      return Helper.equals(this.customerId, o.customerId);
   }
}
