package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.avro.specific.SpecificRecord;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A means for recording events to be transfered to the Nexus service.
 * <p>
 * This class should be treated as a singleton class by producers. Don't create multiple
 * instances of this class; use {@link #get(RecorderConfig)}.
 */
public class NexusEventRecorder {

    /**
     * These public fields are filled by member injection in the Context constructor. The other
     * public constructor sets only mEventStorageFactory, so its caller must supply mNexusEventUtil
     * and mAvroUtil before recording.
     */
    public NexusEventStorageDAL.Factory mEventStorageFactory;
    public AvroUtil mAvroUtil;
    public NexusEventUtil mNexusEventUtil;
    public RecordsCountProvider.Factory mRecordsCountProviderFactory;
    /**
     * There is one recorder per producer id, guarded by the static synchronized get().
     */
    private static final Map<String, NexusEventRecorder> INSTANCES = new HashMap<>();

    private final NexusEventStorageDAL mEventStorage;

    private final String mProducerId;
    private final UploadScheduler mUploadScheduler;
    private final RecordsCountProvider mRecordsCountProvider;

    private NexusEventRecorder(final Context context,
                               final UploadScheduler uploadScheduler,
                               final EventStorageConfiguration callingEventStorageConfiguration,
                               final String producerId) {
        // Injection must run first, because the factories used on the next lines are null until it
        // does.
        ComponentSingleton.getInstance(context).inject(this);
        mRecordsCountProvider = mRecordsCountProviderFactory.create(producerId);
        mProducerId = producerId;
        mEventStorage = mEventStorageFactory.create(producerId);
        // This only queues initialization on the storage thread. Writes queued later on the same
        // handler are handled after it.
        mEventStorage.initializeWriter(callingEventStorageConfiguration);
        mUploadScheduler = uploadScheduler;

        NexusWeblabs.getInstance(context);

        new Random();
    }

    /**
     * A constructor which lets the caller provide the fields directly and thus control them.
     * @param weblabs Weblabs instance.
     * @param callingEventStorageConfiguration Default file upload configuration params of this
     *                                         NexusEventRecorder
     * @param producerId Producer Id of this NexusEventrecorder.
     * @param eventStorageFactory Factory to create Event Storage.
     * @param recordsCountProvider Provides counts of number of events recorded so far.
     * @param uploadScheduler UploadScheduler to upload events to Nexus.
     */
    public NexusEventRecorder(final NexusWeblabs weblabs,
                              final EventStorageConfiguration callingEventStorageConfiguration,
                              final String producerId,
                              final NexusEventStorageDAL.Factory eventStorageFactory,
                              final RecordsCountProvider recordsCountProvider,
                              final UploadScheduler uploadScheduler) {
        mEventStorageFactory = eventStorageFactory;
        mProducerId = producerId;
        this.mEventStorage = mEventStorageFactory.create(producerId);
        mRecordsCountProvider = recordsCountProvider;
        mEventStorage.initializeWriter(callingEventStorageConfiguration);
        this.mUploadScheduler = uploadScheduler;
        new Random();
    }

    /**
     * Get a singleton instance for each producer Id. Only a single eventRecorder should exist per
     * producer Id.
     * @param recorderConfig Recorder config that contain the producer Id, which is used as the
     *                       singleton value.
     * @return a singleton instance of eventRecorder corresponding to the producerId
     */
    public static synchronized NexusEventRecorder get(final RecorderConfig recorderConfig) {
        // The first config seen for a producer id wins. Later configs with the same id get the
        // existing instance, and their context, scheduler and storage settings are ignored.
        final String keyForSingletonMap = recorderConfig.getProducerId();
        if (INSTANCES.containsKey(keyForSingletonMap)) {
            return INSTANCES.get(keyForSingletonMap);
        }
        final String producerId = recorderConfig.getProducerId();
        final NexusEventRecorder instance = new NexusEventRecorder(recorderConfig.getContext(),
                                                recorderConfig.getUploadScheduler(),
                                                recorderConfig.getStorageConfig(),
                                                producerId);
        INSTANCES.put(keyForSingletonMap, instance);
        return instance;
    }

    /**
     * Helper method that populates the required fields using NexusEventUtil, which will validate
     * the JSONObject. It then wraps the event and hands it to the event storage together with
     * its timestamp.
     * @param jsonEvent Nexus event to be recorded.
     */
    private void recordHelper(final JSONObject jsonEvent) {
        //Check whether any of the required fields are not present, if not add them.
        mNexusEventUtil.populateRequiredFields(jsonEvent, mProducerId);
        //validate if the whole Nexus Event is valid.
        mNexusEventUtil.validateRequiredFields(jsonEvent);
        // If the timestamp cannot be read, the event is logged and dropped without being counted.
        String timeStamp;
        try {
            timeStamp = jsonEvent.getString("timestamp");
        } catch (final JSONException e) {
            Log.e(Constants.TAG, "Missing message id or timestamp after validating its existence", e);
            return;
        }
        final String finalRecord = mNexusEventUtil.wrapJson(jsonEvent).toString();
        // A null wrapped string means the event is neither counted nor queued.
        if (finalRecord != null) {
            // The count grows when the write is queued. The storage may still skip or fail the
            // write later, for example when its folder setup failed.
            mRecordsCountProvider.incrementRecordedEventsCount();
            mEventStorage.writeEvent(timeStamp, finalRecord, mUploadScheduler);
        }
    }

    /**
     * Fetches a basic nexus event with schema id set by the caller, and producerId and other
     * required fields populated with default values.
     * @param schemaId which identifies the schema. The schema should be one of the Avro classes
     *                 generated from the Nexus Avro schema.
     * @return a basic nexus event JSONObject
     * @throws JSONException if there is an error while creating a JSON object.
     */
    public JSONObject getBasicNexusEvent(String schemaId) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("schemaId", schemaId);
        jsonObject.put("producerId", mProducerId);
        // The schema and producer ids are put first, then the remaining required fields are filled
        // in.
        mNexusEventUtil.populateRequiredFields(jsonObject, mProducerId);
        return jsonObject;
    }

    public String getProducerId() {
        return mProducerId;
    }

    /**
     * Records an event of type JSONObject to a ring of temporary files and queues them for upload
     * to Nexus.
     * @param nexusEvent a JSONObject in the Nexus event format.
     * @param metaDataType metadata associated with thious event type. Deprecated and not used anymore.
     */
    public void record(final JSONObject nexusEvent, @Deprecated final MetadataType metaDataType) {
        // metaDataType is ignored.
        recordHelper(nexusEvent);
    }

    /**
     * Records an event of type SpecificRecord to a ring of temporary files and queues them for
     * upload to Nexus.
     * @param event the event object whose schema follows from one of those in Avro Model
     * @param metaDataType metadata associated with thious event type. Deprecated and not used anymore.
     */
    public void record(final SpecificRecord event, @Deprecated final MetadataType metaDataType) {
        // This is declared outside the try so the log can include it. It is still null if
        // avroToJson throws.
        String json = null; // just for exception handling
        try {
            // throws exception if validation fails
            json = mAvroUtil.avroToJson(event);
            if (null == json) {
                return;
            }
            recordHelper(new JSONObject(json));
        } catch (final Exception e) {
            Log.e(Constants.TAG, "Tried to record invalid JSON event: " + json, e);
        }
    }
}
