package com.amazon.firecard.producer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.firecard.utility.FireLog;

/**
 * Receives producer events from FireCard. Producers extend this class to refresh their cards.
 * <p/>
 * Typical Usage in Producer's AndroidManifest.xml:
 * <pre>
 *     {@code
 *     <receiver android:name="com.example.cards.CardsRefreshReceiver" >
 *         <intent-filter>
 *             <action android:name="com.amazon.firecard.action.REFRESH_CARDS" />
 *         </intent-filter>
 *     </receiver>
 *     }
 * </pre>
 * <p/>
 * Implementation Example:
 * <pre>
 *     {@code
 *     public class CardsRefreshReceiver extends ProducerEventReceiver {
 *         {@literal}@Override
 *         public void onRefreshCards(Context context) {
 *            // Run the refresh logic on a separate thread, as the
 *            // broadcast may finish as soon as this method returns.
 *            CardRefreshTask task = new CardRefreshTask(context);
 *            task.execute();
 *         }
 *     }
 *     }
 * </pre>
 *
 */
public abstract class ProducerEventReceiver extends BroadcastReceiver {
  private static final String TAG = FireLog.getTag(ProducerEventReceiver.class);

  /**
   * Called when the Producer must refresh its cards.
   * <p/>
   * Note: Override <code>onRefreshCards(Context)</code> instead; this method is deprecated.
   */
  @Deprecated
  public void onRefreshCards() {
    // default implementation does nothing
  }

  /**
   * By default this forwards to the deprecated no-argument method, so subclasses that only
   * override the old method still get refreshes.
   */
  public void onRefreshCards(Context context) {
    onRefreshCards();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A switch on a String throws NullPointerException if the intent has no action.
    switch (intent.getAction()) {
      case "com.amazon.firecard.action.REFRESH_CARDS":
        onRefreshCards(context);
        break;
      // Unknown actions are only logged at WARN and otherwise ignored.
      default:
        if (FireLog.isLoggable(TAG, Log.WARN)) {
          FireLog.w(TAG, "Unrecognized Producer event action: " + intent.getAction());
        }
        break;
    }
  }
}
