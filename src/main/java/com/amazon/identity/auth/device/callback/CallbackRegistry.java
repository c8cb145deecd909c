/*
 * Merges requests that share an id: callers register callbacks under that id, and only the first
 * caller gets a forwarder to pass to the real operation. When the forwarder receives a result,
 * every callback queued for that id gets the same bundle.
 */
package com.amazon.identity.auth.device.callback;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CallbackRegistry {
   private final Map<String, List<Callback>> callbacksByKey = new HashMap();

   /**
    * If callbacks are queued, a fresh empty list replaces them under the lock, so callbacks added
    * while this batch is dispatched start a new batch. An empty list stays mapped.
    */
   private synchronized List<Callback> takeCallbacks(String id) {
      List<Callback> cbList = this.getOrCreateCallbacks(id);
      if(cbList.size() > 0) {
         this.createCallbacks(id);
      }

      return cbList;
   }

   private synchronized List<Callback> getOrCreateCallbacks(String id) {
      List cbList = (List)this.callbacksByKey.get(id);
      if(cbList == null) {
         cbList = this.createCallbacks(id);
      }

      return cbList;
   }

   private synchronized List<Callback> createCallbacks(String id) {
      LinkedList cbList = new LinkedList();
      this.callbacksByKey.put(id, cbList);
      return cbList;
   }

   public synchronized Callback addCallback(String id, Callback callback) {
      List cbList = this.getOrCreateCallbacks(id);
      cbList.add(callback);
      // Only the caller that makes the list size 1 gets a forwarder. For example, the first add
      // returns a forwarder and the second returns null, so its callback just waits on the first
      // request's result.
      return cbList.size() > 1?null:new CallbackRegistry.ResultForwarder(id);
   }

   public static void dispatchError(CallbackRegistry registry, String id, Bundle data) {
      // Only taking the list holds the registry lock; the callbacks below run outside it.
      List cbList = registry.takeCallbacks(id);
      Iterator iterator = cbList.iterator();

      while(iterator.hasNext()) {
         Callback callback = (Callback)iterator.next();
         callback.onError(data);
      }

      // Empties the detached batch once every callback has been notified.
      cbList.clear();
   }

   public static void dispatchSuccess(CallbackRegistry registry, String id, Bundle resultBundle) {
      List cbList = registry.takeCallbacks(id);
      Iterator iterator = cbList.iterator();

      while(iterator.hasNext()) {
         Callback callback = (Callback)iterator.next();
         callback.onSuccess(resultBundle);
      }

      cbList.clear();
   }

   public class ResultForwarder implements Callback {
      private final String mId;

      public ResultForwarder(String sId) {
         this.mId = sId;
      }

      @Override
      public void onError(Bundle errorBundle) {
         // Routes the error through the enclosing registry for this forwarder's id.
         CallbackRegistry.dispatchError(CallbackRegistry.this, this.mId, errorBundle);
      }

      @Override
      public void onSuccess(Bundle resultBundle) {
         CallbackRegistry.dispatchSuccess(CallbackRegistry.this, this.mId, resultBundle);
      }
   }
}
