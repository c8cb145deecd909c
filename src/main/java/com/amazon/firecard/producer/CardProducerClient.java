package com.amazon.firecard.producer;

import android.content.Context;

import com.amazon.firecard.Card;
import com.amazon.firecard.producer.context.BasicProducerContext;
import com.amazon.firecard.producer.contract.ProducerIdUtils;

import java.util.List;
import java.util.Objects;

/**
 * Client through which a producer pushes, replaces and deletes its cards.
 */
public abstract class CardProducerClient {
  /**
   * Creates a card producer client.
   * <br>
   * The producer ID is the package of the context.
   *
   * @param context the context scoped to the producer ID
   *
   * @return the client
   */
  public static CardProducerClient create(Context context) {
    Objects.requireNonNull(context);
    // Only the application context is passed on, so the client holds no shorter-lived context.
    Context appContext = context.getApplicationContext();

    BasicProducerContext trustedContext = new BasicProducerContext(appContext);
    // This package name is the producer ID; callers of this overload cannot choose another.
    String packageName = appContext.getPackageName();
    return new ProducerClientCompatibilityWrapper(trustedContext, packageName);
  }

  /**
   * Creates a card producer client with a differing context and producer ID.
   *
   * @param context the context of a proxy producer package
   * @param producerId the producer ID
   *
   * @return the client
   * @throws IllegalArgumentException if the context's app is not a proxy producer package
   */
  public static CardProducerClient create(Context context, String producerId) {
    // Only a proxy producer package may name a producer ID other than its own; any other package
    // gets IllegalArgumentException. producerId is passed on unchecked.
    Objects.requireNonNull(context);
    context = assertProxyProducer(context.getApplicationContext());

    BasicProducerContext trustedContext = new BasicProducerContext(context);
    return new ProducerClientCompatibilityWrapper(trustedContext, producerId);
  }

  public abstract void deleteAllFromTarget(String target) throws CardProducerClientException;

  public abstract void push(List<Card> cards) throws CardProducerClientException;

  public abstract void replaceAll(List<Card> cards) throws CardProducerClientException;

  public abstract void replaceAllForTarget(String target, List<Card> cards) throws CardProducerClientException;

  public abstract void deleteAll() throws CardProducerClientException;

  public abstract void delete(List<String> cardIds) throws CardProducerClientException;

  public abstract String getProducerId();

  public abstract boolean isFeatureSupported(String feature) throws CardProducerClientException;

  /**
   * Returns its argument so the check can be used inline in an assignment.
   */
  private static Context assertProxyProducer(Context appContext) {
    if (!ProducerIdUtils.isProxyProducerPackage(appContext.getPackageName())){
      throw new IllegalArgumentException("Package "+ appContext.getPackageName() + " must use CardProducerClient#create(Context) instead");
    }
    return appContext;
  }
}
