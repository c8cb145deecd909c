/*
 * Wraps one text string; equality and hash depend on that string alone, with the class constant
 * mixed into the hash.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * Text shown for a subscription group.
 */
public class HyperText implements ClientOutput, ClientInput {
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.HyperText"});
   private String text;

   public String getText() {
      return this.text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public int hashCode() {
      // A null text adds 0 as the last element, so the hash is then 31 * (31 + classNameHashCode)
      // and nothing is thrown.
      return Arrays.hashCode(new Object[]{Integer.valueOf(classNameHashCode), this.text});
   }

   public boolean equals(Object other) {
      if (!(other instanceof HyperText)) {
         return false;
      }
      HyperText o = (HyperText) other;
      return Helper.equals(this.text, o.text);
   }
}
