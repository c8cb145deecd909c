/*
 * Copies four dependencies from their providers into the public fields of a NexusEventRecorder,
 * either all together through injectMembers or one field at a time through the static inject
 * methods. Providers are only held until an injection happens, and each injection calls get() on
 * them again.
 */
package com.amazon.client.metrics.nexus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NexusEventRecorder_MembersInjector implements MembersInjector<NexusEventRecorder> {
  private final Provider<NexusEventStorageDAL.Factory> mEventStorageFactoryProvider;

  private final Provider<AvroUtil> mAvroUtilProvider;

  private final Provider<NexusEventUtil> mNexusEventUtilProvider;

  private final Provider<RecordsCountProvider.Factory> mRecordsCountProviderFactoryProvider;

  public NexusEventRecorder_MembersInjector(
      Provider<NexusEventStorageDAL.Factory> eventStorageFactoryProvider,
      Provider<AvroUtil> avroUtilProvider,
      Provider<NexusEventUtil> nexusEventUtilProvider,
      Provider<RecordsCountProvider.Factory> recordsCountProviderFactoryProvider) {
    this.mEventStorageFactoryProvider = eventStorageFactoryProvider;
    this.mAvroUtilProvider = avroUtilProvider;
    this.mNexusEventUtilProvider = nexusEventUtilProvider;
    this.mRecordsCountProviderFactoryProvider = recordsCountProviderFactoryProvider;
  }

  /**
   * Only stores the providers; none of them is asked for a value until injectMembers or a static
   * inject method runs.
   */
  public static MembersInjector<NexusEventRecorder> create(
      Provider<NexusEventStorageDAL.Factory> eventStorageFactoryProvider,
      Provider<AvroUtil> avroUtilProvider,
      Provider<NexusEventUtil> nexusEventUtilProvider,
      Provider<RecordsCountProvider.Factory> recordsCountProviderFactoryProvider) {
    return new NexusEventRecorder_MembersInjector(
        eventStorageFactoryProvider,
        avroUtilProvider,
        nexusEventUtilProvider,
        recordsCountProviderFactoryProvider);
  }

  @Override
  public void injectMembers(NexusEventRecorder instance) {
    // Fails fast on a null target before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The recorder's context-based constructor calls create on mRecordsCountProviderFactory and
    // mEventStorageFactory right after its inject call, so both must be filled by then or that
    // constructor throws a NullPointerException.
    instance.mEventStorageFactory = mEventStorageFactoryProvider.get();
    instance.mAvroUtil = mAvroUtilProvider.get();
    instance.mNexusEventUtil = mNexusEventUtilProvider.get();
    instance.mRecordsCountProviderFactory = mRecordsCountProviderFactoryProvider.get();
  }

  /**
   * Each static setter fills one field; unlike injectMembers it has no null check, so a null
   * instance throws from the field assignment instead.
   */
  public static void injectMEventStorageFactory(
      NexusEventRecorder instance,
      Provider<NexusEventStorageDAL.Factory> mEventStorageFactoryProvider) {
    instance.mEventStorageFactory = mEventStorageFactoryProvider.get();
  }

  public static void injectMAvroUtil(NexusEventRecorder instance,
      Provider<AvroUtil> mAvroUtilProvider) {
    instance.mAvroUtil = mAvroUtilProvider.get();
  }

  public static void injectMNexusEventUtil(NexusEventRecorder instance,
      Provider<NexusEventUtil> mNexusEventUtilProvider) {
    instance.mNexusEventUtil = mNexusEventUtilProvider.get();
  }

  public static void injectMRecordsCountProviderFactory(NexusEventRecorder instance,
      Provider<RecordsCountProvider.Factory> mRecordsCountProviderFactoryProvider) {
    instance.mRecordsCountProviderFactory = mRecordsCountProviderFactoryProvider.get();
  }
}
