/*
 * Injection factory that passes its two configuration providers straight through to
 * RecorderConfig.Builder.Factory, which calls them once per builder it creates.
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get builds a new RecorderConfig.Builder.Factory over the configuration providers.
 */
public final class RecorderConfig_Builder_Factory_Factory implements Factory<RecorderConfig.Builder.Factory> {
  private final Provider<EventStorageConfiguration> storageConfigProvider;

  private final Provider<UploadConfiguration> uploadConfigProvider;

  public RecorderConfig_Builder_Factory_Factory(Provider<EventStorageConfiguration> storageConfigProvider,
      Provider<UploadConfiguration> uploadConfigProvider) {
    this.storageConfigProvider = storageConfigProvider;
    this.uploadConfigProvider = uploadConfigProvider;
  }

  /**
   * Equivalent to calling the constructor with the same providers.
   */
  public static Factory<RecorderConfig.Builder.Factory> create(
      Provider<EventStorageConfiguration> storageConfigProvider, Provider<UploadConfiguration> uploadConfigProvider) {
    return new RecorderConfig_Builder_Factory_Factory(storageConfigProvider, uploadConfigProvider);
  }

  @Override
  public RecorderConfig.Builder.Factory get() {
    // The providers are handed over rather than resolved, so configuration is fetched only when a
    // builder is created.
    return new RecorderConfig.Builder.Factory(storageConfigProvider, uploadConfigProvider);
  }
}
