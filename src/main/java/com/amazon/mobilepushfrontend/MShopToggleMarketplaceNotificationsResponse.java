/*
 * Empty response with no fields: every instance equals every other instance, subclass instances
 * included, and all share the single hash derived from the class-name constant.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * The empty reply to a marketplace notifications toggle.
 */
public class MShopToggleMarketplaceNotificationsResponse implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.MShopToggleMarketplaceNotificationsResponse"});

   public int hashCode() {
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode)});
   }

   public boolean equals(Object other) {
      if (!(other instanceof MShopToggleMarketplaceNotificationsResponse)) {
         return false;
      }
      // With no fields to compare, passing the instanceof check is enough.
      return true;
   }
}
