package com.amazon.imdb.tv.mobile.app.dagger;

import android.content.Context;

import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule;
import com.amazon.imdb.tv.mobile.app.dagger.module.PlatformModule;
import com.amazon.imdb.tv.mobile.app.notification.ADMMessageHandler;
import com.amazon.imdb.tv.mobile.app.notification.ADMMessageHandlerLegacy;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

/** IMDb Mobile App Dagger App Component */
@Singleton
@Component(modules = {AppModule.class, PlatformModule.class})
public interface AppComponent {
  /** Sets the @Inject fields of the Fire OS push handler. */
  void inject(ADMMessageHandler handler);

  /** Sets the @Inject fields of the legacy Fire OS push handler. */
  void inject(ADMMessageHandlerLegacy handler);

  /** Builds the component over the application context. */
  @Component.Builder
  interface Builder {
    @BindsInstance
    Builder context(Context context);

    AppComponent build();
  }
}
