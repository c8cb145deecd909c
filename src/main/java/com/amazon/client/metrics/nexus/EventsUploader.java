/*
 * Uploads one producer's stored event files to an HTTP endpoint and prunes storage based on the
 * outcome. sendEvents reads the producer's ring state and walks its files while the network
 * allows, calling tryUploadFile. tryUploadFile wraps uploadEventFile and maps its exception to a
 * retry decision. uploadEventFile streams the file through writeFile and classifies the HTTP
 * status. Afterwards sendEvents deletes the finished files, resets the recorded count to what
 * remains, and optionally runs the scheduler cancel check.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class EventsUploader {
    private NexusEventStorageDAL.Factory mEventStorageFactory;
    private final EndpointConfiguration mEndpointConfiguration;
    private final RunContext mRunContext;
    private final Context mApplicationContext;
    private final RecordsCountProvider.Factory mRecordsCountProvider;
    private final UploadConfiguration mUploadConfiguration;

    /**
     * SUCCESSFUL and FAILED_NO_RETRY both lead sendEvents to delete the file; only
     * FAILED_CAN_RETRY keeps it on disk.
     */
    public enum UploadState {
        SUCCESSFUL,
        FAILED_CAN_RETRY,
        FAILED_NO_RETRY
    }

    public enum UploadType {
        SCHEDULED_UPLOAD,
        FORCED_UPLOAD,
        STARTUP_UPLOAD
    }

    public EventsUploader(Context context, NexusEventStorageDAL.Factory eventStorageFactory, RunContext runContext, UploadConfiguration uploadConfiguration, EndpointConfiguration endpointConfiguration, RecordsCountProvider.Factory recordsCountProviderFactory) {
        this.mEventStorageFactory = eventStorageFactory;
        this.mRunContext = runContext;
        this.mUploadConfiguration = uploadConfiguration;
        this.mEndpointConfiguration = endpointConfiguration;
        this.mRecordsCountProvider = recordsCountProviderFactory;
        this.mApplicationContext = context;
    }

    private URL getUploadURL() {
        return this.mEndpointConfiguration.getUrlForMarketplaceId(this.mRunContext.getMarketplaceId());
    }

    /**
     * CLIENT_ERROR (a 4xx reply, or an empty file) becomes FAILED_NO_RETRY. IO, server, unknown
     * and configuration failures become FAILED_CAN_RETRY.
     */
    private UploadState tryUploadFile(File file) {
        String absolutePath = file.getAbsolutePath();
        UploadState uploadState = UploadState.SUCCESSFUL;
        String tag = Constants.TAG;
        Log.i(tag, String.format("Attempting upload of event file (%s)", absolutePath));
        try {
            uploadEventFile(file);
            Log.i(tag, String.format("Successful upload of event file (%s)", absolutePath));
            return uploadState;
        } catch (EventUploadException e) {
            Log.e(Constants.TAG, String.format("Failed upload of event file (%s)", absolutePath), e);
            return EventUploadException.UploadFailureType.CLIENT_ERROR == e.getFailureType() ? UploadState.FAILED_NO_RETRY : UploadState.FAILED_CAN_RETRY;
        }
    }

    /**
     * Only casts url.openConnection(). A non-HTTP URL fails here with ClassCastException, which
     * uploadEventFile wraps as IO_EXCEPTION.
     */
    public HttpURLConnection openUrl(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Synchronized, so calls run one at a time. Example: files with 100, 50 and 20 events get a
     * 200, a 400 and a 503 in turn. handledEventCount is then 150 and totalEventCount is 170, the
     * first two files are deleted, and the remainder is 20.
     */
    public synchronized void sendEvents(String producerId, boolean wifiOnly, UploadType uploadType, UploadScheduler uploadScheduler) {
        long recordedEventsCount;
        List filesForUpload;
        if (producerId == null) {
            Log.w(Constants.TAG, "Received upload with null producerId, ignoring");
            return;
        }
        NexusEventStorageDAL nexusEventStorageDAL = this.mEventStorageFactory.create(producerId);
        RecordsCountProvider recordsCountProvider = this.mRecordsCountProvider.create(producerId);
        // Any failure reading ring state is treated as an empty file list with a recorded count of
        // 0, while the delete, reset and cancel steps still run.
        try {
            UploadFileRingState uploadFileRingState = nexusEventStorageDAL.getUploadFileRingState();
            filesForUpload = uploadFileRingState.getFilesForUpload();
            recordedEventsCount = uploadFileRingState.getRecordedEventsCount();
        } catch (Exception e) {
            filesForUpload = new ArrayList();
            recordedEventsCount = 0;
        }
        Log.i(Constants.TAG, String.format(Locale.US, "Uploading %d event files for producerId %s", Integer.valueOf(filesForUpload.size()), producerId));
        ArrayList<EventFile> handledFiles = new ArrayList<>(filesForUpload.size());
        // Looked up once but queried before every file. Losing the network mid-run stops at the
        // next file and leaves it and all later files for another run.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mApplicationContext.getSystemService("connectivity");
        Iterator iterator = filesForUpload.iterator();
        long handledEventCount = 0;
        while (iterator.hasNext()) {
            EventFile eventFile = (EventFile) iterator.next();
            if (connectivityManager == null) {
                Log.d(Constants.TAG, "connectivityManager is null, stopping upload. current position = " + filesForUpload.indexOf(eventFile) + " from " + filesForUpload.size() + " files");
                break;
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                Log.d(Constants.TAG, "no internet connection, stopping upload. current position = " + filesForUpload.indexOf(eventFile) + " from " + filesForUpload.size() + " files");
                break;
            } else if (wifiOnly && activeNetworkInfo.getType() != 1) {
                Log.d(Constants.TAG, "wifiOnly feature enabled, no wifi connection, stopping upload. current position = " + filesForUpload.indexOf(eventFile) + " from " + filesForUpload.size() + " files");
                break;
            } else {
                int eventCount = eventFile.getEventCount();
                UploadState uploadState = tryUploadFile(eventFile.getFile());
                // Files that were uploaded or can never be uploaded are removed afterwards
                if (UploadState.FAILED_NO_RETRY == uploadState || UploadState.SUCCESSFUL == uploadState) {
                    handledEventCount += eventCount;
                    handledFiles.add(eventFile);
                }
            }
        }
        // Totals every listed file, including any left unvisited by a break, so the remainder
        // below counts all events still on disk.
        long totalEventCount = 0;
        Iterator totalIterator = filesForUpload.iterator();
        while (totalIterator.hasNext()) {
            totalEventCount += ((EventFile) totalIterator.next()).getEventCount();
        }
        Log.i(Constants.TAG, String.format(Locale.US, "Deleting %d/%d files after upload", Integer.valueOf(handledFiles.size()), Integer.valueOf(filesForUpload.size())));
        // Deletion happens in one batch after the loop and covers only handled files; retryable
        // and unvisited files stay.
        nexusEventStorageDAL.deleteFiles(handledFiles);
        // The first argument is the events left after this run; the second is the count read with
        // the ring state, or 0 if that read failed.
        recordsCountProvider.resetRecordedEventsCount(totalEventCount - handledEventCount, recordedEventsCount);
        if (uploadScheduler != null) {
            nexusEventStorageDAL.cancelUploaderIfNecessary(uploadScheduler);
        }
    }

    /**
     * Every failure ends as an EventUploadException. writeFile's own exception passes through
     * unchanged, any other throwable becomes IO_EXCEPTION, and a received status is classified
     * after the connection is closed.
     */
    public void uploadEventFile(File file) throws EventUploadException {
        URL uploadURL = getUploadURL();
        String marketplaceId = this.mRunContext.getMarketplaceId();
        HttpURLConnection connection = null;
        int responseCode = -1;
        String responseMessage = null;
        try {
            connection = openUrl(uploadURL);
            // Seconds are converted to milliseconds and narrowed to int for HttpURLConnection; for
            // example, 30 becomes 30000.
            connection.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(this.mUploadConfiguration.getConnectTimeoutSeconds(), TimeUnit.SECONDS));
            connection.setReadTimeout((int) TimeUnit.MILLISECONDS.convert(this.mUploadConfiguration.getReadTimeoutSeconds(), TimeUnit.SECONDS));
            connection.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(this.mUploadConfiguration.getConnectTimeoutSeconds(), TimeUnit.SECONDS));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-marketplace", marketplaceId == null ? "ATVPDKIKX0DER" : marketplaceId);
            // With gzip support the file bytes are sent as stored, so the file length is the exact
            // body length for fixed-length streaming.
            if (this.mUploadConfiguration.getGzipSupported()) {
                connection.setRequestProperty("Content-Encoding", "gzip");
                connection.setFixedLengthStreamingMode((int) file.length());
            }
            Log.i(Constants.TAG, "Uploading event file to endpoint: " + connection.toString());
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            try {
                writeFile(file, outputStream);
            } finally {
                outputStream.close();
            }
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (EventUploadException e) {
            Log.w(Constants.TAG, "Upload failed. The file was empty or corrupt!", e);
            throw e;
        } catch (Throwable e) {
            // Try to include the server's answer in the failure message
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                } catch (Throwable responseError) {
                    Log.w(Constants.TAG, "Could not get response code/message, ex = " + responseError.getClass().getSimpleName(), responseError);
                }
            }
            // When no response could be read, the code stays -1 and the message stays null, giving
            // text such as "Failed to upload file, ex = SocketTimeoutException; -1: null".
            throw new EventUploadException(String.format("Failed to upload file, ex = %s; %d: %s", e.getClass().getSimpleName(), Integer.valueOf(responseCode), responseMessage), EventUploadException.UploadFailureType.IO_EXCEPTION, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Checks go from highest to lowest. 503 gives SERVER_ERROR (retried), 404 gives
        // CLIENT_ERROR (file dropped), and values under 200 give UNKNOWN. Codes from 200 through
        // 399 return normally.
        if (responseCode >= 500) {
            throw new EventUploadException(String.format("Failed to upload file, %d: %s", Integer.valueOf(responseCode), responseMessage), EventUploadException.UploadFailureType.SERVER_ERROR);
        }
        if (responseCode >= 400) {
            throw new EventUploadException(String.format("Failed to upload file, %d: %s", Integer.valueOf(responseCode), responseMessage), EventUploadException.UploadFailureType.CLIENT_ERROR);
        }
        if (responseCode < 200) {
            throw new EventUploadException(String.format("Failed to upload file, %d: %s", Integer.valueOf(responseCode), responseMessage), EventUploadException.UploadFailureType.UNKNOWN);
        }
    }

    /**
     * Copies the file to the stream in 8192-byte chunks until the input ends. A .gz file is
     * inflated while read only when gzip is unsupported; in every other case the bytes are copied
     * as stored.
     */
    public void writeFile(File file, OutputStream outputStream) throws IOException, EventUploadException {
        boolean empty = true;
        BufferedInputStream bufferedInputStream = null;
        try {
            if (this.mUploadConfiguration.getGzipSupported() || !file.getName().endsWith(".gz")) {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            } else {
                Log.i(Constants.TAG, "GZIP encoded files not supported, deflating before uploading!");
                bufferedInputStream = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
            }
            byte[] buffer = new byte[8192];
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read > 0) {
                    outputStream.write(buffer, 0, read);
                    empty = false;
                } else if (empty) {
                    throw new EventUploadException("Failed to upload file. File was empty or corrupt", EventUploadException.UploadFailureType.CLIENT_ERROR);
                } else {
                    return;
                }
            }
        } finally {
            // Closes the input even when the empty-file exception is thrown; the output stream is
            // left for the caller to close.
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
    }
}
