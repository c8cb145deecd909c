package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes nexus events to disk using the Nexus event folder structure.
 *
 * For each producer ID, this creates a folder under the app's files directory that contains
 * the nexus event storage for that producer ID.
 *
 * These folders are written to on a background handler thread using a
 * {@link NexusEventStorageDAL.EventWriterHandler}.
 */
public class NexusEventStorageDAL implements RunContextListener {

    /**
     * The thread and request handler are replaced together in ensureHandlerThreadRunning once the
     * thread has stopped.
     */
    private HandlerThread mHandlerThread;
    private final EventWriterHandler.Factory mEventWriterHandlerFactory;
    private EventWriterHandler mRequestHandler;
    private final Context mContext;
    private final String mProducerId;
    private RunContext mRunContext;

    /**
     * Implementation of Handler for requests to an EventWriter.
     *
     * Specific methods should be invoked by sending the correct Message to an instance of the
     * EventWriterHandler with the correct parameters. Refer to {@link Factory} for a means of
     * creating new instances and {@link NexusEventStorageDAL} for an example of sending messages.
     */
    public static class EventWriterHandler extends Handler implements Closeable {

        /**
         * handleMessage switches on these codes, so they must stay distinct.
         */
        public static final int MESSAGE_INITIALIZE_WRITER = 0;
        public static final int MESSAGE_WRITE_EVENT = 1;
        public static final int MESSAGE_UPDATE_CONTEXT = 3;

        /**
         * Bundle Key for Custom Event Storage WRITE EVENT operation messages:
         * The value of the key is the timestamp of the event to write, as a String.
         */
        public static final String KEY_TIMESTAMP = "KEY_TIMESTAMP";

        /**
         * Bundle Key for Custom Event Storage WRITE EVENT operation messages:
         * The value of the key is the JSON string of the event to write.
         */
        public static final String KEY_MESSAGE_JSON = "KEY_MESSAGE_JSON";
        /**
         * This is true until the first write configures the scheduler. cancelUploaderIfNecessary
         * sets it back to true.
         */
        private boolean mShouldConfigureUploader = true;

        private final NexusEventStorageImplementation mEventStorage;
        private final String mProducerId;
        private final Context mContext;
        private final RecordsCountProvider mRecordsCountProvider;
        private NexusEventStorageImplementation.EventWriter mEventStorageWriter;
        private final FirstWriteEventsSender mFirstWriteEventsSender;

        /**
         * Create a new EventWriterHandler. Requires a {@link NexusEventStorageImplementation}
         * that will be responsible for managing physical data, a looper that will determine
         * the thread these operations will be completed in.
         */
        private EventWriterHandler(final NexusEventStorageImplementation.Factory eventStorageFactory,
                                  final Looper looper,
                                  final String producerId,
                                  final RunContextHolder runContextHolder,
                                  final Context context,
                                  final RecordsCountProvider recordsCountProvider,
                           final FirstWriteEventsSender firstWriteEventsSender) {
            // The looper decides which thread runs handleMessage.
            super(looper);
            this.mEventStorage = eventStorageFactory.create(producerId, runContextHolder);
            this.mProducerId = producerId;
            this.mContext = context;
            this.mRecordsCountProvider = recordsCountProvider;
            mFirstWriteEventsSender = firstWriteEventsSender;

        }

        /**
         * Set the current context of the signed in user.
         * @param mutableContext a MutableContext object containing user context info.
         */
        private void updateContext(final MutableContext mutableContext) {
            mEventStorage.updateContext(mutableContext);
        }

        /**
         * Opens the event writer for this producer with the given storage configuration. If it
         * cannot be opened, the looper of this handler is quit.
         * @param eventStorageConfiguration event storage configuration containing the parameters
         *                               to control the storage of files.
         */
        private void init(final EventStorageConfiguration eventStorageConfiguration) {
            try {
                // The usable file size is the maximum minus the reserved size. For example, a
                // maximum of 1000 with 100 reserved leaves 900.
                final NexusEventStorageImplementation.Config config =
                        new NexusEventStorageImplementation.Config(
                        eventStorageConfiguration.getMaxRingSize(),
                        eventStorageConfiguration.getMaxFileSize()
                                - eventStorageConfiguration.getReservedFileSize(),
                        eventStorageConfiguration.getMaxEventsPerFile());
                mEventStorageWriter = mEventStorage.openForWriting(config);
            } catch (IOException e) {
                Log.e(Constants.TAG, "Exception opening event storage for writing, quitting writer", e);
                // Quitting ends the handler thread. The next ensureHandlerThreadRunning call
                // starts a new thread with a new handler, which has no writer until another
                // initialize message arrives.
                this.getLooper().quitSafely();
            }
        }

        /**
         * Helper method that deletes a single file through the event storage.
         * @param file file of an EventFile that was uploaded.
         */
        private void deleteFile(final File file) {
            mEventStorage.deleteFile(file);
        }

        /**
         * Write an event to the current EventFile, and configure the uploader on the first
         * write after creation or cancellation.
         * @param event written event would be JSON String.
         * @param timeStamp time at which the event was written.
         * @param scheduler scheduler whose state should be configured.
         */
        private void writeEvent(final String event, final String timeStamp,
                                final UploadScheduler scheduler) {
            // Without a writer, the event is logged and dropped, but the uploader below is still
            // configured.
            if (mEventStorageWriter != null) {
                try {
                    mEventStorageWriter.writeEvent(event, timeStamp);
                } catch (IOException e) {
                    Log.w(Constants.TAG, "Exception writing event", e);
                }
            } else {
                Log.w(Constants.TAG, "Tried to write event before intializing writer");
            }

            // The scheduler is configured only on the first write after creation or after a
            // cancellation. A shared multi-producer scheduler also gets its startup events queued.
            if (mShouldConfigureUploader) {
                scheduler.configure(mContext, mProducerId);
                if (scheduler instanceof SharedMultipleProducerIdScheduler) {
                    mFirstWriteEventsSender.queueStartupEventsSender(
                            (SharedMultipleProducerIdScheduler) scheduler);
                }
                mShouldConfigureUploader = false;
            }
        }

        /**
         * Helper method that cancels the uploader if there are no acknowledged messages.
         * @param scheduler Scheduler for this uploader.
         */
        public synchronized void cancelUploaderIfNecessary(final UploadScheduler scheduler) {
            // The schedule is cancelled only when no messages have been acknowledged. This method
            // runs on the caller's thread and is synchronized with handleMessage, so it cannot
            // interleave with a write.
            if (mRecordsCountProvider.getNumberOfAckMessages() == 0) {
                scheduler.cancelPreviousSchedule(mContext, mProducerId);
                // Ensure that the uploader is reconfigured the next time it receives an update.
                mShouldConfigureUploader = true;
            }
        }

        /**
         * Close any open resources tied to this writer, such as files on the filesystem.
         */
        @Override
        public void close() {
            if (mEventStorageWriter != null) {
                try {
                    mEventStorageWriter.close();
                } catch (IOException e) {
                    Log.w(Constants.TAG, "Exception closing event storage writer", e);
                }
            }
        }

        /**
         * Deletes the files of the given event files.
         * @param shippedEventFiles UploadFiles corresponding to the UploadFiles that were shipped.
         */
        public synchronized void deleteFiles(List<EventFile> shippedEventFiles) {
            // This deletes on the caller's thread rather than through the queue. Being
            // synchronized, it is serialized with handled messages.
            for (EventFile file : shippedEventFiles) {
                deleteFile(file.getFile());
            }
        }

        /**
         * Helper method that calls getUploadFileRingState from NexusEventStorageImplementation.
         * @return UploadFileRingState, which is based on the event files on disk.
         * @throws IOException If an exception occurs while reading the ring state.
         */
        public synchronized UploadFileRingState getUploadFileRingState() throws IOException {
            // The ring state is read directly on the caller's thread while holding the handler's
            // lock.
            return mEventStorage.getUploadFileRingState();
        }

        @Override
        public synchronized void handleMessage(final Message msg) {
            // Each case casts msg.obj, so the sender must attach the matching type.
            switch (msg.what) {
                case MESSAGE_INITIALIZE_WRITER:
                    init((EventStorageConfiguration) msg.obj);
                    break;
                case MESSAGE_WRITE_EVENT:
                    Bundle data = msg.getData();
                    // The scheduler comes from obj, while the JSON and timestamp come from the
                    // bundle.
                    final UploadScheduler scheduler = (UploadScheduler) msg.obj;
                    writeEvent(data.getString(KEY_MESSAGE_JSON),
                            data.getString(KEY_TIMESTAMP), scheduler);
                    break;
                case MESSAGE_UPDATE_CONTEXT:
                    updateContext((MutableContext) msg.obj);
                    break;
                default:
                    Log.w(Constants.TAG, "Unknown message code: " + msg.what);
                    break;
            }
            super.handleMessage(msg);
        }

        public static class Factory {

            private final NexusEventStorageImplementation.Factory mFactory;
            private final Context mContext;
            private final RecordsCountProvider.Factory mRecordsCountProviderFactory;
            private final FirstWriteEventsSender mFirstWriteEventsSender;

            public Factory(final NexusEventStorageImplementation.Factory factory,
                           final Context context,
                           final RecordsCountProvider.Factory recordsCountProviderFactory,
                           final FirstWriteEventsSender firstWriteEventsSender) {
                this.mFactory = factory;
                this.mContext = context;
                this.mRecordsCountProviderFactory = recordsCountProviderFactory;
                mFirstWriteEventsSender = firstWriteEventsSender;
            }

            /**
             * Each handler gets its own RecordsCountProvider for its producer id.
             */
            public EventWriterHandler create(final Looper looper, final String producerId,
                                             final RunContextHolder runContextHolder) {
                return new EventWriterHandler(mFactory, looper, producerId, runContextHolder,
                                              mContext, mRecordsCountProviderFactory
                                              .create(producerId), mFirstWriteEventsSender);
            }
        }
    }

    /**
     * This is an inner class so that quit can close the current mRequestHandler.
     */
    public class EventHandlerThread extends HandlerThread {
        public EventHandlerThread() {
            super("NexusEventThread", Process.THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * The writer is closed on the calling thread before the looper stops.
         */
        @Override
        public boolean quit() {
            Log.i(Constants.TAG, "quit: closing event Handler");
            if (mRequestHandler != null) {
                mRequestHandler.close();
            }
            return super.quit();
        }

        @Override
        public boolean quitSafely() {
            Log.i(Constants.TAG, "quitSafely: closing event Handler");
            if (mRequestHandler != null) {
                mRequestHandler.close();
            }
            return super.quitSafely();
        }
    }

    /**
     * Flag that indicates whether the setup of Nexus storage folder has failed.
     * If no Nexus folder was initialized, all calls do nothing and ring state queries return
     * an empty state.
     */
    private boolean mFileSetupFailed;

    private NexusEventStorageDAL(final EventWriterHandler.Factory eventWriteHandlerFactory,
                                 final String producerId,
                                 final RunContext runContext,
                                 final Context context) {
        this.mEventWriterHandlerFactory = eventWriteHandlerFactory;
        this.mContext = context;
        this.mProducerId = producerId;
        this.mRunContext = runContext;
        // If folder setup fails, no thread is started and every public method returns early. The
        // flag is never reset.
        mFileSetupFailed = !setupNexusFolder();
        if (!mFileSetupFailed) {
            ensureHandlerThreadRunning();
        }
    }

    /**
     * Helper method that handles running the handler thread and making sure the request handler
     * is created with the correct event & handler thread.
     */
    private synchronized void ensureHandlerThreadRunning() {
        // A terminated HandlerThread cannot be restarted, so a new one is created.
        if (mHandlerThread == null || mHandlerThread.getState().equals(Thread.State.TERMINATED)) {
            mHandlerThread = new EventHandlerThread();
        }
        // A new handler is created only when the thread was not alive. getLooper waits until the
        // started thread has prepared its looper.
        if (!mHandlerThread.isAlive()) {
            Log.i(Constants.TAG, "Starting PersistentEventStorage HandlerThread");
            try {
                mHandlerThread.start();
            } catch (IllegalThreadStateException e) {
                // start() throws if this thread object was already started. The exception is
                // logged and the handler is still recreated.
                Log.w(Constants.TAG, "Tried to start Handler Thread when it is already running", e);
            }
            mRequestHandler = mEventWriterHandlerFactory.create(mHandlerThread.getLooper(),
                    mProducerId, new RunContextHolder(mRunContext));
        }
    }

    /**
     * Send a message to the handler to update the current context for this producer.
     * @param mutableContext a MutableContext object containing user context info.
     */
    private void sendUpdateContextMessage(final MutableContext mutableContext) {
        // The thread is ensured first so the message targets a live looper.
        ensureHandlerThreadRunning();
        final Message updateContextRequest =
                Message.obtain(mRequestHandler,
                        EventWriterHandler.MESSAGE_UPDATE_CONTEXT, mutableContext);
        mRequestHandler.sendMessage(updateContextRequest);
    }

    /**
     * Helper method to create the Nexus folder(if it doesn't exist). If the folder cannot be created
     * or is not a writable directory, it returns false.
     */
    private boolean setupNexusFolder() {
        try {
            final File nexusFolder = new File(mContext.getFilesDir(), mProducerId);
            // An existing regular file passes this check but then fails the isDirectory test.
            if (!(nexusFolder.exists() || nexusFolder.mkdirs())) {
                return false;
            }
            return nexusFolder.canWrite() && nexusFolder.isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cancels the scheduled uploader if there are no acknowledged messages.
     * @param jobScheduler The specific scheduler for this uploader.
     */
    public void cancelUploaderIfNecessary(final UploadScheduler jobScheduler) {
        // This call runs synchronously on the caller's thread.
        if (mFileSetupFailed) {
            return;
        }
        mRequestHandler.cancelUploaderIfNecessary(jobScheduler);
    }

    /**
     * Deletes shipped files.
     * @param shippedEventFiles UploadFiles corresponding to the UploadFiles that were shipped.
     */
    public void deleteFiles(List<EventFile> shippedEventFiles) {
        if (mFileSetupFailed) {
            return;
        }
        mRequestHandler.deleteFiles(shippedEventFiles);
    }

    /**
     * Gets the current Nexus state of files.
     * @return UploadFileRingState (latest ring state) corresponding to the set of Upload Files.
     * @throws IOException If an exception occurs while reading the Ring State
     */
    public UploadFileRingState getUploadFileRingState() throws IOException {
        if (mFileSetupFailed) {
            // Without a folder, an empty state is returned: a count of 0 and no files.
            return new UploadFileRingState(0, Collections.<EventFile>emptyList());
        }
        return mRequestHandler.getUploadFileRingState();
    }

    /**
     * Initializes the writer for writing new event with specific constraints requested by a custom event
     * storage configuration. The configuration can request specific max numbers of files, file sizes and events
     * allowed to be written.
     * @param eventStorageConfiguration parameters that specify how to write events to temporary nexus files.
     */
    public void initializeWriter(final EventStorageConfiguration eventStorageConfiguration) {
        if (mFileSetupFailed) {
            return;
        }
        ensureHandlerThreadRunning();
        final Message initializeWriterRequest =
                Message.obtain(mRequestHandler, EventWriterHandler.MESSAGE_INITIALIZE_WRITER);
        // The handler casts obj back to EventStorageConfiguration.
        initializeWriterRequest.obj = eventStorageConfiguration;

        mRequestHandler.sendMessage(initializeWriterRequest);
    }

    @Override
    public void onContextUpdate() {
        if (mFileSetupFailed) {
            return;
        }
        // This sends a copy of the run context values at the time of the update.
        sendUpdateContextMessage(new MutableContext()
                .withSessionId(mRunContext.getSessionId())
                .withCustomerId(mRunContext.getCustomerId())
                .withMarketplaceId(mRunContext.getMarketplaceId()));
    }

    /**
     * Queues a json event to be written to the nexus event files.
     * @param message json event to be written to the file.
     * @param timeStamp time at which the event was written.
     * @param scheduler scheduler whose state should be configured.
     */
    public void writeEvent(String timeStamp, String message, UploadScheduler scheduler) {
        // The event is dropped silently when the folder could not be set up.
        if (mFileSetupFailed) {
            return;
        }
        ensureHandlerThreadRunning();
        // obj briefly holds the message and is replaced by the scheduler below. The handler reads
        // the JSON only from the bundle.
        final Message writeRequest =
                Message.obtain(mRequestHandler, EventWriterHandler.MESSAGE_WRITE_EVENT, message);
        final Bundle data = new Bundle();

        data.putString(EventWriterHandler.KEY_TIMESTAMP, timeStamp);
        data.putString(EventWriterHandler.KEY_MESSAGE_JSON, message);
        writeRequest.setData(data);
        writeRequest.obj = scheduler;
        mRequestHandler.sendMessage(writeRequest);
    }

    public static class Factory {

        /**
         * This static map is shared by every Factory. The first DAL created for a producer id is
         * returned afterwards, whichever factory's context or run context is passed later.
         */
        public static final Map<String, NexusEventStorageDAL> INSTANCES = new HashMap<>();

        private final EventWriterHandler.Factory mEventWriterHandlerFactory;
        private final RunContext mRunContext;
        private final Context mContext;

        public Factory(final EventWriterHandler.Factory eventWriterHandlerFactory,
                       final RunContext runContext, final Context context) {
            this.mEventWriterHandlerFactory = eventWriterHandlerFactory;
            this.mRunContext = runContext;
            this.mContext = context;
        }

        public NexusEventStorageDAL create(final String producerId) {
            // Locking on the map makes check-then-create atomic, so only one DAL exists per
            // producer id.
            synchronized (INSTANCES) {
                if (INSTANCES.containsKey(producerId)) {
                    return INSTANCES.get(producerId);
                }
                final NexusEventStorageDAL eventStorageDAL =
                        new NexusEventStorageDAL(mEventWriterHandlerFactory,
                                producerId,
                                mRunContext,
                                mContext);
                // The DAL is registered as a run-context listener once, when it is first created.
                mRunContext.addListener(eventStorageDAL);
                INSTANCES.put(producerId, eventStorageDAL);
                return eventStorageDAL;
            }
        }
    }
}
