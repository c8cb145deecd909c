/*
 * A Dagger factory: each get asks its provider for a QosEventModelMediaComponent and passes it to
 * the module's provideEventModelMediaComponent, which returns the resulting MediaComponent.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class QoSModule_Dagger_ProvideEventModelMediaComponentFactory implements Factory {
  public final QoSModule_Dagger module;

  public final Provider<QosEventModelMediaComponent> componentProvider;

  public QoSModule_Dagger_ProvideEventModelMediaComponentFactory(QoSModule_Dagger module,
      Provider<QosEventModelMediaComponent> componentProvider) {
    this.module = module;
    this.componentProvider = componentProvider;
  }

  @Override
  public Object get() {
    MediaComponent result = module.provideEventModelMediaComponent(componentProvider.get());
    // If the module returns null, this fails at once with a NullPointerException carrying this
    // message, so null is never injected.
    return Objects.requireNonNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }
}
