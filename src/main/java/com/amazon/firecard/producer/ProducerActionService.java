/*
 * Delivers a prebuilt Message from an Intent extra to the content delivery agent's bound
 * Messenger. After a send succeeds, it stores the Message's sync hash for the producer named in
 * the Intent. IntentService runs onHandleIntent on a single worker thread, one Intent at a time,
 * so the agent connection is reused across calls. The connection is released only when the service
 * is destroyed, or after a failed send.
 */
package com.amazon.firecard.producer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.RuntimeUtils;
import com.amazon.firecard.utility.SyncUtils;
import com.amazon.firecard.utility.service.DefaultServiceBinder;
import com.amazon.firecard.utility.service.ServiceCall;
import com.amazon.firecard.utility.service.ServiceConnector;

import java.io.IOException;

/**
 * Service used for sending producer messages to the content delivery agent and saving
 * the sync hash once a message was sent.
 */
public class ProducerActionService extends IntentService {
  private static final String TAG = FireLog.getTag(ProducerActionService.class);

  /** Extra containing the producer ID that sent the messages */
  public static final String EXTRA_PRODUCER_ID = "com.amazon.firecard.extra.PRODUCER_ID";

  /** Extra containing the profile ID */
  public static final String EXTRA_PROFILE_ID = "com.amazon.firecard.extra.PROFILE_ID";

  /** Extra containing the {@link Message} to be sent to the content delivery agent */
  public static final String EXTRA_MESSAGE = "com.amazon.firecard.extra.MESSAGE";

  /**
   * The package and class name make the bind Intent explicit, so it binds to this one agent
   * service.
   */
  private static final String CDA_PACKAGE = "com.amazon.firelauncher";
  private static final String CDA_CLASS = "com.amazon.firecard.deviceagent.service.LocalProviderService";
  private static final Intent CDA_BIND = new Intent("com.amazon.firecard.action.PRODUCER_BIND")
      .setClassName(CDA_PACKAGE, CDA_CLASS);
  // BIND_AUTO_CREATE | BIND_ALLOW_OOM_MANAGEMENT
  private static final int BIND_FLAGS = 17;

  private final SparseArray<ServiceConnector<Messenger>> connections;
  private final ServiceConnector<Messenger> cdaConnection;

  public ProducerActionService() {
    // The name passed to super names the IntentService worker thread.
    super(TAG);
    connections = new SparseArray<>();
    // One connector serves every call and binds with the flags above.
    cdaConnection = ServiceConnector.newMessengerConnector(this, CDA_BIND,
        BIND_FLAGS, true, new DefaultServiceBinder());
  }

  @Override
  public void onDestroy() {
    // The shared connection stays open between intents and is closed here, along with any
    // connectors held in connections.
    super.onDestroy();
    // We are running as IntentService, we don't clean up until we're destroyed.
    cdaConnection.disconnect();
    for (int i = 0; i < connections.size(); i++) {
      connections.valueAt(i).disconnect();
    }
  }

  @Override
  public void onHandleIntent(Intent intent) {
    final Message msg = intent.getParcelableExtra(EXTRA_MESSAGE);
    // Without a Message there is nothing to send, so the method returns after warnOrDie and saves
    // no hash.
    if (msg == null) {
      RuntimeUtils.warnOrDie(TAG, "Must pass Message with ProducerActionService.EXTRA_MESSAGE");
      return;
    }
    ServiceCall.Result result = cdaConnection.execute(new ServiceCall<Void, Messenger>() {
      @Override public Void execute(Messenger messenger) throws RemoteException {
        // Runs with the Messenger obtained from the agent connection; any failure is reported
        // through result.error, not thrown.
        messenger.send(msg);
        return null;
      }
    });
    if (result.error != null) {
      // Drops the connection after a failed send, and leaves the stored sync hash untouched
      // because the send did not complete.
      cdaConnection.disconnect();
      if (FireLog.isLoggable(TAG, Log.ERROR)) {
        FireLog.e(TAG, "Error sending message to CDA:", result.error);
      }
    } else {
      // Sets this app's class loader on the Bundle before its entries are read after the Message
      // has passed through a parcel.
      msg.getData().setClassLoader(getClass().getClassLoader());
      byte[] syncHash = msg.getData().getByteArray("com.amazon.firecard.key.SYNC_HASH");
      try {
        // Saves the hash under the producer ID from the Intent extra, not from the Message, so the
        // caller must supply EXTRA_PRODUCER_ID.
        SyncUtils.saveSyncHash(this, syncHash, intent.getStringExtra(EXTRA_PRODUCER_ID));
      } catch(IOException e) {
        RuntimeUtils.warnOrDie(TAG, "Error saving sync hash", e);
      }
    }
  }
}
