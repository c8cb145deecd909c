/*
 * Exposes, through a bound Binder interface, each producer's stored sync hash, the one
 * ProducerActionService saves after a successful send.
 */
package com.amazon.firecard.producer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.firecard.producer.contract.CardProducerCallback;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.SyncUtils;

import java.io.IOException;

/**
 * Service that returns the saved sync hash of a producer through {@link CardProducerCallback}.
 */
public class ProducerCallbackService extends Service {
  private static final String TAG = FireLog.getTag(ProducerCallbackService.class);

  /**
   * One callback instance serves every binding, and each call reads the hash from storage.
   */
  private final CardProducerCallback callback = new CardProducerCallback.Stub() {
    @Override
    public byte[] getSyncHash(String producerId) throws RemoteException {
      try {
        return SyncUtils.loadSyncHash(ProducerCallbackService.this, producerId);
      } catch (IOException e) {
        if (FireLog.isLoggable(TAG, Log.ERROR)) {
          FireLog.e(TAG, "Error reading sync hash from disk", e);
        }
        // A read failure is logged and reported to the caller as a null hash, so no exception
        // crosses the Binder.
        return null;
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind returns the same Binder, whatever the Intent.
    return callback.asBinder();
  }
}
