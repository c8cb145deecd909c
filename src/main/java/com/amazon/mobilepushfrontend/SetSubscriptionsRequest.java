/*
 * Adds no fields to AbstractSetSubscriptionsRequest: equality is the parent's after an extra
 * instanceof check, and the hash wraps the parent's hash with this class's constant, so it
 * generally differs from a bare parent hash.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * The client's set-subscriptions call.
 */
public class SetSubscriptionsRequest extends AbstractSetSubscriptionsRequest implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.SetSubscriptionsRequest"});

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), Integer.valueOf(classNameHashCode)});
   }

   public boolean equals(Object other) {
      if (!(other instanceof SetSubscriptionsRequest)) {
         return false;
      }
      return super.equals(other);
   }
}
